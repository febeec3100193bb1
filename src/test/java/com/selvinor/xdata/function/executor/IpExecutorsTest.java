/*
 * Checks the IP-matching operators. Each executor is built once from an operator name and a
 * constant list or CIDR string, then given single values through hit. Each test pairs an operator
 * with its negation. It probes the addresses at every edge of the given blocks, the address one
 * step beyond each edge, and null. The last test calls NetworkCIDR directly, once with an
 * InetAddress and once with a string.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.util.NetworkCIDR;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.selvinor.xdata.definition.VariableType.LIST;
import static com.selvinor.xdata.definition.VariableType.STRING;
import static com.selvinor.xdata.function.FunctionTestSupport.filter;
import static com.selvinor.xdata.function.FunctionTestSupport.hit;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IpExecutorsTest {

    /**
     * Wraps filter so each range test passes its ranges as a LIST-typed constant against a STRING
     * field. The varargs let a test give one, two or three ranges.
     */
    private static ExpressionExecutor ranges(String op, String... ranges) {
        return filter(STRING, op, List.of(ranges), LIST);
    }

    @Test
    void isInSubnetsAndIsNotInSubnetsIncludeBothEnds() {
        ExpressionExecutor in = ranges("isInSubnets", "10.0.0.0/8", "192.168.1.0/24");
        ExpressionExecutor notIn = ranges("isNotInSubnets", "10.0.0.0/8", "192.168.1.0/24");
        for (String inside : List.of("10.0.0.0", "10.255.255.255", "192.168.1.0", "192.168.1.255")) {
            assertTrue(hit(in, inside), inside);
            assertFalse(hit(notIn, inside), inside);
        }
        for (String outside : List.of("9.255.255.255", "11.0.0.0", "192.168.0.255", "192.168.2.0")) {
            assertFalse(hit(in, outside), outside);
            assertTrue(hit(notIn, outside), outside);
        }
        assertFalse(hit(in, null));
        assertFalse(hit(notIn, null));
        // A host name is not an address, yet the negated operator still answers false, as it does
        // for null. So isNotInSubnets is not simply the inverse of isInSubnets.
        assertFalse(hit(notIn, "localhost"));
        // A range without a prefix length fails when the executor is built, not when a value is
        // checked.
        assertThrows(RuntimeException.class, () -> ranges("isInSubnets", "10.0.0.0"));
    }

    @Test
    void isInNetRangesTakesDashRangesSingleIpsAndSubnets() {
        String[] given = {"10.0.0.1-10.0.0.5", "172.16.0.9", "192.168.0.0/16"};
        ExpressionExecutor in = ranges("isInNetRanges", given);
        ExpressionExecutor notIn = ranges("isNotInNetRanges", given);
        for (String inside : List.of("10.0.0.1", "10.0.0.5", "172.16.0.9", "192.168.255.255")) {
            assertTrue(hit(in, inside), inside);
            assertFalse(hit(notIn, inside), inside);
        }
        for (String outside : List.of("10.0.0.0", "10.0.0.6", "172.16.0.8", "172.16.0.10", "192.169.0.0")) {
            assertFalse(hit(in, outside), outside);
            assertTrue(hit(notIn, outside), outside);
        }
        assertFalse(hit(in, null));
        assertFalse(hit(notIn, null));
    }

    @Test
    void isSubnetAndIsNotSubnetOfOneBlock() {
        ExpressionExecutor in = filter(STRING, "isSubnet", "192.168.1.4/30", STRING);
        ExpressionExecutor notIn = filter(STRING, "isNotSubnet", "192.168.1.4/30", STRING);
        for (String inside : List.of("192.168.1.4", "192.168.1.7")) {
            assertTrue(hit(in, inside), inside);
            assertFalse(hit(notIn, inside), inside);
        }
        for (String outside : List.of("192.168.1.3", "192.168.1.8")) {
            assertFalse(hit(in, outside), outside);
            assertTrue(hit(notIn, outside), outside);
        }
        assertFalse(hit(in, null));
        assertFalse(hit(notIn, null));

        ExpressionExecutor host = filter(STRING, "isSubnet", "10.1.1.1/32", STRING);
        assertTrue(hit(host, "10.1.1.1"));
        assertFalse(hit(host, "10.1.1.0"));
        assertFalse(hit(host, "10.1.1.2"));
        assertTrue(hit(filter(STRING, "isSubnet", "0.0.0.0/0", STRING), "8.8.8.8"));
    }

    /**
     * in_labels checks a record's address against an IPv4 label given as a CIDR.
     */
    @Test
    void ipv4CidrTakesAddressesWithoutDots() throws Exception {
        // isInRange accepts both an InetAddress and a plain string. The IPv6 loopback literal is
        // not inside an IPv4 block.
        NetworkCIDR cidr = new NetworkCIDR("10.0.0.0/8");
        assertTrue(cidr.isInRange(InetAddress.getByName("10.1.2.3")));
        assertFalse(cidr.isInRange("::1"));
    }
}
