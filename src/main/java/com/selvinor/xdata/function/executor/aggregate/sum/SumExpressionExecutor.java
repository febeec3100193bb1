/*
 * Base class for the typed sum executors. On each record, execute evaluates the single child
 * expression and hands the value to the subclass's add, which folds it into per-instance state.
 * execute itself returns null, so the total is read only through getResult.
 */
package com.selvinor.xdata.function.executor.aggregate.sum;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.UnaryExpressionExecutor;
import com.selvinor.xdata.function.executor.aggregate.AggregateNumericExpressionExecutor;

public abstract class SumExpressionExecutor<T> extends UnaryExpressionExecutor<T> implements AggregateNumericExpressionExecutor {

    SumExpressionExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    public Object execute(Record record, ExecutionContext executionContext) {
        // The cast is unchecked. A child value of another boxed type, such as an Integer reaching
        // the Double variant, fails with ClassCastException once it is passed to the subclass's
        // add.
        T result = (T) expressionExecutor.execute(record, executionContext);
        add(result);
        return null;
    }

    abstract void add(T number);

    @Override
    public abstract SumExpressionExecutor clone();
}
