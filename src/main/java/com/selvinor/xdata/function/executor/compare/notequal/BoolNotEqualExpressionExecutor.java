/*
 * Evaluates an inequality test between two Boolean operands, declared under the function name "!="
 * with priority 1.
 */
package com.selvinor.xdata.function.executor.compare.notequal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

/**
 * 不等于
 */
@Function(name = "!=",priority = 1)
public class BoolNotEqualExpressionExecutor extends CompareExpressionExecutor<Boolean,Boolean> {
    public BoolNotEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }


    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        // Unboxing both values and applying != acts as exclusive or: true and false gives true,
        // two equal values give false, and a null operand throws NullPointerException.
        return ((Boolean) leftResult).booleanValue() != ((Boolean) rightResult).booleanValue();
    }
}
