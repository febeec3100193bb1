/*
 * Contract for stateful aggregate executors: they accumulate across records, return a result,
 * reset to empty, and can be cloned.
 */
package com.selvinor.xdata.function.executor.aggregate;

import com.selvinor.xdata.function.ExpressionExecutor;

public interface AggregateExpressionExecutor<T> extends ExpressionExecutor, Cloneable{

    T getResult();

    void reset();

    AggregateExpressionExecutor clone();
}
