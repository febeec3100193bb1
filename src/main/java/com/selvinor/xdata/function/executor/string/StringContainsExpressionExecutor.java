/*
 * Returns true when the left operand's text contains the right operand's text as a substring.
 */
package com.selvinor.xdata.function.executor.string;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;

@Function(name = "contains", priority = 15)
public class StringContainsExpressionExecutor extends BoolBinaryExpressionExecutor<String, String> {

    public StringContainsExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        Object rightResult = right.execute(record, executionContext);

        // A null on either side short-circuits to false before toString is called. Matching is
        // case-sensitive, so "Hello" against "hello" gives false.
        return leftResult != null && rightResult != null && leftResult.toString().contains(rightResult.toString());
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
