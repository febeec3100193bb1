package com.selvinor.xdata.engine.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Utils {

    /**
     * Shared mapper for configs, definitions and alerts.
     */
    public static final ObjectMapper jsonMapper = buildJsonMapper();

    /**
     * Keys a class does not declare are ignored.
     */
    public static ObjectMapper buildJsonMapper() {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
