/*
 * Reports whether the left int result is greater than or equal to the right; null operands yield
 * false.
 */
package com.selvinor.xdata.function.executor.compare.greaterthanequal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = ">=",priority = 1)
public class IntGreaterThanEqualExpressionExecutor extends CompareExpressionExecutor<Integer,Integer>{

    public IntGreaterThanEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Unboxed comparison: 4 >= 4 gives true and 3 >= 4 gives false; a non-Integer operand throws
     * ClassCastException.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return ((Integer)leftResult >= (Integer)rightResult);
    }

}
