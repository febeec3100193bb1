/*
 * Adds Long values from the child expression into a long total, ignoring nulls. reset returns the
 * total to 0L between groups, and clone yields a new executor over the same child starting at 0L.
 */
package com.selvinor.xdata.function.executor.aggregate.sum;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.annotation.FunctionType;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

@Function(name = "sum", priority = 10, type = FunctionType.Aggregate)
public class LongSumExpressionExecutor extends SumExpressionExecutor<Long> {

    private Long accumulator = 0L;

    public LongSumExpressionExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    void add(Long number) {
        if (number != null) {
            // The addition is unboxed long addition, which wraps silently: Long.MAX_VALUE plus 1
            // becomes Long.MIN_VALUE.
            accumulator += number;
        }
    }

    @Override
    public Long getResult() {
        return accumulator;
    }

    @Override
    public void reset() {
        accumulator = 0L;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.LONG;
    }

    @Override
    public LongSumExpressionExecutor clone() {
        return new LongSumExpressionExecutor(expressionExecutor);
    }
}
