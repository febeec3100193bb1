/*
 * Reports whether the left long result is strictly less than the right; null operands yield false.
 */
package com.selvinor.xdata.function.executor.compare.lessthan;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = "<",priority = 1)
public class LongLessThanExpressionExecutor extends CompareExpressionExecutor<Long,Long> {

    public LongLessThanExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Unboxing gives a value comparison across the full long range, e.g. Long.MIN_VALUE < 0L is
     * true.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return (Long) leftResult < (Long) rightResult;
    }

}
