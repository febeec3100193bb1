/*
 * Checks that the left value's text contains none of the substrings in a constant list or set on
 * the right. The right operand's type is validated once at construction, and each evaluation then
 * scans the collection.
 */
package com.selvinor.xdata.function.executor.string;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;
import com.selvinor.xdata.function.executor.ConstantExpressionExecutor;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 * 左边的字符串不包含右边一个或多个子串
 */
@Function(name = "notContainsAny", priority = 25)
public class StringNotContainsAnyExpressionExecutor extends BoolBinaryExpressionExecutor<String, List> {
    public StringNotContainsAnyExpressionExecutor(ExpressionExecutor left, ConstantExpressionExecutor collection) {
        super(left, collection);
        // Construction fails unless the right operand reports LIST or SET, so a wrong type is
        // rejected when the expression is built rather than when it is evaluated.
        if (!right.getReturnType().equals(VariableType.LIST) && !right.getReturnType().equals(VariableType.SET)) {
            throw new RuntimeException("The string 'notContainsAny' must be type of 'list' or 'set', but actual is '"
                                               + collection.getReturnType().getName() + "'");
        }
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);

        Collection collection = (Collection) right.execute(record, executionContext);
        // A null left value and an empty collection both give false, so an empty list never counts
        // as "contains none".
        if (null == leftResult || collection.isEmpty()) {
            return false;
        }
        for (Object obj : collection) {
            // Elements are matched through toString(), and the first hit returns false; "abcdef"
            // against ["xy", "cd"] stops at "cd".
            if (leftResult.toString().contains(obj.toString())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
