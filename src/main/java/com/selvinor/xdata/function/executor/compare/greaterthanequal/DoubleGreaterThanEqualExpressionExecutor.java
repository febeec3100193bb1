/*
 * Reports whether the left double result is greater than or equal to the right; null on either
 * side yields false.
 */
package com.selvinor.xdata.function.executor.compare.greaterthanequal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = ">=",priority = 1)
public class DoubleGreaterThanEqualExpressionExecutor extends CompareExpressionExecutor<Double,Double>{

    public DoubleGreaterThanEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Because NaN is unordered, NaN >= NaN is false, whereas 2.0 >= 2.0 is true.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return (Double)leftResult>=(Double)rightResult;
    }
}
