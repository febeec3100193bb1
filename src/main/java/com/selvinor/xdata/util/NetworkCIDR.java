package com.selvinor.xdata.util;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * ip 地址段 范围
 * <p>
 * x.x.x.x/prefix 形式
 */
@SuppressWarnings("UnstableApiUsage")
public class NetworkCIDR {
    /**
     * ipv4
     */
    public static final char DOT = '.';


    /**
     * 网络前缀长度
     */
    private final int prefixLength;

    /**
     * 网络地址
     */
    private final InetAddress inetAddress;

    /**
     * 起始地址
     */
    private InetAddress startAddress;

    /**
     * 结束地址
     */
    private InetAddress endAddress;

    /**
     * Unsigned values of the bounds, built with signum 1 so that a first byte of 128 or more never
     * makes them negative.
     */
    private BigInteger startAddressBigInt;
    private BigInteger endAddressBigInt;
    /**
     * long型的起始ip
     */
    private long startAddressLong;

    /**
     * long型的结束ip
     */
    private long endAddressLong;


    /**
     * Throws IllegalArgumentException when there is no slash. Throws NumberFormatException when
     * the text after the first slash is not an integer.
     */
    public NetworkCIDR(String cidr) throws UnknownHostException {
        int index = cidr.indexOf("/");
        if (index >= 0) {
            String addressPart = cidr.substring(0, index);
            String networkPart = cidr.substring(index + 1);
            inetAddress = InetAddress.getByName(addressPart);
            prefixLength = Integer.parseInt(networkPart);
            calculate();
        } else {
            throw new IllegalArgumentException("not an valid CIDR format!");
        }
    }

    private void calculate() throws UnknownHostException {
        // A 4-byte address takes the IPv4 path, and any other length, such as the 16 bytes of
        // IPv6, takes the IPv6 path.
        if (inetAddress.getAddress().length == 4) {
            calculateIpv4();
        } else {
            calculateIpv6();
        }
    }

    /**
     * 计算起始地址和结尾地址
     */
    private void calculateIpv4() throws UnknownHostException {
        //掩码位移
        int maskInt = (int) (0xffffffffL << (32 - prefixLength));
        //获取ip地址
        byte[] address = inetAddress.getAddress();
        //掩码
        byte[] mask = new byte[]{(byte) (maskInt >>> 24), (byte) (maskInt >>> 16), (byte) (maskInt >>> 8), (byte) maskInt};
        //起始地址
        byte[] startIp = new byte[4];
        //结尾地址
        byte[] endIp = new byte[4];
        for (int j = 0; j < address.length; j++) {
            startIp[j] = (byte) (address[j] & mask[j]);
            endIp[j] = (byte) (startIp[j] | (~mask[j]));
        }
        // IPv4 fills the long bounds as well as the InetAddress and BigInteger bounds.
        this.startAddressLong = IPUtil.bytes2Long(startIp[0], startIp[1], startIp[2], startIp[3]);
        this.endAddressLong = IPUtil.bytes2Long(endIp[0], endIp[1], endIp[2], endIp[3]);
        this.startAddress = InetAddress.getByAddress(startIp);
        this.startAddressBigInt = new BigInteger(1, startIp);
        this.endAddress = InetAddress.getByAddress(endIp);
        this.endAddressBigInt = new BigInteger(1, endIp);
    }

