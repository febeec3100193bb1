/*
 * Tests whether a timestamp's time of day lies inside an "HH:mm - HH:mm" range. The constructor
 * parses the constant range into HHmm integers and splits a range that wraps past midnight into
 * two spans, and each evaluation reduces the timestamp with TimeUtil and checks both spans.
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

/**
 * <p>
 * 时间戳在时间范围
 */
@Function(
        name = "timeBetween",
        desc = "在全时间范围内",
        priority = 2
)
public class TimeBetweenExecutor extends BoolBinaryExpressionExecutor<Long, String> {

    /**
     * The first span goes in earlierTime; laterTime holds the after-midnight part of a wrapping
     * range and stays {0, 0} otherwise.
     */
    private int[] earlierTime = new int[2];
    private int[] laterTime = new int[2];

    public TimeBetweenExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
        String timeRange = right.execute(NullRecord.INSTANCE, null).toString();
        String[] rangeTimes = timeRange.split("-");
        if (2 != rangeTimes.length) {
            throw new RuntimeException("Can not parse net time range of: " + timeRange + ", pattern: HH:mm - HH:mm");
        }

        String[] startTimes = rangeTimes[0].split(":");
        String[] endTimes = rangeTimes[1].split(":");
        if (2 != startTimes.length || 2 != endTimes.length) {
            throw new RuntimeException("Can not parse net time range of: " + timeRange + ", pattern: HH:mm - HH:mm");
        }

        // Hour and minute digits are concatenated into one integer, so "22:30" becomes 2230 and
        // "06:05" becomes 605.
        int startTime = Integer.parseInt(startTimes[0].trim() + startTimes[1].trim());
        int endTime = Integer.parseInt(endTimes[0].trim() + endTimes[1].trim());

        // A start later than the end means the range crosses midnight: "22:00 - 06:00" becomes
        // 2200 to 2359 plus 0 to 600.
        if (startTime > endTime) {
            earlierTime[0] = startTime;
            earlierTime[1] = 2359;
            laterTime[0] = 0;
            laterTime[1] = endTime;
        } else {
            earlierTime[0] = startTime;
            earlierTime[1] = endTime;
        }
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {

        Object timeObject = left.execute(record, executionContext);
        if (null == timeObject) {
            return false;
        }

        // The timestamp is reduced by TimeUtil to an integer that is compared against the HHmm
        // bounds.
        int timeInt = TimeUtil.getHourMinute((long) timeObject);

        // The second span is tested only when laterTime[1] is nonzero, so a non-wrapping range,
        // whose laterTime is {0, 0}, is never matched by it.
        return earlierTime[0] <= timeInt && timeInt <= earlierTime[1]
                || laterTime[1] != 0 && laterTime[0] <= timeInt && timeInt <= laterTime[1];

    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
