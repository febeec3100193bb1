/*
 * Converts loosely typed values into Java numbers, booleans and strings. convertValue is strict:
 * unparseable text throws NumberFormatException. parseLong and parseDouble are lenient: they
 * return null for such text, and parseInt is built on parseLong.
 */
package com.selvinor.xdata.util;

import com.selvinor.xdata.definition.VariableType;

/**
 * Value conversions shared by the parsers, executors and records.
 */
public class CommonUtil {

    /**
     * Converts a value to the Java type of the variable type. Null stays null; lists, sets, maps
     * and objects pass through unchanged.
     */
    public static Object convertValue(VariableType type, Object value) {
        if (value == null) {
            return null;
        }
        // A null type throws NullPointerException in the switch, but only for a non-null value,
        // because the null check above returns first.
        switch (type) {
            case STRING:
                return value.toString();
            case INT:
                // A Number is narrowed, so 3.9 becomes 3. Text is trimmed, so " 42 " becomes 42,
                // but "4.5" throws NumberFormatException.
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case LONG:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case FLOAT:
                return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
            case DOUBLE:
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
            case BOOL:
                // Text gives true only for "true" in any letter case; any other text gives false.
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
            default:
                return value;
        }
    }

    public static Integer parseInt(Object value) {
        Long number = parseLong(value);
        // Narrowing from long wraps around, so "4294967297" gives 1.
        return number == null ? null : number.intValue();
    }

    /**
     * Gives null for null and for text that is not a number.
     */
    public static Long parseLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Fractional numbers are truncated, so 2.7 gives 2, while the text "2.7" fails to
            // parse and gives null.
            return ((Number) value).longValue();
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Double parseDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int getIntValue(String value) {
        // Unlike parseInt, this throws on null or non-numeric text instead of returning null.
        return Integer.parseInt(value.trim());
    }
}
