/*
 * Tests that a timestamp's time of day lies outside every range in a constant list of "HH:mm -
 * HH:mm" strings. The constructor parses each entry into an HHmm node, splitting midnight-wrapping
 * ranges, and each evaluation rejects the timestamp as soon as any node contains it.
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
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>
 * 时间戳不在任意时间范围内
 */
@Function(
        name = "timesNotBetween",
        desc = "不在任何时间范围内",
        priority = 3
)
public class TimesNotBetweenExecutor extends BoolBinaryExpressionExecutor<Long, List> {

    /**
     * Each node has four slots: start, end, then the after-midnight start and end. A non-wrapping
     * range leaves the last two at 0.
     */
    private List<int[]> givenTimeRanges = Lists.newArrayList();

    public TimesNotBetweenExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
        // The ranges are evaluated once, with an empty record and no context, so they are fixed
        // for the executor's lifetime.
        Object timeRanges = right.execute(NullRecord.INSTANCE, null);

        // Anything other than a List, a set included, makes construction throw.
        if (timeRanges instanceof List) {
            for (Object timeRange : (List) timeRanges) {
                String[] rangeTimes = timeRange.toString().split("-");
                if (rangeTimes.length != 2) {
                    throw new RuntimeException("Can not parse net time range of: " + timeRange
                                                       + ", pattern: HH:mm - HH:mm");
                }

                String[] startTimes = rangeTimes[0].split(":");
                String[] endTimes = rangeTimes[1].split(":");
                if (startTimes.length != 2 || endTimes.length != 2) {
                    throw new RuntimeException("Can not parse net time range of: " + timeRange
                                                       + ", pattern: HH:mm - HH:mm");
                }

                // Hour and minute text are joined into one HHmm integer, so "08:15" becomes 815.
                int startTime = Integer.parseInt(startTimes[0].trim() + startTimes[1].trim());
                int endTime = Integer.parseInt(endTimes[0].trim() + endTimes[1].trim());

                int[] timeRangeNode = new int[4];
                // A wrapping range such as "23:00 - 02:00" is stored as {2300, 2359, 0, 200}.
                if (startTime > endTime) {
                    timeRangeNode[0] = startTime;
                    timeRangeNode[1] = 2359;
                    timeRangeNode[2] = 0;
                    timeRangeNode[3] = endTime;
                } else {
                    timeRangeNode[0] = startTime;
                    timeRangeNode[1] = endTime;
                }
                givenTimeRanges.add(timeRangeNode);

            }
        } else {
            throw new RuntimeException("Given time range must be a list, but found: " + timeRanges);
        }
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {

        Object timeObject = left.execute(record, executionContext);
        if (null == timeObject) {
            // A null timestamp gives false, so a missing time does not pass the "not between"
            // test.
            return false;
        }

        int timeInt = TimeUtil.getHourMinute((long) timeObject);

        for (int[] givenTimeRangeNode : givenTimeRanges) {
            // The second span is tested only when its end slot is nonzero, matching how
            // non-wrapping nodes leave it at 0.
            if (givenTimeRangeNode.length == 4
                    && (givenTimeRangeNode[0] <= timeInt && timeInt <= givenTimeRangeNode[1]
                    || givenTimeRangeNode[3] != 0 && givenTimeRangeNode[2] <= timeInt && timeInt <= givenTimeRangeNode[3])) {
                // Falling into any single range is enough to fail.
                return false;
            }
        }

        // Reached when no node matched, which includes an empty range list.
        return true;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
