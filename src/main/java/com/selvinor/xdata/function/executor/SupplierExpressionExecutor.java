/*
 * Produces a value from a Supplier on each evaluation, ignoring the record, and when a field name
 * is set and a context is present, also records that value in the context under that field name.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.google.common.base.Strings;

import java.util.Objects;
import java.util.function.Supplier;

public class SupplierExpressionExecutor implements ExpressionExecutor {
    private Supplier<Object> supplier;
    private VariableType type;
    /**
     * May be null or empty; in either case no value is recorded.
     */
    private String fieldName;

    public SupplierExpressionExecutor(Supplier<Object> supplier, VariableType type, String fieldName) {
        Objects.requireNonNull(supplier);
        Objects.requireNonNull(type);

        this.supplier = supplier;
        this.type = type;
        this.fieldName = fieldName;
    }

    @Override
    public Object execute(Record record, ExecutionContext executionContext) {
        // The supplier is called once, so the recorded value is the one returned.
        Object value = this.supplier.get();
        // Both a non-empty field name and a non-null context are needed to record; otherwise the
        // value is only returned.
        if(!Strings.isNullOrEmpty(this.fieldName) && null != executionContext){
            executionContext.collectHitValue(fieldName ,value);
        }

        return value;
    }

    @Override
    public VariableType getReturnType() {
        return this.type;
    }

    public String getFieldName(){
        return this.fieldName;
    }
}
