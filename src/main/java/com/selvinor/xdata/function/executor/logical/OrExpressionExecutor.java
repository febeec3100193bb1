/*
 * Evaluates a short-circuit logical OR of two boolean-typed sub-expressions against a record. The
 * constructor checks both operands' declared return types, and execute runs the right operand only
 * when the left did not yield true.
 */
package com.selvinor.xdata.function.executor.logical;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.exception.OperationNotSupportedException;

import java.util.Objects;

/**
 * Execute 'or' logical expression
 */
public class OrExpressionExecutor implements ExpressionExecutor {

    private ExpressionExecutor left;
    private ExpressionExecutor right;

    /**
     * Null operands raise NullPointerException; an operand whose getReturnType is not BOOL raises
     * OperationNotSupportedException naming it and its actual type.
     */
    public OrExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        Objects.requireNonNull(left);
        Objects.requireNonNull(right);
        if (!left.getReturnType().equals(VariableType.BOOL)) {
            throw new OperationNotSupportedException("Return type of executor " + left.toString()
                    + " in 'or' expression should be of type 'bool'. But actual type is: " + left.getReturnType().getName());
        }
        if (!right.getReturnType().equals(VariableType.BOOL)) {
            throw new OperationNotSupportedException("Return type of executor " + right.toString()
                    + " in 'or' expression should be of type 'bool'. But actual type is: " + right.getReturnType().getName());
        }
        this.left = left;
        this.right = right;
    }

    @Override
    public Boolean execute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        // A null left result is treated as false and falls through to the right operand, so null
        // OR true is TRUE.
        if (leftResult != null && ((Boolean) leftResult)) {
            return Boolean.TRUE;
        }
        Object rightResult = right.execute(record, executionContext);
        if (rightResult != null && ((Boolean) rightResult)) {
            return Boolean.TRUE;
        }
        // Reached when neither side was TRUE, including when both sides returned null.
        return Boolean.FALSE;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }

}
