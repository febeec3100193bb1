/*
 * Describes one filter as a field name, an operator and a comparison value, identified by fid. On
 * reading, the type property picks the class: "default" or a missing type gives this class, while
 * "nested" and "extension" give the two subclasses.
 */
package com.selvinor.xdata.engine.entity.definitions.filter;

import com.selvinor.xdata.engine.Element;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Data;

/**
 * 过滤条件: name op value. Jackson picks the class from "type", which FilterProcessor sets.
 */
@Data
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = FilterDefinition.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = FilterDefinition.class, name = "default"),
        @JsonSubTypes.Type(value = NestedFunctionFilterDefinition.class, name = "nested"),
        @JsonSubTypes.Type(value = ExtensionFunctionFilterDefinition.class, name = "extension")
})
public class FilterDefinition implements Element {
    @JsonProperty("fid")
    private Integer fid;
    // The type info uses this existing property and is visible, so the field keeps the type after
    // reading and is what carries it when the filter is written out.
    @JsonProperty("type")
    private String type;
    @JsonProperty("name")
    private String name;
    @JsonProperty("op")
    private String op;
    /**
     * 比较值，如 in、containsAny 的列表
     */
    @JsonProperty("value")
    private Object value;

    // Jackson binds the five properties through this constructor; nothing is checked, so any of
    // them may be null.
    @JsonCreator
    public FilterDefinition(@JsonProperty("fid") Integer fid,
                            @JsonProperty("type") String type,
                            @JsonProperty("name") String name,
                            @JsonProperty("op") String op,
                            @JsonProperty("value") Object value) {
        this.fid = fid;
        this.type = type;
        this.name = name;
        this.op = op;
        this.value = value;
    }
}
