/*
 * Returns true when the left operand's text contains at least one element of a constant list or
 * set as a substring. The constructor rejects other constant types, so doExecute can cast the
 * right result to Collection.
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
@Function(name = "containsAny", priority = 25)
public class StringContainsAnyExpressionExecutor extends BoolBinaryExpressionExecutor<String, List> {

    /**
     * A wrong constant type is reported at construction, so evaluation never sees a
     * non-collection.
     */
    public StringContainsAnyExpressionExecutor(ExpressionExecutor left, ConstantExpressionExecutor constantExpressionExecutor) {
        super(left, constantExpressionExecutor);
        if (!this.right.getReturnType().equals(VariableType.LIST) && !this.right.getReturnType().equals(VariableType.SET)) {
            throw new RuntimeException("The string 'containsAny' must be type of 'list' or 'set', but actual is '"
                + constantExpressionExecutor.getReturnType().getName() + "'");
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        Collection collection = (Collection) right.execute(record, executionContext);

        // A null value or an empty collection gives false.
        if (leftResult == null || collection.isEmpty()) {
            return Boolean.FALSE;
        }

        // Stops at the first element found; "error: timeout" against ["fatal", "timeout"] returns
        // true on the second. An empty element is contained in every string, so it makes any
        // non-null input match.
        for (Object obj : collection) {
            if (leftResult.toString().contains(obj.toString())) {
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
