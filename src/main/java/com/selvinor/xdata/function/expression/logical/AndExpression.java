/*
 * Represents the conjunction of two sub-expressions. Equality is structural and keeps the operands
 * in order, so (a and b) is not equal to (b and a). toString prints the two operands in
 * parentheses, joined by "and".
 */
package com.selvinor.xdata.function.expression.logical;

import com.selvinor.xdata.function.expression.Expression;

import java.util.Objects;

/**
 * 逻辑与表达式
 */
public class AndExpression implements LogicalExpression {

    private final Expression left;

    private final Expression right;

    public AndExpression(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public String toString() {
        return "(" + left + " and " + right + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AndExpression that = (AndExpression) o;
        return Objects.equals(left, that.left) && Objects.equals(right, that.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }
}
