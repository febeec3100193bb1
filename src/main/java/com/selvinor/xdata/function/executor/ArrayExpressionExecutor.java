/*
 * Evaluates a fixed list of sub-expressions against the same record and context, one after
 * another, and packs their results into a new array in the same order.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

import java.util.Objects;

public class ArrayExpressionExecutor implements ExpressionExecutor {
    /**
     * Held by reference, not copied, so later replacing elements of the caller's array changes
     * what is evaluated.
     */
    private ExpressionExecutor[] executors;
    /**
     * Captured once at construction; an empty executor array gives an empty result array on every
     * call.
     */
    private int size;

    public ArrayExpressionExecutor(ExpressionExecutor[] executors) {
        Objects.requireNonNull(executors);
        this.executors = executors;
        this.size = executors.length;
    }

    @Override
    public Object[] execute(Record record, ExecutionContext executionContext) {
        // A new array is allocated per call, so results from earlier records are never
        // overwritten.
        Object[] result = new Object[this.size];
        for (int i = 0; i < this.size; i++) {
            result[i] = this.executors[i].execute(record, executionContext);
        }
        return result;
    }

    public ExpressionExecutor[] getExecutors(){
        return this.executors;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.LIST;
    }
}
