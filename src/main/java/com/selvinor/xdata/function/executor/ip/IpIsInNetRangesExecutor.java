/*
 * Tests whether an address-like value from the left operand falls inside any range listed by the
 * right operand. The constructor evaluates the right operand once, parses every entry into an
 * inclusive [start, end] pair of longs, and fails fast on a non-list or an unparsable entry.
 * doExecute evaluates the left operand per record, converts it with IPUtil.ip2Long and returns
 * true at the first pair that contains it.
 */
package com.selvinor.xdata.function.executor.ip;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.NullRecord;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;
import com.selvinor.xdata.util.IPUtil;
import com.selvinor.xdata.util.NetworkCIDR;
import com.google.common.collect.Lists;

import java.util.List;

@Function(name = "isInNetRanges", desc = "在任意网络范围中", priority = 8)
public class IpIsInNetRangesExecutor extends BoolBinaryExpressionExecutor<String, List> {
    /**
     * One two-element array per entry holding inclusive start and end; filled only by the
     * constructor and read by doExecute.
     */
    private List<long[]> givenIpRangeList = Lists.newArrayList();

    public IpIsInNetRangesExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);

        // Evaluated against NullRecord.INSTANCE with a null context, so the range list is fixed at
        // construction and cannot depend on any record.
        Object givenIpRanges = right.execute(NullRecord.INSTANCE, null);
        if (givenIpRanges instanceof List) {
            for (Object ipRange : (List) givenIpRanges) {
                try {
                    String givenIpRange = ipRange.toString();
                    // An entry with neither "/" nor "-" is a single address stored with equal
                    // start and end; "/" is tested before "-", so an entry holding both is parsed
                    // as CIDR.
                    if (!(givenIpRange.contains("/") || givenIpRange.contains("-"))) {
                        givenIpRangeList.add(new long[]{IPUtil.ip2Long(givenIpRange), IPUtil.ip2Long(givenIpRange)});
                    } else {
                        if (givenIpRange.contains("/")) {
                            NetworkCIDR networkCIDR = new NetworkCIDR(givenIpRange);
                            givenIpRangeList.add(new long[]{networkCIDR.getStartAddressLong(), networkCIDR.getEndAddressLong()});
                        } else {
                            String beginIp = givenIpRange.substring(0, givenIpRange.indexOf("-"));
                            String endIp = givenIpRange.substring(givenIpRange.indexOf("-") + 1);
                            givenIpRangeList.add(new long[]{IPUtil.ip2Long(beginIp), IPUtil.ip2Long(endIp)});
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Can not parse net segment of: " + ipRange, e);
                }
            }
        } else {
            throw new RuntimeException("Given ip range must be a list, but found: " + givenIpRanges);
        }
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object value = this.left.execute(record, executionContext);
        // A null value, or one without a dot, returns false before ip2Long is called; an empty
        // range list also ends in false.
        if (value == null) {
            return false;
        }
        if (!value.toString().contains(".")) {
            return false;
        }

        long ipNum = IPUtil.ip2Long(value.toString());
        for (long[] givenIpRange : givenIpRangeList) {
            if (givenIpRange.length > 1) {
                if (ipNum <= givenIpRange[1] && ipNum >= givenIpRange[0]) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
