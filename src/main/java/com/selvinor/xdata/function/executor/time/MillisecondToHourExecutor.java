/*
 * Converts a millisecond timestamp from the wrapped expression into an hour value through
 * TimeUtil, typed as INT.
 */
package com.selvinor.xdata.function.executor.time;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.UnaryExpressionExecutor;
import com.selvinor.xdata.util.TimeUtil;

/**
 * <p>
 * 毫秒时间戳转换为小时
 */
@Function(name = "milliToHour", priority = 2)
public class MillisecondToHourExecutor extends UnaryExpressionExecutor<Long> {

    public MillisecondToHourExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    public Integer execute(Record record, ExecutionContext executionContext) {
        Object result = expressionExecutor.execute(record, executionContext);
        if (null == result) {
            // A null input passes through as null, unlike the length function, which turns null
            // into 0.
            return null;
        }
        return TimeUtil.getHour((long)result);
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.INT;
    }
}
