/*
 * Pairs an Expression with an int priority, both fixed at construction and read through getters;
 * nothing here compares or orders instances.
 */
package com.selvinor.xdata.engine.core.parser.opt;

import com.selvinor.xdata.function.expression.Expression;

/**
 * Expression with priority
 */
public class PriorityExpression {
    private final Expression expression;
    private final int priority;

    public PriorityExpression(Expression expression, int priority) {
        this.expression = expression;
        this.priority = priority;
    }

    public Expression getExpression() {
        return expression;
    }

    public int getPriority() {
        return priority;
    }
}
