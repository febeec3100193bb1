/*
 * Expressions that report the VariableType of the value they produce.
 */
package com.selvinor.xdata.function.expression;

import com.selvinor.xdata.definition.VariableType;

/**
 * 表达式用于获取值
 */
public interface TypeExpression extends Expression {


    VariableType getType();


}
