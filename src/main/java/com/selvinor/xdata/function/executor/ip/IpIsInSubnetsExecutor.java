/*
 * Tests whether an address-like value from the left operand lies in any CIDR network listed by the
 * right operand. The constructor evaluates the right operand once against NullRecord.INSTANCE,
 * turns every entry through NetworkCIDR into an inclusive [start, end] long pair, and throws on a
 * non-list or an entry it cannot parse. doExecute converts the left value with IPUtil.ip2Long and
 * returns true at the first containing pair.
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

import java.util.ArrayList;
import java.util.List;

@Function(name = "isInSubnets",desc = "在任意网段中",priority = 7)
public class IpIsInSubnetsExecutor extends BoolBinaryExpressionExecutor<String, List> {
    private List<long[]> networkSegments=new ArrayList<>();

    public IpIsInSubnetsExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
        Object netSegmentList = right.execute(NullRecord.INSTANCE, null);
        if(netSegmentList instanceof List){
            for(Object netSegment:(List)netSegmentList){
                try {
                    // Every entry goes to NetworkCIDR as is; unlike isInNetRanges, no bare-address
                    // or dash-range form is handled here.
                    NetworkCIDR networkSegment = new NetworkCIDR(netSegment.toString());
                    networkSegments.add(new long[]{networkSegment.getStartAddressLong(),networkSegment.getEndAddressLong()});
                } catch (Exception e) {
                    throw new RuntimeException("Can not parse net segment of: "+netSegment.toString(),e);
                }
            }
        }else{
            throw new RuntimeException("Net segments must be a list, but found: "+netSegmentList);
        }
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object ip = this.left.execute(record, executionContext);

        // Null and dot-free values return false; with an empty segment list every value also
        // returns false.
        if(null==ip){
            return false;
        }
        if(!ip.toString().contains(".")){
            return false;
        }
        long ipNum = IPUtil.ip2Long(ip.toString());

        for(long[] networkSegment:networkSegments){
            if(networkSegment.length>1){
                if(ipNum<=networkSegment[1] && ipNum>=networkSegment[0]){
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
