/*
 * Wraps an array of element expressions as an expression whose type is always LIST. A null array
 * is rejected at construction. The array is stored and handed out as the same reference, without
 * copying.
 */
package com.selvinor.xdata.function.expression;

import com.selvinor.xdata.definition.VariableType;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class ArrayExpression implements TypeExpression {

    private Expression[] expressions;

    public ArrayExpression(Expression[] expressions) {
        Objects.requireNonNull(expressions);

        this.expressions = expressions;
    }

    public Expression[] getExpressions() {
        return expressions;
    }

    @Override
    public VariableType getType() {
        return VariableType.LIST;
    }

    @Override
    public String toString() {
        return "[" + Joiner.on(", ").join(Arrays.stream(expressions).map(Object::toString).collect(Collectors.toList())) + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ArrayExpression that = (ArrayExpression) o;
        return Arrays.equals(expressions, that.expressions);
    }

    @Override
    public int hashCode() {
        // Guava's varargs hashCode receives the array itself as its argument list, so the result
        // equals Arrays.hashCode over the elements and agrees with the element-wise equals.
        return com.google.common.base.Objects.hashCode(expressions);
    }
}
