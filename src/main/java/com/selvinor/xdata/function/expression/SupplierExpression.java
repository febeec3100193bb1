/*
 * Defers a value to a Supplier while declaring its VariableType in advance, along with a field
 * name. Equality and hash use only the type and the supplier object, so instances that differ only
 * in field name are equal. Lambdas do not override equals, so two separately created lambdas count
 * as different suppliers.
 */
package com.selvinor.xdata.function.expression;

import com.selvinor.xdata.definition.VariableType;
import com.google.common.base.Objects;

import java.util.function.Supplier;

/**
 * 供应表达式
 */
public class SupplierExpression implements TypeExpression {

    /**
     * 供应者
     */
    private final Supplier<Object> supplier;

    /**
     * 类型
     */
    private final VariableType type;

    private final String fieldName;


    public SupplierExpression(Supplier<Object> supplier, VariableType type,String fieldName) {
        this.supplier = supplier;
        this.type = type;
        this.fieldName= fieldName;
    }

    @Override
    public VariableType getType() {
        return type;
    }

    public Supplier<Object> getSupplier() {
        return supplier;
    }
    @Override
    public String toString() {
        // Renders as an empty string, so it adds no text where an enclosing expression prints it.
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SupplierExpression that = (SupplierExpression) o;
        return type == that.type && Objects.equal(supplier, that.supplier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, supplier);
    }

    public String getFieldName() {
        return fieldName;
    }
}
