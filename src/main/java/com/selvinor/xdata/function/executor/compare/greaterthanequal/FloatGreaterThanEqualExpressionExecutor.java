/*
 * Reports whether the left float result is greater than or equal to the right, false if either is
 * null.
 */
package com.selvinor.xdata.function.executor.compare.greaterthanequal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = ">=",priority = 1)
public class FloatGreaterThanEqualExpressionExecutor extends CompareExpressionExecutor<Float,Float>{

    public FloatGreaterThanEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Both Floats unbox before comparing; -0.0f >= 0.0f is true because the two zeros compare
     * equal.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return (Float)leftResult>=(Float)rightResult;
    }

}
