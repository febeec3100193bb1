/*
 * Evaluates an inequality test between two Long operands, declared under the function name "!="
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
public class LongNotEqualExpressionExecutor extends CompareExpressionExecutor<Long,Long> {
    public LongNotEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        // longValue compares primitive values rather than Long object identity, so 5L and 5L give
        // false; a null operand throws NullPointerException.
        return ((Long) leftResult).longValue() != ((Long) rightResult).longValue();
    }
}
