/*
 * Compares the text of both operands and ignores case.
 */
package com.selvinor.xdata.function.executor.string;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;

@Function(name = "equalIgnoreCase", priority = 5)
public class StringEqualIgnoreCaseExpressionExecutor extends BoolBinaryExpressionExecutor<String, String> {

    public StringEqualIgnoreCaseExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        Object rightResult = right.execute(record, executionContext);

        // A null on either side short-circuits to false. Both sides go through toString, so "ABC"
        // against "abc" gives true, and a number matches its digits written as a string.
        return leftResult != null && rightResult != null && leftResult.toString().equalsIgnoreCase(rightResult.toString());
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
