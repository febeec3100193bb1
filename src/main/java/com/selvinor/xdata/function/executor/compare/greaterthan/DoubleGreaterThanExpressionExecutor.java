/*
 * Reports whether the left double operand result is strictly greater than the right; a null on
 * either side yields false.
 */
package com.selvinor.xdata.function.executor.compare.greaterthan;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = ">",priority = 1)
public class DoubleGreaterThanExpressionExecutor extends CompareExpressionExecutor<Double,Double>{

    public DoubleGreaterThanExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Both sides unbox for the comparison, so NaN on either side gives false.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return (Double) leftResult > (Double) rightResult;
    }
}
