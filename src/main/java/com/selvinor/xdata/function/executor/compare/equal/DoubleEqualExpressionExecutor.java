/*
 * Tests two double operand results for equality; a null operand makes the parent return false
 * before this runs.
 */
package com.selvinor.xdata.function.executor.compare.equal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = "=",priority = 1)
public class DoubleEqualExpressionExecutor extends CompareExpressionExecutor<Double,Double>{

    public DoubleEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * This is a primitive comparison, unlike Double.equals: NaN never equals itself, and 0.0
     * equals -0.0.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return ((Double) leftResult).doubleValue() == ((Double) rightResult).doubleValue();
    }

}
