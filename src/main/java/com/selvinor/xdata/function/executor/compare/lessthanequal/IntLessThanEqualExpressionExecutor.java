/*
 * Evaluates a less-than-or-equal comparison between two Integer operands, declared under the
 * function name "<=" with priority 1.
 */
package com.selvinor.xdata.function.executor.compare.lessthanequal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

/**
 * 小于等于
 */
@Function(name = "<=",priority = 1)
public class IntLessThanEqualExpressionExecutor extends CompareExpressionExecutor<Integer,Integer> {
    public IntLessThanEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        // Both Integer operands are unboxed, so values are compared numerically and a null operand
        // throws NullPointerException; 5 <= 5 gives true and 6 <= 5 gives false.
        return (Integer) leftResult <= (Integer) rightResult;
    }
}
