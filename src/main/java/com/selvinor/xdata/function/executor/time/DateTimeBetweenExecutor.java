/*
 * Tests whether a millisecond timestamp falls inside a full date-time range. The range text from
 * the right operand is parsed once in the constructor into start and end milliseconds, and each
 * record only compares against those two fields.
 */
package com.selvinor.xdata.function.executor.time;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.NullRecord;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;
import com.selvinor.xdata.util.TimeUtil;

import java.time.format.DateTimeFormatter;

/**
 * <p>
 * 时间戳在时间范围
 */
@Function(
        name = "dateTimeBetween",
        desc = "在全日期时间范围内",
        priority = 2
)
public class DateTimeBetweenExecutor extends BoolBinaryExpressionExecutor<Long, String> {

    /**
     * Holds the inclusive bounds in epoch milliseconds, fixed at construction.
     */
    private long startTime;
    private long endTime;

    public DateTimeBetweenExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
        // The right operand is evaluated once, with an empty record and no context, so the range
        // cannot vary per record.
        String timeRange = right.execute(NullRecord.INSTANCE, null).toString();
        // The text is split on "-", so it must contain exactly one hyphen; the expected yyyyMMdd
        // HH:mm:ss form has none of its own.
        String[] rangeTimes = timeRange.split("-");
        if (2 != rangeTimes.length) {
            throw new RuntimeException("Can not parse net time range of: " + timeRange
                                               + ", pattern: yyyyMMdd HH:mm:ss - yyyyMMdd HH:mm:ss");
        }
        // Each half is trimmed and parsed with the same pattern, so spaces around the hyphen are
        // allowed.
        this.startTime = TimeUtil
                .getMillisOfDfTime(rangeTimes[0].trim(), DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
        this.endTime = TimeUtil.getMillisOfDfTime(rangeTimes[1].trim(), DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object timeObject = left.execute(record, executionContext);
        if (null == timeObject) {
            return false;
        }
        // The left value is cast straight to long, so it must already be a Long.
        long timeLong = (long) timeObject;
        // Both bounds are inclusive.
        return startTime <= timeLong && timeLong <= endTime;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
