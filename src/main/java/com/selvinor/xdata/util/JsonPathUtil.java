package com.selvinor.xdata.util;

import com.jayway.jsonpath.JsonPath;

/**
 * Reads values out of maps and lists by JSON path.
 */
public class JsonPathUtil {

    public static JsonPath compile(String path) {
        return JsonPath.compile(path);
    }

    public static <T> T read(Object json, String path) {
        return JsonPath.read(json, path);
    }
}
