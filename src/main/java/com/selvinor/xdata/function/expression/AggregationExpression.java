/*
 * Holds an aggregate operator name together with the expression it applies to. The one-argument
 * constructor uses a NoneExpression as the operand. getType returns the operand's type when the
 * operand is a TypeExpression and OBJECT otherwise, so the default operand also yields OBJECT.
 * Equality and hash use both operator and operand.
 */
package com.selvinor.xdata.function.expression;

import com.selvinor.xdata.definition.VariableType;
import com.google.common.base.Objects;

/**
 * 聚合表达式
 */
public class AggregationExpression implements Expression {


    private final String operator;

    private final Expression expression;

    public AggregationExpression(String operator) {
        this(operator, new NoneExpression());
    }

    public AggregationExpression(String operator, Expression expression) {
        this.operator = operator;
        this.expression = expression;
    }

    public String getOperator() {
        return operator;
    }

    public Expression getExpression() {
        return expression;
    }

    public VariableType getType() {
        if (expression instanceof TypeExpression) {
            return ((TypeExpression) expression).getType();
        }
        return VariableType.OBJECT;
    }

    @Override
    public String toString() {
        // Only a VariableExpression operand contributes its name. An operator SUM over any other
        // operand therefore prints as SUM().
        String variableName = "";
        if (expression instanceof VariableExpression) {
            variableName = ((VariableExpression) expression).getName();
        }

        return operator + "(" + variableName + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AggregationExpression that = (AggregationExpression) o;
        return Objects.equal(operator, that.operator) && Objects.equal(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(operator, expression);
    }
}
