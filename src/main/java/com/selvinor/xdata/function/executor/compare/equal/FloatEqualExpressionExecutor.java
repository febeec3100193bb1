/*
 * Tests two float operand results for equality; a null on either side yields false from the
 * parent.
 */
package com.selvinor.xdata.function.executor.compare.equal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = "=",priority = 1)
public class FloatEqualExpressionExecutor extends CompareExpressionExecutor<Float,Float>{

    public FloatEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Primitive float comparison makes NaN == NaN false and 0.0f == -0.0f true; a non-Float
     * operand throws ClassCastException.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return ((Float) leftResult).floatValue() == ((Float) rightResult).floatValue();
    }

}
