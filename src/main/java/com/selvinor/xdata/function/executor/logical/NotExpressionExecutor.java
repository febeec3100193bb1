/*
 * Negates the result of one boolean-typed sub-expression, checking its declared return type at
 * construction so a non-bool operand fails when the expression is built.
 */
package com.selvinor.xdata.function.executor.logical;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.exception.OperationNotSupportedException;

import java.util.Objects;

/**
 * Execute 'not' logical expression
 */
public class NotExpressionExecutor implements ExpressionExecutor {

    private ExpressionExecutor executor;

    /**
     * Throws NullPointerException for a null operand and OperationNotSupportedException when its
     * return type is not BOOL.
     */
    public NotExpressionExecutor(ExpressionExecutor executor) {
        Objects.requireNonNull(executor);
        if (!executor.getReturnType().equals(VariableType.BOOL)) {
            throw new OperationNotSupportedException("Return type of executor " + executor
                    + " in 'not' expression should be of type 'bool'. But actual type is: " + executor.getReturnType().getName());
        }
        this.executor = executor;
    }

    @Override
    public Boolean execute(Record record, ExecutionContext executionContext) {
        Boolean result = (Boolean) executor.execute(record, executionContext);
        // Only an exact TRUE maps to FALSE; both FALSE and a null result map to TRUE, so not(null)
        // is TRUE.
        if (Boolean.TRUE.equals(result)) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }

}
