/*
 * Holds a literal value together with its declared variable type. Equality needs both parts to
 * match, so the same value object under two different types gives two unequal constants.
 */
package com.selvinor.xdata.function.expression;

import com.selvinor.xdata.definition.VariableType;

import java.util.Objects;

/**
 * 常量表达式
 */
public class ConstantExpression implements TypeExpression {

    private final Object value;

    private final VariableType type;

    public ConstantExpression(Object value, VariableType type) {
        this.value = value;
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public VariableType getType() {
        return type;
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ConstantExpression that = (ConstantExpression) o;
        return Objects.equals(value, that.value) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, type);
    }
}
