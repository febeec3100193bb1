/*
 * Marker narrowing aggregate results to Number subtypes.
 */
package com.selvinor.xdata.function.executor.aggregate;

public interface AggregateNumericExpressionExecutor<T extends Number> extends AggregateExpressionExecutor<T> {

}
