package com.selvinor.xdata.engine.entity.definitions.source;

import com.selvinor.xdata.engine.Element;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * One field of a source. The value is read from the raw log under original_name (the field's own
 * name when absent); a dotted key such as "a.b.c" is read as the JSON path "$.b.c" under "a". A
 * derived field is not read from the raw log but filled later, by a preprocessor or a converter.
 */
@Data
public class FieldDefinition implements Element {
    @JsonProperty("name")
    private String name;
    /**
     * string, int, long, float, double, boolean, list, set, map or object
     */
    @JsonProperty("type")
    private String type;
    @JsonProperty("derived")
    private boolean derived;
    @JsonProperty("original_name")
    private String originalName;

    public String getOriginalName() {
        return originalName == null ? name : originalName;
    }

    @JsonIgnore
    public String getRealName() {
        return getOriginalName();
    }

    @JsonIgnore
    public boolean isJsonPath() {
        return getRealName().contains(".");
    }
}
