/*
 * Evaluates both operands and returns true when one of them is a Set that contains the other;
 * every other case returns false.
 */
package com.selvinor.xdata.function.executor.object;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;

import java.util.Set;

@Function(name = "in", priority = 20)
public class InExpressionExecutor extends BoolBinaryExpressionExecutor<Object, Set> {
    public InExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        Object rightResult = right.execute(record, executionContext);

        // A null operand gives false instead of testing the set for a null element.
        if (leftResult == null || rightResult == null) {
            return Boolean.FALSE;
        }
        // The left operand is checked first, so when both are Sets the test is whether the left
        // set holds the right set as an element, not a subset test.
        if (leftResult instanceof Set) {
            return ((Set) leftResult).contains(rightResult);
        }
        else if (rightResult instanceof Set) {
            return ((Set) rightResult).contains(leftResult);
        }
        // When neither operand is a Set, the result is false.
        return Boolean.FALSE;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
