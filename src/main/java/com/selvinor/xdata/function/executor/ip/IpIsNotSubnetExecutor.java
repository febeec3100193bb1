/*
 * Tests that an address-like value from the left operand lies outside a single CIDR network given
 * by the right operand. The constructor evaluates the right operand once against
 * NullRecord.INSTANCE and stores the network's first and last addresses; a value it cannot parse
 * throws a RuntimeException naming it.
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

@Function(name = "isNotSubnet",desc = "不在网段中",priority = 6)
public class IpIsNotSubnetExecutor extends BoolBinaryExpressionExecutor<String, String> {
    /**
     * Index 0 holds the first address and index 1 the last, both inclusive, set only by the
     * constructor.
     */
    private long[] networkSegment=new long[2];
    public IpIsNotSubnetExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
        Object  networkSegmentObj= right.execute(NullRecord.INSTANCE, null);
        try {
            NetworkCIDR networkCIDR = new NetworkCIDR(networkSegmentObj.toString());
            networkSegment[0]=networkCIDR.getStartAddressLong();
            networkSegment[1]=networkCIDR.getEndAddressLong();
        } catch (Exception e) {
            throw new RuntimeException("Can not parse net segment of: "+networkSegmentObj.toString(),e);
        }
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object ip = this.left.execute(record, executionContext);

        // Null input or input without a dot returns false rather than true.
        if(ip == null || !ip.toString().contains(".")){
            return false;
        }
        long ipNum = IPUtil.ip2Long(ip.toString());
        return (ipNum>networkSegment[1] || ipNum<networkSegment[0]);
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
