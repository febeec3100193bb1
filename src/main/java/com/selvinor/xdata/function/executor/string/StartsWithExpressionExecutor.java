/*
 * Returns true when the left operand's text starts with the right operand's text.
 */
package com.selvinor.xdata.function.executor.string;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;

@Function(name = "startsWith", priority = 10)
public class StartsWithExpressionExecutor extends BoolBinaryExpressionExecutor<String, String> {

    public StartsWithExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        Object rightResult = right.execute(record, executionContext);

        // A null on either side short-circuits to false before toString is called. Non-strings
        // compare by their text, so 2024 against 20 gives true.
        return leftResult != null && rightResult != null && leftResult.toString().startsWith(rightResult.toString());
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
