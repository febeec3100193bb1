/*
 * Returns true when the left operand's text ends with at least one element of a constant list or
 * set. The constructor rejects a right operand of any other type, so the cast in doExecute always
 * finds a Collection.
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

@SuppressWarnings("rawtypes")
@Function(name = "endsWithAny", priority = 31)
public class EndsWithAnyExpressionExecutor extends BoolBinaryExpressionExecutor<String, List> {

    /**
     * Fails at construction, not per record, when the constant is neither LIST nor SET.
     */
    public EndsWithAnyExpressionExecutor(ExpressionExecutor left, ConstantExpressionExecutor constantExpressionExecutor) {
        super(left, constantExpressionExecutor);
        if (!this.right.getReturnType().equals(VariableType.LIST) && !this.right.getReturnType().equals(VariableType.SET)) {
            throw new RuntimeException("The string 'endsWithAny' must be type of 'list' or 'set', but actual is '"
                + constantExpressionExecutor.getReturnType().getName() + "'");
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        // The result is cast to Collection, so both List and Set constants work.
        Collection collection = (Collection) right.execute(record, executionContext);

        // An empty collection or a null left value gives false.
        if (leftResult == null || collection.isEmpty()) {
            return Boolean.FALSE;
        }

        // Stops at the first match, so "report.csv" against ["txt", "csv"] returns true on the
        // second element. Because every string ends with "", an empty element matches any non-null
        // input.
        for (Object obj : collection) {
            if (leftResult.toString().endsWith(obj.toString())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
