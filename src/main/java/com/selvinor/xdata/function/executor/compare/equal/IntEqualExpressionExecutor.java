/*
 * Tests two int operand results for equality, yielding false from the parent if either is null.
 */
package com.selvinor.xdata.function.executor.compare.equal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = "=",priority = 1)
public class IntEqualExpressionExecutor extends CompareExpressionExecutor<Integer,Integer>{

    public IntEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Unwrapping to int compares values, not Integer references, so two boxed 1000s are equal even
     * outside the small-value cache.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return ((Integer) leftResult).intValue() == ((Integer) rightResult).intValue();
    }
}
