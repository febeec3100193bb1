package com.selvinor.xdata.engine.entity.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.Map;

/**
 * Where the source definitions are loaded from: type is jar, file, sql or string.
 */
@Data
public class SourceConfig {
    @JsonProperty("type")
    private String type;
    @JsonProperty("path")
    private String path;
    @JsonProperty("params")
    private Map<String, Object> params;
}
