/*
 * Keeps a running double total of the values the inherited execute passes to add, skipping nulls,
 * so a group holding only nulls sums to 0.0. getResult reads the total, reset zeroes it for the
 * next group, and clone starts a new zero total over the same child.
 */
package com.selvinor.xdata.function.executor.aggregate.sum;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.annotation.FunctionType;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

@Function(name = "sum", priority = 10, type = FunctionType.Aggregate)
public class DoubleSumExpressionExecutor extends SumExpressionExecutor<Double> {

    private Double accumulator = 0.0d;

    public DoubleSumExpressionExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    void add(Double number) {
        if (number != null) {
            // This is plain double addition, so rounding shows: adding 0.1 and then 0.2 gives
            // 0.30000000000000004.
            accumulator += number;
        }
    }

    @Override
    public Double getResult() {
        return accumulator;
    }

    @Override
    public void reset() {
        accumulator = 0.0d;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.DOUBLE;
    }

    @Override
    public DoubleSumExpressionExecutor clone() {
        return new DoubleSumExpressionExecutor(expressionExecutor);
    }
}
