/*
 * Refers to a record field by name, type and position index. Equality and the hash use all three.
 */
package com.selvinor.xdata.function.expression;

import com.selvinor.xdata.definition.VariableType;

import java.util.Objects;

/**
 * 变量表达式，按下标读取记录中的字段
 */
public class VariableExpression implements TypeExpression {

    private final String name;

    private final VariableType type;

    private final int index;

    public VariableExpression(String name, VariableType type, int index) {
        this.name = name;
        this.type = type;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    @Override
    public VariableType getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        // Only the name is printed, so two variables with the same name but different indexes
        // print the same.
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        VariableExpression that = (VariableExpression) o;
        return index == that.index && Objects.equals(name, that.name) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, index);
    }
}
