/*
 * Inequality test plugged into the shared comparison base; only the final comparison step is
 * defined here.
 */
package com.selvinor.xdata.function.executor.string;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

/**
 * <p>
 * 字符串不相等
 */
@Function(name = "notEquals", priority = 3)
public class StringNotEqualExpressionExecutor extends CompareExpressionExecutor<String, String> {

    public StringNotEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        // This relies on the left value's equals, so values of different types, such as the string
        // "1" and the integer 1, count as not equal.
        return !leftResult.equals(rightResult);
    }
}
