package com.selvinor.xdata.engine.entity.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.Map;

/**
 * Where the model definitions are loaded from: type is sql, file, jar or empty.
 */
@Data
public class ModelConfig {
    @JsonProperty("type")
    private String type;
    @JsonProperty("path")
    private String path;
    @JsonProperty("params")
    private Map<String, Object> params;
}
