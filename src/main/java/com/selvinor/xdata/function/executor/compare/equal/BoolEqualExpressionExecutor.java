/*
 * Tests two boolean operand results for equality by unwrapping both to primitives; null operands
 * are handled by the parent and yield false.
 */
package com.selvinor.xdata.function.executor.compare.equal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = "=",priority = 1)
public class BoolEqualExpressionExecutor extends CompareExpressionExecutor<Boolean,Boolean>{

    public BoolEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Each result must be a Boolean or the cast throws ClassCastException.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return ((Boolean) leftResult).booleanValue() == ((Boolean) rightResult).booleanValue();
    }
}
