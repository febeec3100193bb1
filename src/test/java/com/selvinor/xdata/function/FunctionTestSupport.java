package com.selvinor.xdata.function;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.ConstantExpression;
import com.selvinor.xdata.function.expression.Expression;
import com.selvinor.xdata.function.expression.VariableExpression;

/**
 * Builds expressions the way the rule parsers do (a record field against a constant) and runs the
 * parsed executors over one-field records.
 */
public final class FunctionTestSupport {

    private FunctionTestSupport() {
    }

    /**
     * The record field at index 0.
     */
    public static VariableExpression field(VariableType type) {
        return new VariableExpression("f", type, 0);
    }

    public static ExpressionExecutor parse(Expression expression) {
        return ExpressionParser.parseExpression(expression);
    }

    /**
     * "field op value", as FilterParser builds a default filter.
     */
    public static ExpressionExecutor filter(VariableType fieldType, String op, Object value, VariableType valueType) {
        return parse(new BinaryExpression(field(fieldType), new ConstantExpression(value, valueType), op));
    }

    public static Object run(ExpressionExecutor executor, Object fieldValue) {
        return executor.execute(new Record(new Object[]{fieldValue}), new ExecutionContext());
    }

    public static boolean hit(ExpressionExecutor executor, Object fieldValue) {
        return (Boolean) run(executor, fieldValue);
    }
}
