/*
 * Aggregate that counts calls: each execute adds one and returns the running total, getResult
 * returns the total, and reset sets it back to zero.
 */
package com.selvinor.xdata.function.executor.aggregate;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.annotation.FunctionType;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.UnaryExpressionExecutor;

@Function(name = "count", priority = 9, type = FunctionType.Aggregate)
public class CountExpressionExecutor extends UnaryExpressionExecutor<Object> implements AggregateNumericExpressionExecutor<Integer> {
    /**
     * Per-instance state, so each clone counts on its own from zero.
     */
    private int count = 0;

    public CountExpressionExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    public Object execute(Record record, ExecutionContext executionContext) {
        // The operand is never evaluated; each call counts once, whatever the record holds. Three
        // calls return 1, 2 and 3, and getResult then gives 3. Past Integer.MAX_VALUE the int
        // wraps to a negative number.
        this.count = this.count + 1;

        return this.count;
    }

    @Override
    public Integer getResult() {
        return this.count;
    }

    @Override
    public void reset() {
        this.count = 0;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.INT;
    }

    @Override
    public CountExpressionExecutor clone() {
        // The new instance shares the operand executor but starts at count 0; name, field name and
        // fid are not copied.
        return new CountExpressionExecutor(this.expressionExecutor);
    }
}