    private void calculateIpv6() throws UnknownHostException {
        int targetSize = 16;

        // 16 字节全部置位的缓冲区
        ByteBuffer maskBuffer = ByteBuffer.allocate(targetSize).putLong(-1L).putLong(-1L);

        // 通过 BigInteger 右移得到前缀掩码
        BigInteger mask = new BigInteger(1, maskBuffer.array());
        // NOT of 2^128-1 is -2^128, and the arithmetic right shift keeps the sign, leaving ones in
        // the top prefix bits and zeros below; for /64 the mask is -2^64.
        mask = mask.not().shiftRight(this.prefixLength);
        ByteBuffer buffer = ByteBuffer.wrap(inetAddress.getAddress());
        BigInteger ipVal = new BigInteger(1, buffer.array());
        // ANDing the non-negative address with the mask clears the host bits. NOT of the mask is
        // 2^(128-prefix)-1, here 2^64-1, so adding it to the start sets every host bit.
        BigInteger startIp = (ipVal.and(mask));
        //尾部ip范围加上掩码的可变性即为结束ip
        BigInteger endIp = startIp.add(mask.not());
        // toByteArray drops leading zero bytes and adds a zero sign byte when the top bit is set,
        // so its length ranges from 1 to 17. toBytes turns that into the 16 bytes that IPv6
        // addresses need.
        byte[] startIpArr = toBytes(startIp.toByteArray(), targetSize);
        byte[] endIpArr = toBytes(endIp.toByteArray(), targetSize);

        this.startAddress = InetAddress.getByAddress(startIpArr);

        this.startAddressBigInt = new BigInteger(1, this.startAddress.getAddress());
        this.endAddress = InetAddress.getByAddress(endIpArr);
        this.endAddressBigInt = new BigInteger(1, this.endAddress.getAddress());
    }

    /**
     * Keeps at most the last targetSize bytes, right-aligned, and pads the front with zeros. A
     * 17-byte input loses its first byte, and a 3-byte input gains 13 leading zeros.
     */
    private byte[] toBytes(byte[] array, int targetSize) {
        int counter = 0;
        List<Byte> newArr = new ArrayList<Byte>();
        while (counter < targetSize && (array.length - 1 - counter >= 0)) {
            newArr.add(0, array[array.length - 1 - counter]);
            counter++;
        }

        int size = newArr.size();
        for (int i = 0; i < (targetSize - size); i++) {

            newArr.add(0, (byte) 0);
        }

        byte[] ret = new byte[newArr.size()];
        for (int i = 0; i < newArr.size(); i++) {
            ret[i] = newArr.get(i);
        }
        return ret;
    }

    /**
     * 判断ip是否在范围内
     */
    public boolean isInRange(String ipAddress) {
        if (Strings.isNullOrEmpty(ipAddress)) {
            return false;
        }
        // A dot after the first character sends the string through IPUtil.ip2Long and the
        // inclusive long bounds. Any other string is resolved by InetAddress.getByName, which may
        // look up a host name, and a failed lookup returns false.
        if (ipAddress.indexOf(DOT) > 0) {
            long ipLong = IPUtil.ip2Long(ipAddress);
            return ipLong >= this.startAddressLong && ipLong <= this.endAddressLong;
        } else {
            InetAddress address;
            try {
                address = InetAddress.getByName(ipAddress);
            } catch (UnknownHostException ignore) {
                return false;
            }
            return isInRange(address);
        }
    }

    /**
     * 判断IP是否处于范围内
     */
    public boolean isInRange(InetAddress address) {
        // Reads the address bytes as an unsigned number and accepts it when it lies between the
        // two bounds inclusive.
        BigInteger target = new BigInteger(1, address.getAddress());
        int st = startAddressBigInt.compareTo(target);
        int ed = endAddressBigInt.compareTo(target);
        if (st > 0) {
            return false;
        }
        return ed >= 0;
    }

    /**
     * 获取网络地址(起始此段的ip地址)
     */
    public String getNetworkAddress() {
        // Set at construction, for IPv4 and IPv6 alike.
        return startAddress.getHostAddress();
    }


    /**
     * 获取广播地址(终止ip地址)
     */
    public String getBroadcastAddress() {
        return endAddress.getHostAddress();
    }

    public long getStartAddressLong() {
        return startAddressLong;
    }

    public long getEndAddressLong() {
        return endAddressLong;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        NetworkCIDR that = (NetworkCIDR) o;
        return prefixLength == that.prefixLength && startAddressLong == that.startAddressLong && endAddressLong == that.endAddressLong && Objects.equal(inetAddress, that.inetAddress) && Objects.equal(startAddress, that.startAddress) && Objects.equal(endAddress, that.endAddress) && Objects.equal(startAddressBigInt, that.startAddressBigInt) && Objects.equal(endAddressBigInt, that.endAddressBigInt);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(prefixLength, inetAddress, startAddress, endAddress, startAddressBigInt, endAddressBigInt, startAddressLong, endAddressLong);
    }
}
