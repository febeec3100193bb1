/*
 * Wraps a fixed non-null value with a caller-supplied type and returns that value for every
 * record, ignoring both the record and the context.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

import java.util.Objects;

public class ConstantExpressionExecutor implements ExpressionExecutor {
    private Object value;
    /**
     * Taken from the caller as is; nothing checks that it matches the runtime class of the value.
     */
    private VariableType type;

    public ConstantExpressionExecutor(Object value, VariableType type){
        Objects.requireNonNull(value);
        Objects.requireNonNull(type);
        this.value = value;
        this.type = type;
    }

    @Override
    public Object execute(Record record, ExecutionContext executionContext) {
        return this.value;
    }

    public Object getValue(){
        return this.value;
    }

    @Override
    public VariableType getReturnType() {
        return this.type;
    }
}
