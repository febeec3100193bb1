/*
 * Tests two long operand results for equality; null on either side yields false.
 */
package com.selvinor.xdata.function.executor.compare.equal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = "=",priority = 1)
public class LongEqualExpressionExecutor extends CompareExpressionExecutor<Long,Long>{

    public LongEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * longValue() makes this a value comparison; comparing the Long objects with == would test
     * identity, so two separate 5000L boxes could differ.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return ((Long) leftResult).longValue() == ((Long) rightResult).longValue();
    }
}
