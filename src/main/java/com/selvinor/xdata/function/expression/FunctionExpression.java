/*
 * Describes a call of a named function: the field it belongs to, a filter expression and the
 * argument expressions in order. The varargs parameters are stored as the array itself. toString
 * shows only the function name and the arguments. Equality and hash also cover the field name and
 * the filter, and compare the arguments element by element.
 */
package com.selvinor.xdata.function.expression;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class FunctionExpression implements Expression {

    private String functionName;

    private String fieldName;

    private Expression[] parameters;

    private Expression filter;

    public FunctionExpression(String fieldName,String functionName, Expression filter, Expression... parameters) {
        this.fieldName = fieldName;
        this.functionName = functionName;
        this.filter = filter;
        this.parameters = parameters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Expression getFilter() {
        return filter;
    }

    public Expression[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        List<String> paramNames = Lists.newArrayList();
        // Arguments are printed in order, joined by a comma and a space. Function f with arguments
        // printing as a and b gives f(a, b), and a call with no arguments gives f().
        for (Expression parameter : parameters) {
            paramNames.add(parameter.toString());
        }
        return functionName + "(" + Joiner.on(", ").join(paramNames) + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        FunctionExpression that = (FunctionExpression) o;
        return Objects.equals(fieldName, that.fieldName) &&
                Objects.equals(functionName, that.functionName) &&
                Objects.equals(filter, that.filter) &&
                Arrays.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        // The array is hashed by content through Arrays.hashCode, so equal argument lists hash
        // alike, matching Arrays.equals in equals.
        return Objects.hash(fieldName, functionName, filter, Arrays.hashCode(parameters));
    }
}
