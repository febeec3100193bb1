/*
 * Sums Float values from the child expression into a float total, ignoring nulls. reset returns
 * the total to 0.0f, and clone gives a new executor over the same child with a zero total rather
 * than a copy of the current one.
 */
package com.selvinor.xdata.function.executor.aggregate.sum;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.annotation.FunctionType;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

@Function(name = "sum", priority = 10, type = FunctionType.Aggregate)
public class FloatSumExpressionExecutor extends SumExpressionExecutor<Float> {

    private Float accumulator = 0.0f;

    public FloatSumExpressionExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    void add(Float number) {
        if (number != null) {
            // A float keeps about 24 bits of precision, so once the total reaches 16777216f,
            // adding 1f leaves it unchanged.
            accumulator += number;
        }
    }

    @Override
    public Float getResult() {
        return accumulator;
    }

    @Override
    public void reset() {
        accumulator = 0.0f;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.FLOAT;
    }

    @Override
    public FloatSumExpressionExecutor clone() {
        return new FloatSumExpressionExecutor(expressionExecutor);
    }
}
