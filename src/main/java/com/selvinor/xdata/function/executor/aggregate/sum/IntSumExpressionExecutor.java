/*
 * Sums Integer values from the child expression into an int total, skipping nulls. reset sets the
 * total back to 0 between groups, and clone starts a new executor at 0 over the same child.
 */
package com.selvinor.xdata.function.executor.aggregate.sum;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.annotation.FunctionType;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

@Function(name = "sum", priority = 10, type = FunctionType.Aggregate)
public class IntSumExpressionExecutor extends SumExpressionExecutor<Integer> {

    private Integer accumulator = 0;

    public IntSumExpressionExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    void add(Integer number) {
        if (number != null) {
            // The addition is unboxed int addition, which wraps on overflow: Integer.MAX_VALUE
            // plus 1 becomes Integer.MIN_VALUE, with no exception.
            accumulator += number;
        }
    }

    @Override
    public Integer getResult() {
        return accumulator;
    }

    @Override
    public void reset() {
        accumulator = 0;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.INT;
    }

    @Override
    public IntSumExpressionExecutor clone() {
        return new IntSumExpressionExecutor(expressionExecutor);
    }
}
