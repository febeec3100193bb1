/*
 * Evaluates a less-than-or-equal comparison between two Long operands, declared under the function
 * name "<=" with priority 1.
 */
package com.selvinor.xdata.function.executor.compare.lessthanequal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

/**
 * 小于等于
 */
@Function(name = "<=",priority = 1)
public class LongLessThanEqualExpressionExecutor extends CompareExpressionExecutor<Long,Long> {
    public LongLessThanEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        // Both Long operands are unboxed, so values are compared numerically and a null operand
        // throws NullPointerException; 7L <= 7L gives true and 8L <= 7L gives false.
        return (Long) leftResult <= (Long) rightResult;
    }
}
