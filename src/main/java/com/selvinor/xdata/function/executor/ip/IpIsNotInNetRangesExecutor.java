/*
 * Tests that an address-like value from the left operand lies in none of the ranges listed by the
 * right operand. The constructor evaluates the right operand once against NullRecord.INSTANCE and
 * parses each entry, as a single address, CIDR text or a begin-end dash range, into an inclusive
 * [start, end] long pair. A non-list or an unparsable entry throws a RuntimeException naming it.
 * doExecute returns false at the first pair containing the address and true when none does.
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

@Function(name = "isNotInNetRanges", desc = "不在任意网络范围中",priority = 8)
public class IpIsNotInNetRangesExecutor extends BoolBinaryExpressionExecutor<String, List> {
    /**
     * One two-element array per entry holding inclusive start and end, filled only by the
     * constructor.
     */
    private List<long[]> givenIpRangeList=Lists.newArrayList();

    public IpIsNotInNetRangesExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);

        Object givenIpRanges = right.execute(NullRecord.INSTANCE, null);
        if(givenIpRanges instanceof List){
            for(Object ipRange:(List)givenIpRanges){
                try {
                    String givenIpRange=ipRange.toString();
                    // An entry with neither "/" nor "-" becomes a pair with equal start and end;
                    // "/" is tested before "-", so an entry holding both is parsed as CIDR.
                    if(!(givenIpRange.contains("/") || givenIpRange.contains("-"))){
                        givenIpRangeList.add(new long[]{IPUtil.ip2Long(givenIpRange),IPUtil.ip2Long(givenIpRange)});
                    }else {
                        if (givenIpRange.contains("/")) {
                            NetworkCIDR networkCIDR = new NetworkCIDR(givenIpRange);
                            givenIpRangeList.add(new long[]{networkCIDR.getStartAddressLong(), networkCIDR.getEndAddressLong()});
                        } else {
                            // Splits at the first "-"; a pair whose begin converts higher than its
                            // end contains nothing and so never excludes an address.
                            String beginIp = givenIpRange.substring(0, givenIpRange.indexOf("-"));
                            String endIp = givenIpRange.substring(givenIpRange.indexOf("-") + 1);
                            givenIpRangeList.add(new long[]{IPUtil.ip2Long(beginIp), IPUtil.ip2Long(endIp)});
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Can not parse net segment of: "+ipRange,e);
                }
            }
        }else{
            throw new RuntimeException("Given ip range must be a list, but found: "+givenIpRanges);
        }
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object value=this.left.execute(record,executionContext);
        // Null and dot-free values return false, the same as isInNetRanges, so for these inputs
        // the two functions are not complements.
        if(value==null){
            return false;
        }
        if(!value.toString().contains(".")){
            return false;
        }

        long ipNum = IPUtil.ip2Long(value.toString());
        for(long[] givenIpRange:givenIpRangeList){
            if(givenIpRange.length>1){
                if(ipNum>=givenIpRange[0]&&ipNum<=givenIpRange[1]){
                   return false;
                }
            }
        }
        // Reached when no pair contains the address, including an empty list: with no ranges every
        // dotted value gives true.
        return true;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
