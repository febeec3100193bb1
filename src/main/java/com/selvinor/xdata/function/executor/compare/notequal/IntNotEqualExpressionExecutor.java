/*
 * Evaluates an inequality test between two Integer operands, declared under the function name "!="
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
public class IntNotEqualExpressionExecutor extends CompareExpressionExecutor<Integer,Integer> {
    public IntNotEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        // intValue compares primitive values; != applied to two Integer objects directly would
        // test identity, so two separate boxes holding 1000 could compare unequal.
        return ((Integer) leftResult).intValue() != ((Integer) rightResult).intValue();
    }
}
