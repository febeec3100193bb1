/*
 * Evaluates an inequality test between two Float operands, declared under the function name "!="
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
public class FloatNotEqualExpressionExecutor extends CompareExpressionExecutor<Float,Float> {
    public FloatNotEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        // floatValue compares primitive values rather than Float references; NaN != NaN therefore
        // yields true, and 0.0f != -0.0f yields false because the two zeros compare equal.
        return ((Float) leftResult).floatValue() != ((Float) rightResult).floatValue();
    }
}
