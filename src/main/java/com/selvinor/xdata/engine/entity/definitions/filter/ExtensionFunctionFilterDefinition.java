/*
 * Extends the nested-function filter with a map of default parameters taken from the JSON key
 * default_params. Jackson builds it through the annotated constructor, which passes the common
 * filter fields and the function spec up to the parent and stores the map as received, without any
 * conversion.
 */
package com.selvinor.xdata.engine.entity.definitions.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.List;
import java.util.Map;

@EqualsAndHashCode(callSuper = true)
public class ExtensionFunctionFilterDefinition extends NestedFunctionFilterDefinition {
    @Getter
    @JsonProperty("default_params")
    private Map<String, Object> defaultParams;

    @JsonCreator
    public ExtensionFunctionFilterDefinition(@JsonProperty("fid") Integer fid,
                                             @JsonProperty("type") String type,
                                             @JsonProperty("name") String name,
                                             @JsonProperty("op") String op,
                                             @JsonProperty("value") String value,
                                             @JsonProperty("function") String functionName,
                                             @JsonProperty("params") List<?> params,
                                             @JsonProperty("default_params") Map<String, Object> defaultParams) {
        super(fid, type, name, op, value, functionName, params);

        // When the JSON lacks default_params, Jackson passes null here, and equality compares this
        // map along with the parent's fields.
        this.defaultParams = defaultParams;
    }
}
