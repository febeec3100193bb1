/*
 * Stands for an absent expression: it yields null for any record and reports the OBJECT type.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

public class NoneExpressionExecutor implements ExpressionExecutor{

    @Override
    public Object execute(Record record, ExecutionContext executionContext) {
        return null;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.OBJECT;
    }
}
