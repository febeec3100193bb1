/*
 * Represents the disjunction of two sub-expressions. Equality is structural and keeps the operands
 * in order, so (a or b) is not equal to (b or a).
 */
package com.selvinor.xdata.function.expression.logical;

import com.selvinor.xdata.function.expression.Expression;

import java.util.Objects;

/**
 * 逻辑或表达式
 */
public class OrExpression implements LogicalExpression {

    private final Expression left;

    private final Expression right;

    public OrExpression(Expression left, Expression right) {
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
        return "(" + left + " or " + right + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        OrExpression that = (OrExpression) o;
        return Objects.equals(left, that.left) && Objects.equals(right, that.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }
}
