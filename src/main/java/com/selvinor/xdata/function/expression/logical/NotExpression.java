/*
 * Wraps one sub-expression as its negation. Equality depends only on the wrapped expression.
 */
package com.selvinor.xdata.function.expression.logical;

import com.selvinor.xdata.function.expression.Expression;

import java.util.Objects;

/**
 * 逻辑非表达式
 */
public class NotExpression implements LogicalExpression {

    private final Expression expression;

    public NotExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        return "not(" + expression + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        return Objects.equals(expression, ((NotExpression) o).expression);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null inner expression, matching equals, which treats two
        // null inner expressions as equal.
        return Objects.hashCode(expression);
    }
}
