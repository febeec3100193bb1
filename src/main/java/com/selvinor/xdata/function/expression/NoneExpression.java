/*
 * Placeholder operand with no state whose type is always OBJECT; AggregationExpression uses it
 * when built without an operand.
 */
package com.selvinor.xdata.function.expression;

import com.selvinor.xdata.definition.VariableType;

/**
 * 无效类型
 */
public class NoneExpression implements TypeExpression {

    @Override
    public VariableType getType() {
        return VariableType.OBJECT;
    }

    /**
     * Holds nothing, so every NoneExpression equals every other.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        // A constant hash keeps all equal instances hashing alike.
        return 0;
    }
}
