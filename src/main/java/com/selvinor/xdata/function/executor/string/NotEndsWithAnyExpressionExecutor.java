/*
 * Returns true when the left operand's text ends with none of the elements of a constant list or
 * set. The constructor accepts only LIST or SET constants, so the cast in doExecute always finds a
 * Collection.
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
@Function(name = "notEndsWithAny", priority = 30)
public class NotEndsWithAnyExpressionExecutor extends BoolBinaryExpressionExecutor<String, List> {

    /**
     * Type mismatches surface here, when the executor is built, rather than during evaluation.
     */
    public NotEndsWithAnyExpressionExecutor(ExpressionExecutor left, ConstantExpressionExecutor constantExpressionExecutor) {
        super(left, constantExpressionExecutor);
        if (!this.right.getReturnType().equals(VariableType.LIST) && !this.right.getReturnType().equals(VariableType.SET)) {
            throw new RuntimeException("The string 'notEndsWithAny' must be type of 'list' or 'set', but actual is '"
                + constantExpressionExecutor.getReturnType().getName() + "'");
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        Collection collection = (Collection) right.execute(record, executionContext);

        // A null value or an empty collection gives false, not the vacuous true that "none match"
        // would suggest.
        if (leftResult == null || collection.isEmpty()) {
            return Boolean.FALSE;
        }

        // Any single suffix match returns false at once; "data.log" against ["csv", "txt"] checks
        // both elements and returns true. An empty element matches every string, so it forces
        // false.
        for (Object obj : collection) {
            if (leftResult.toString().endsWith(obj.toString())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
