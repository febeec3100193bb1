/*
 * Evaluates a less-than-or-equal comparison between two Double operands, declared under the
 * function name "<=" with priority 1.
 */
package com.selvinor.xdata.function.executor.compare.lessthanequal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

/**
 * 小于等于
 */
@Function(name = "<=",priority = 1)
public class DoubleLessThanEqualExpressionExecutor extends CompareExpressionExecutor<Double,Double> {
    public DoubleLessThanEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        // Both operands are cast and unboxed, so a null or non-Double operand throws; NaN on
        // either side gives false, while 2.5 <= 2.5 gives true.
        return (Double) leftResult <= (Double) rightResult;
    }
}
