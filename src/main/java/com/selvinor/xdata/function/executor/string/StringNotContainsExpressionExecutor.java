/*
 * Tests whether the left value's text lacks the right value's text, evaluating both operands for
 * every record.
 */
package com.selvinor.xdata.function.executor.string;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;

/**
 * <p>
 * 左边的字符串不包含右边的子串
 */
@Function(name = "notContains", priority = 15)
public class StringNotContainsExpressionExecutor extends BoolBinaryExpressionExecutor<String, String> {

    public StringNotContainsExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        Object rightResult = right.execute(record, executionContext);
        // Null on either side gives false rather than true, so "abc" against null is false, while
        // "abc" against "x" is true. Both sides go through toString(), so numbers are matched by
        // their text form.
        return null != leftResult && null != rightResult && !leftResult.toString().contains(rightResult.toString());
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }

}
