/*
 * Reads one column of a record by a position fixed at construction, and reports the declared name
 * and type of the variable bound to that position.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableAttribute;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class VariableExpressionExecutor implements ExpressionExecutor {
    private VariableAttribute variableAttribute;
    /**
     * Checked to be non-negative when the object is built; the upper bound is left to the record's
     * getValue.
     */
    private int index;

    public VariableExpressionExecutor(VariableAttribute variableAttribute, int index) {
        Objects.requireNonNull(variableAttribute);
        Preconditions.checkArgument(index >= 0, "The index of variable named '" + variableAttribute.getName() + " must not be less than 0.");

        this.variableAttribute = variableAttribute;
        this.index = index;
    }

    @Override
    public Object execute(Record record, ExecutionContext executionContext) {
        // The context is not used; the result depends only on the record and the stored position.
        return record.getValue(this.index);
    }

    public String getVariableName() {
        return this.variableAttribute.getName();
    }

    @Override
    public VariableType getReturnType() {
        return this.variableAttribute.getType();
    }

}
