/*
 * Converts between epoch-millisecond timestamps, yyyyMMdd integer dates and formatted strings,
 * using the JVM default time zone captured once at class load. Day and hour boundaries are
 * computed arithmetically from that zone's raw offset, while formatting goes through
 * getLocalDateTime and the shared DateTimeFormatter constants. Helpers build on one another: date
 * sequences call getDateAsInt, which formats through getLocalDateTime, and the zero-time variants
 * delegate to the single-argument getDateZeroTimeMillisecond.
 */
package com.selvinor.xdata.util;

import com.google.common.collect.Lists;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class TimeUtil {

  public static long ONE_MINUTE_SECOND = 60;
  public static long ONE_HOUR_SECOND = 3600;
  public static long ONE_DAY_SECOND = 24 * 3600;
  public static long ONE_WEEK_SECOND = ONE_DAY_SECOND * 7;
  public static long ONE_MONTH_SECOND = ONE_DAY_SECOND * 30;
  public static long ONE_DAY_MILLISECOND = ONE_DAY_SECOND * 1000;
  public static long ONE_HOUR_MILLISECOND = ONE_HOUR_SECOND * 1000;
 
  public static final String EMPTY_STRING = "";
  public static final String DATE_PATTERN_1 = "yyyyMMdd";
  public static final String DATE_TIME_PATTERN_1 = "yyyy-MM-dd HH:mm:ss";
  public static final String DATE_TIME_PATTERN_2 = "yyyyMMddHHmmss";
  public static final String DATE_TIME_PATTERN_3 = "yyyy-MM-dd";
  public static final String DATE_TIME_PATTERN_4 = "yyyyMMdd HH:mm";
  public static final String DATE_TIME_PATTERN_5 = "yyyyMMdd HH:mm:ss";
  public static final String DATE_TIME_PATTERN_6 = "yyyy-MM-dd HH:mm";
  public static final String DATE_TIME_PATTERN_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";
  private static final String HOUR_SUFFIX = "h";
  private static final String DAY_SUFFIX = "d";
  public static final String DATE_SPLIT = "-";
  public static final String TIME_SPLIT = ":";
  public static final String DATETIME_SPLIT = " - ";

  public enum TimeField {
    DAY, HOUR, MINUTE, SECOND, MILLISECOND
  }

  public static final DateTimeFormatter DF_UTC = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_UTC);
  public static final DateTimeFormatter DF_PATTERN_1 = DateTimeFormatter.ofPattern(DATE_PATTERN_1);
  public static final DateTimeFormatter DF_PATTERN_2 = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_2);
  public static final DateTimeFormatter DF_PATTERN_3 = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_3);
  public static final DateTimeFormatter DF_PATTERN_4 = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_4);
  public static final DateTimeFormatter DF_PATTERN_5 = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_5);
  public static final DateTimeFormatter DF_PATTERN_6 = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_6);
  public static final DateTimeFormatter DF_TIME_PATTERN_1 = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_1);
  /**
   * Captured once at class load; the arithmetic helpers read its raw offset, which excludes
   * daylight saving, while the java.time helpers use its zone id.
   */
  public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();

  /**
   * One or more digits followed by a single d or h in either case, such as 3d or 12H.
   */
  private final static Pattern configTimePattern = Pattern.compile("\\d+[dhDH]");

  /**
   * Any field other than the four listed, including MILLISECOND, adds delta as plain milliseconds;
   * a negative delta moves backward.
   */
  public static long addTime(long timestamp, int delta, TimeField timeField) {
    long timeDelta;
    switch (timeField) {
      case DAY:
        // For delta = 2 the shift is 2 * 86400 * 1000 = 172800000 ms.
        timeDelta = delta * 24 * 3600 * 1000L;
        break;
      case HOUR:
        timeDelta = delta * 3600 * 1000L;
        break;
      case MINUTE:
        timeDelta = delta * 60 * 1000L;
        break;
      case SECOND:
        timeDelta = delta * 1000L;
        break;
      default:
        timeDelta = delta;
        break;
    }
    return timestamp + timeDelta;
  }

  /**
   * Parses yyyyMMdd HH:mm:ss and subtracts timezone hours, so 08:00:00 with timezone 8 becomes
   * 00:00:00, rolling the date back when needed; any other layout throws DateTimeParseException.
   */
  public static String convertZeroTimezoneFromDateTime(String datetime, int timezone) {
    LocalDateTime parseTime = LocalDateTime.parse(datetime, TimeUtil.DF_PATTERN_5);
    parseTime = parseTime.minusHours(timezone);
    return parseTime.format(TimeUtil.DF_PATTERN_5);
  }

  public static String convertZeroTimezoneFromTime(String time, int timezone) {
    // Today's date is prefixed so an HH:mm value fits the yyyy-MM-dd HH:mm formatter; only the
    // time after the space is returned, so 02:30 with timezone 8 gives 18:30 and the day change is
    // dropped.
    LocalDateTime parseTime = LocalDateTime.parse(LocalDate.now() + " " + time, TimeUtil.DF_PATTERN_6);
    parseTime = parseTime.minusHours(timezone);
    return parseTime.format(TimeUtil.DF_PATTERN_6).split(" ")[1];
  }

  public static int getDateAsInt(long tsInMilli) {
    // Formats the local date as yyyyMMdd and parses it, giving an eight-digit int.
    return Integer.parseInt(DF_PATTERN_1.format(getLocalDateTime(tsInMilli)));
  }

  public static long getMilliTimestampAsLong(int date) {
    LocalDate localDate = LocalDate.parse(String.valueOf(date), DF_PATTERN_1);
    if (localDate == null) {
      throw new DateTimeException(
          "Parse date '" + date + "' to format '" + DATE_PATTERN_1 + "' failed.");
    }
    // The raw offset is truncated to whole hours, so a +5:30 zone is treated as +5 when fixing
    // local midnight.
    return localDate.atStartOfDay().toInstant(ZoneOffset.ofHours((int) TimeUnit.MILLISECONDS.toHours(DEFAULT_TIME_ZONE.getRawOffset()))).toEpochMilli();
  }

  public static String getDateTimeAsStr(long tsInMilli) {
    return DF_TIME_PATTERN_1.format(getLocalDateTime(tsInMilli));
  }

  public static long getDateZeroTimeSecond(long tsInMilli) {
    return getDateZeroTimeMillisecond(tsInMilli) / 1000L;
  }

  public static long getDateZeroTimeMillisecond(long tsInMilli, int days) {
    // Local midnight of the timestamp's day, moved back by days whole days; a negative days moves
    // forward.
    return getDateZeroTimeMillisecond(tsInMilli) - days * ONE_DAY_MILLISECOND;
  }

  public static long getDateZeroTimeMillisecond() {
    return TimeUtil.getDateZeroTimeMillisecond(System.currentTimeMillis());
  }

  public static long getDateZeroTimeMillisecond(long tsInMilli) {
    // (rawOffset + ts % day) % day is the local time into the day; subtracting it lands on local
    // midnight. With offset +8h and ts at 20:00 UTC, (8h + 20h) % 24h = 4h, giving 16:00 UTC,
    // which is 00:00 local.
    return tsInMilli - (DEFAULT_TIME_ZONE.getRawOffset() + tsInMilli % ONE_DAY_MILLISECOND) % ONE_DAY_MILLISECOND;
  }

  public static long getHourZeroTimeMillisecond(long tsInMilli, int hourInterval) {
    // Shifts to local time, rounds down to a multiple of hourInterval hours, then shifts back, so
    // interval 6 with local 14:20 gives local 12:00; hourInterval 0 throws ArithmeticException.
    long ts = tsInMilli + DEFAULT_TIME_ZONE.getRawOffset();
    ts = ts - (ts % (hourInterval * ONE_HOUR_MILLISECOND));
    return (ts - DEFAULT_TIME_ZONE.getRawOffset());
  }

  public static long getHourZeroTimeMillisecond(long tsInMilli) {
    return getHourZeroTimeMillisecond(tsInMilli, 1);
  }

  public static int getHour(long tsInMilli) {
    return (int) ((DEFAULT_TIME_ZONE.getRawOffset() + tsInMilli) / (1000 * 3600) % 24);
  }

  public static int getMinute(long tsInMilli) {
    // No zone offset is added here; the minute comes straight from the epoch value.
    return (int) (tsInMilli / (1000 * 60)) % 60;
  }

  public static int getHourMinute(long tsInMilli) {
    return getHourMinute(tsInMilli, 1);
  }

  public static int getHourMinute(long tsInMilli, int minuteGranularity) {
    int hour = getHour(tsInMilli);
    int minute = (int) (tsInMilli / (1000 * 60)) % 60;
    // Minute is rounded down to a multiple of minuteGranularity, so 14:37 with granularity 15
    // gives 1430; a granularity of 0 throws ArithmeticException.
    return hour * 100 + minute - minute % minuteGranularity;
  }

  public static int getHourSlice(long tsInMilli, int hourGranularity) {
    int hour = getHour(tsInMilli);
    // One-based slice index: with granularity 6, hours 0 to 5 give 1 and hours 18 to 23 give 4.
    return (hour / hourGranularity) + 1;
  }

  public static LocalDateTime getLocalDateTime(long tsInMilli) {
    // Sub-second milliseconds are dropped before converting to local date-time in the default
    // zone.
    return Instant.ofEpochSecond(tsInMilli / 1000L)
        .atZone(DEFAULT_TIME_ZONE.toZoneId())
        .toLocalDateTime();
  }

  public static long getLong(LocalDateTime localDateTime) {
    Instant instant = localDateTime.atZone(DEFAULT_TIME_ZONE.toZoneId()).toInstant();
    return instant.toEpochMilli();
  }

  public static String format(long tsInMilli) {
    return format(tsInMilli, DATE_TIME_PATTERN_1);
  }

  public static String format(long tsInMilli, String datePattern) {
    // A new formatter is built on each call; an invalid pattern throws IllegalArgumentException.
    return DateTimeFormatter.ofPattern(datePattern).format(TimeUtil.getLocalDateTime(tsInMilli));
  }

  /**
   * Calendar uses the current default zone; subtracting its zone and daylight offsets at tsInMilli
   * and then formatting as local time yields the UTC wall clock with a literal Z suffix.
   */
  public static String getUTCTime(long tsInMilli) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(tsInMilli);
    int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
    int dstOffset = calendar.get(Calendar.DST_OFFSET);
    calendar.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
    return DF_UTC.format(getLocalDateTime(calendar.getTimeInMillis()));
  }
  

  public static long configTime2Millisecond(String configTime) {
    if (!configTimePattern.matcher(configTime).matches()) {
      throw new RuntimeException("Illegal config time for [" + configTime + "]");
    } else {
      // Case is folded before checking the suffix, so 2D is read as 2 days and 5H as 5 hours.
      if (configTime.toLowerCase().endsWith(DAY_SUFFIX)) {
        return CommonUtil.getIntValue(
            configTime.toLowerCase().replace(DAY_SUFFIX, EMPTY_STRING)) * ONE_DAY_MILLISECOND;
      } else {
        return CommonUtil.getIntValue(
            configTime.toLowerCase().replace(HOUR_SUFFIX, EMPTY_STRING)) * ONE_HOUR_MILLISECOND;
      }
    }
  }

  /**
   * Returns startDate followed by the next days - 1 consecutive dates as yyyyMMdd ints, crossing
   * month ends through LocalDate; days of 1 or less gives only startDate, and any parse failure
   * yields an empty list.
   */
  public static List<Integer> generateContinuousDate(int startDate, int days) {
    List<Integer> res = Lists.newArrayList(startDate);
    try {
      LocalDate start = LocalDate.from(DF_PATTERN_1.parse(String.valueOf(startDate)));
      for (int i = 1; i < days; i++) {
        LocalDate date = start.plusDays(i);
        res.add(Integer.parseInt(date.format(DF_PATTERN_1)));
      }
      return res;
    } catch (Exception ignored) {
    }
    return Collections.emptyList();
  }

  /**
   * The formatter must yield a full date and time; the result applies the whole-hour raw offset of
   * the default zone.
   */
  public static long getMillisOfDfTime(String time, DateTimeFormatter timeFormatter) {
    int hours = (int) TimeUnit.MILLISECONDS.toHours(DEFAULT_TIME_ZONE.getRawOffset());
    LocalDateTime dateTime = LocalDateTime.parse(time, timeFormatter);
    return dateTime.toInstant(ZoneOffset.ofHours(hours)).toEpochMilli();
  }

  public static List<Integer> generateIntDateSequence(long startTs, long endTs) {
    // Otherwise steps 24 hours at a time from startTs while at or before endTs, so equal
    // timestamps give one date.
    if (endTs < startTs) return Collections.emptyList();

    List<Integer> res = Lists.newArrayList();
    for (long i = startTs; i <= endTs; i += ONE_DAY_MILLISECOND) {
      res.add(getDateAsInt(i));
    }
    return res;
  }
}
