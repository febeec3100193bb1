/*
 * Checks the time operators on LONG fields of epoch milliseconds: milliToHour, timeBetween,
 * timesNotBetween and dateTimeBetween. Test values come from at, which turns a local date-time
 * into millis, and from today, which fixes the date so that only the clock time varies. Range
 * cases probe each end and the second or millisecond around it, including ranges that wrap past
 * midnight.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.expression.UnaryExpression;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import static com.selvinor.xdata.definition.VariableType.LIST;
import static com.selvinor.xdata.definition.VariableType.LONG;
import static com.selvinor.xdata.definition.VariableType.STRING;
import static com.selvinor.xdata.function.FunctionTestSupport.field;
import static com.selvinor.xdata.function.FunctionTestSupport.filter;
import static com.selvinor.xdata.function.FunctionTestSupport.hit;
import static com.selvinor.xdata.function.FunctionTestSupport.parse;
import static com.selvinor.xdata.function.FunctionTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Millisecond timestamps in a long field. The executors read wall-clock time through the default
 * zone's raw offset, so the timestamps here are built with that offset.
 */
class TimeExecutorsTest {

    private static long at(String localDateTime) {
        // getRawOffset is in milliseconds and ofTotalSeconds takes seconds, hence the division.
        // The raw offset leaves out any daylight-saving shift.
        ZoneOffset offset = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getRawOffset() / 1000);
        return LocalDateTime.parse(localDateTime).toInstant(offset).toEpochMilli();
    }

    /**
     * Every clock-time case uses 2024-03-05, so only the time of day changes.
     */
    private static long today(String time) {
        return at("2024-03-05T" + time);
    }

    @Test
    void milliToHourGivesTheLocalHour() {
        ExpressionExecutor hour = parse(new UnaryExpression(field(LONG), "milliToHour"));
        assertEquals(23, run(hour, at("2024-03-05T23:59:59")));
        // One second after 23:59:59 is the next day's midnight, which is hour 0.
        assertEquals(0, run(hour, at("2024-03-06T00:00:00")));
        // A null timestamp gives null rather than a number.
        assertNull(run(hour, null));
    }

    @Test
    void timeBetweenIncludesBothEndsAndWrapsPastMidnight() {
        ExpressionExecutor office = filter(LONG, "timeBetween", "08:30 - 17:00", STRING);
        assertFalse(hit(office, today("08:29:59")));
        assertTrue(hit(office, today("08:30:00")));
        // 17:00:59 still counts as 17:00 and is inside, while 17:01:00 is outside, so the end is
        // compared by minute, not by second.
        assertTrue(hit(office, today("17:00:59")));
        assertFalse(hit(office, today("17:01:00")));
        assertFalse(hit(office, null));

        // A start later than the end wraps past midnight. 22:00 to 06:00 covers late evening and
        // early morning, includes both ends, and excludes the middle of the day.
        ExpressionExecutor night = filter(LONG, "timeBetween", "22:00 - 06:00", STRING);
        assertTrue(hit(night, today("23:59:00")));
        assertTrue(hit(night, today("00:00:00")));
        assertTrue(hit(night, today("06:00:00")));
        assertFalse(hit(night, today("06:01:00")));
        assertFalse(hit(night, today("21:59:00")));
        assertFalse(hit(night, today("12:00:00")));
    }

    @Test
    void timesNotBetweenIsOutsideEveryRange() {
        // The value must lie outside both ranges. The second range wraps from 23:00 to 01:30.
        ExpressionExecutor offHours = filter(LONG, "timesNotBetween", List.of("08:00 - 09:00", "23:00 - 01:30"), LIST);
        assertFalse(hit(offHours, today("08:00:00")));
        assertFalse(hit(offHours, today("09:00:00")));
        assertFalse(hit(offHours, today("23:30:00")));
        assertFalse(hit(offHours, today("01:30:00")));
        // 01:31 is one minute past the wrapped range's end, and 22:59 below is one minute before
        // its start.
        assertTrue(hit(offHours, today("01:31:00")));
        assertTrue(hit(offHours, today("12:00:00")));
        assertTrue(hit(offHours, today("22:59:00")));
        assertFalse(hit(offHours, null));
    }

    @Test
    void dateTimeBetweenIncludesBothEnds() {
        // Each bound is written as yyyyMMdd HH:mm:ss, with a dash between the two bounds.
        ExpressionExecutor january = filter(LONG, "dateTimeBetween", "20240101 00:00:00 - 20240131 23:59:59", STRING);
        assertFalse(hit(january, at("2024-01-01T00:00:00") - 1));
        assertTrue(hit(january, at("2024-01-01T00:00:00")));
        assertTrue(hit(january, at("2024-01-31T23:59:59")));
        // Unlike timeBetween, the end here is exact: one millisecond after 23:59:59 is already
        // outside, as is one millisecond before the start.
        assertFalse(hit(january, at("2024-01-31T23:59:59") + 1));
        assertFalse(hit(january, null));
    }
}
