/*
 * Packs dotted IPv4 text or four raw bytes into an unsigned 32-bit value held in a long.
 */
package com.selvinor.xdata.util;

/**
 * IPv4 address conversions.
 */
public class IPUtil {

    /**
     * "10.0.0.1" gives 167772161.
     */
    public static long ip2Long(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Illegal ipv4 address: " + ip);
        }
        long result = 0;
        for (String part : parts) {
            // A part that is not a number throws NumberFormatException; "-1" parses but then fails
            // the range check below.
            int value = Integer.parseInt(part);
            if (value < 0 || value > 255) {
                throw new IllegalArgumentException("Illegal ipv4 address: " + ip);
            }
            result = (result << 8) | value;
        }
        return result;
    }

    public static long bytes2Long(byte b1, byte b2, byte b3, byte b4) {
        // The & 0xff masks undo byte sign extension, and the long cast keeps a high first octet
        // positive: the byte 0xC0 gives 192 << 24 = 3221225472.
        return ((long) (b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
    }
}
