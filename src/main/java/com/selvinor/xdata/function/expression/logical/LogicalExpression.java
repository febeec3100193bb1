package com.selvinor.xdata.function.expression.logical;

import com.selvinor.xdata.function.expression.Expression;

/**
 * 逻辑表达式
 */
public interface LogicalExpression extends Expression {

}
