/*
 * Applies an operator to one operand, optionally with an alias name and an integer fid, plus a
 * field name that can be set after construction. The three shorter constructors delegate to the
 * four-argument one and pass null for the name or fid they lack. toString renders
 * operator(operand), followed by AS and the name when the name is non-empty. Equality and hash use
 * operand, operator and name, but not fid or field name.
 */
package com.selvinor.xdata.function.expression;

import com.google.common.base.Strings;

import java.util.Objects;

/**
 * 一元表达式
 */
public class UnaryExpression implements Expression {

    private final Expression expression;

    private final String operator;

    private final String name;

    /**
     * The only non-final field; it stays null until setFieldName assigns it.
     */
    private String fieldName;

    private final Integer fid;

    public UnaryExpression(Expression expression, String operator, Integer fid) {
        this(expression, operator, null, fid);
    }

    public UnaryExpression(Expression expression, String operator) {
        this(expression, operator, null, null);
    }

    public UnaryExpression(Expression expression, String operator, String name) {
        this(expression, operator, name, null);
    }

    public UnaryExpression(Expression expression, String operator, String name, Integer fid) {
        this.expression = expression;
        this.operator = operator;
        this.name = name;
        this.fid = fid;
    }

    public Expression getExpression() {
        return expression;
    }

    public String getOperator() {
        return operator;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // A null name and an empty name both print without an alias. With operator count, an
        // operand printing as x and the name total, the result is count(x) AS total.
        if (Strings.isNullOrEmpty(name)) {
            return operator + "(" + expression + ")";
        }
        return operator + "(" + expression + ") AS " + name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        UnaryExpression that = (UnaryExpression) o;
        return Objects.equals(expression, that.expression) &&
                Objects.equals(operator, that.operator) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression, operator, name);
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Integer getFid() {
        return fid;
    }
}
