/*
 * Represents one operator applied to two sub-expressions, with an optional fid carried alongside.
 * equals and hashCode compare only the operands and the operator, so two nodes that differ only in
 * fid are equal. toString wraps the node in parentheses, for example "(a > 3)".
 */
package com.selvinor.xdata.function.expression;

import java.util.Objects;

/**
 * 二元表达式
 */
public class BinaryExpression implements Expression {

    private final Expression left;

    private final Expression right;

    private final String operator;

    /**
     * Left null by the three-argument constructor.
     */
    private final Integer fid;

    public BinaryExpression(Expression left, Expression right, String operator) {
        this(left, right, operator, null);
    }

    public BinaryExpression(Expression left, Expression right, String operator, Integer fid) {
        this.left = left;
        this.right = right;
        this.operator = operator;
        this.fid = fid;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public String getOperator() {
        return operator;
    }

    public Integer getFid() {
        return fid;
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator + " " + right + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BinaryExpression that = (BinaryExpression) o;
        // fid is left out, so that equals stays consistent with hashCode, which also omits it.
        return Objects.equals(left, that.left) &&
                Objects.equals(right, that.right) &&
                Objects.equals(operator, that.operator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right, operator);
    }
}
