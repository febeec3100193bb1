package com.selvinor.xdata.engine.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class TimeUtil {

    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
    /**
     * Computed once at class load from the raw offset of the JVM default zone, which excludes
     * daylight saving, in whole hours.
     */
    public static final int DEFAULT_ZONE_OFFSET_HOURS = (int)TimeUnit.MILLISECONDS.toHours(TimeUtil.DEFAULT_TIME_ZONE.getRawOffset());
    
    public static final String PATTERN_1 = "yyyy-MM-dd HH:mm:ss";
    public static final String PATTERN_2 = "yyyy-MM-dd HH:mm:ss.SSS Z";
    
    public static final DateTimeFormatter FORMATTER_1 = DateTimeFormatter.ofPattern(PATTERN_1);
    public static final DateTimeFormatter FORMATTER_2 = DateTimeFormatter.ofPattern(PATTERN_2);

    /**
     * Cache keyed by pattern text, and by pattern text and locale for the overload with a locale;
     * shared by both getFormatter overloads and by parallel tasks.
     */
    public static Map<String, DateTimeFormatter> FORMATTER_MAP = new ConcurrentHashMap<>();

    /**
     * Reads the text as local time in the default zone with its rules; at UTC+8, a parsed 08:00
     * becomes 00:00 UTC.
     */
    public static long getTimeStamp(String time, DateTimeFormatter formatter){
        LocalDateTime parse = LocalDateTime.parse(time, formatter);
        return parse.atZone(DEFAULT_TIME_ZONE.toZoneId()).toInstant().toEpochMilli();
    }

    /**
     * offsetHour must be within -18..18, or ZoneOffset.ofHours throws.
     */
    public static long getTimeStamp(String time, DateTimeFormatter formatter, int offsetHour){
        LocalDateTime parse = LocalDateTime.parse(time, formatter);
        return parse.toInstant(ZoneOffset.ofHours(offsetHour)).toEpochMilli();
    }

    public static DateTimeFormatter getFormatter(String pattern) {
        return FORMATTER_MAP.computeIfAbsent(pattern, DateTimeFormatter::ofPattern);
    }

    public static DateTimeFormatter getFormatter(String pattern, String locale) {
        return FORMATTER_MAP.computeIfAbsent(pattern + "|" + locale, p -> DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag(locale)));
    }


    public static String format(long tsInMilli){

        return format(tsInMilli, FORMATTER_1);
    }

    public static String format(long tsInMilli, DateTimeFormatter formatter){

        return formatter.format(getZonedDateTime(tsInMilli));
    }

    /**
     * Builds a new formatter on each call; it does not use FORMATTER_MAP.
     */
    public static String format(long tsInMilli,String datePattern){

        return DateTimeFormatter.ofPattern(datePattern).
                format(getZonedDateTime(tsInMilli));
    }


    /**
     * Uses the full default zone with its rules, as getTimeStamp without an offset does.
     */
    public static ZonedDateTime getZonedDateTime(long tsInMilli) {
        return Instant.ofEpochMilli(tsInMilli).atZone(DEFAULT_TIME_ZONE.toZoneId());
    }

}
