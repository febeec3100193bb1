/*
 * Evaluates a short-circuit logical AND of two boolean-typed sub-expressions against a record. The
 * constructor checks both operands' declared return types, so a mistyped expression fails when it
 * is built rather than on each record. execute evaluates the left operand first and evaluates the
 * right one only when the left yielded true.
 */
package com.selvinor.xdata.function.executor.logical;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.exception.OperationNotSupportedException;

import java.util.Objects;

/**
 * Execute 'and' logical expression
 */
public class AndExpressionExecutor implements ExpressionExecutor {

    private ExpressionExecutor left;
    private ExpressionExecutor right;

    /**
     * Null operands raise NullPointerException, and an operand whose getReturnType is not BOOL
     * raises OperationNotSupportedException naming that executor and its actual type.
     */
    public AndExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        Objects.requireNonNull(left);
        Objects.requireNonNull(right);
        if (!left.getReturnType().equals(VariableType.BOOL)) {
            throw new OperationNotSupportedException("Return type of executor " + left.toString()
                    + " in 'and' expression should be of type 'bool'. But actual type is: " + left.getReturnType().getName());
        }
        if (!right.getReturnType().equals(VariableType.BOOL)) {
            throw new OperationNotSupportedException("Return type of executor " + right.toString()
                    + " in 'and' expression should be of type 'bool'. But actual type is: " + right.getReturnType().getName());
        }
        this.left = left;
        this.right = right;
    }

    @Override
    public Boolean execute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        // A null left result counts as false and returns FALSE without running the right operand;
        // the same null-as-false rule holds on the right, so true AND null is FALSE.
        if (leftResult == null || !((Boolean) leftResult)) {
            return Boolean.FALSE;
        }
        Object rightResult = right.execute(record, executionContext);
        if (rightResult == null || !((Boolean) rightResult)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }

}
