/*
 * Reports whether the left float result is strictly greater than the right, false if either is
 * null.
 */
package com.selvinor.xdata.function.executor.compare.greaterthan;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = ">",priority = 1)
public class FloatGreaterThanExpressionExecutor extends CompareExpressionExecutor<Float,Float>{

    public FloatGreaterThanExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Equal values give false, e.g. 2.5f > 2.5f; NaN on either side also gives false.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return (Float) leftResult > (Float) rightResult;
    }
}
