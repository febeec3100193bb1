/*
 * Evaluates a left and a right operand expression against a record and reports a boolean
 * comparison of the two results, returning false whenever either result is null; subclasses supply
 * only the comparison.
 */
package com.selvinor.xdata.function.executor.compare;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;

public abstract class CompareExpressionExecutor<LT,RT> extends BoolBinaryExpressionExecutor<LT,RT>{

    public CompareExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        Object rightResult = right.execute(record, executionContext);
        // Both operands are evaluated before the null check, so compare only ever sees two
        // non-null values.
        return leftResult != null && rightResult != null && (compare(leftResult,rightResult));
    }

    protected abstract Boolean compare(Object leftResult,Object rightResult);

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }

}
