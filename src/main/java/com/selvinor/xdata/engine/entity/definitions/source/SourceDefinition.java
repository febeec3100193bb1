/*
 * Holds one data source's settings as Jackson binds them from a definition's JSON, with the
 * "category" value choosing the concrete class. Every property goes through the @JsonCreator
 * constructor, which also turns a missing "lateness" into 0. The field lookups build on each
 * other: getFieldIndex scans the fields list in order, and getFieldInfo and containsField both use
 * its result, so a field's position is always its place in that list.
 */
package com.selvinor.xdata.engine.entity.definitions.source;

import com.selvinor.xdata.engine.Element;
import com.selvinor.xdata.engine.entity.definitions.preprocessor.PreprocessorDefinition;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 数据源定义。Jackson picks the class from "category": "meta" and "derived" build the two
 * subclasses, anything else a plain SourceDefinition.
 */
@Data
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "category",
        visible = true, defaultImpl = SourceDefinition.class)
@JsonSubTypes({
        // Because of EXISTING_PROPERTY with visible = true, the "category" value picks the
        // subclass and is also bound into the category field below.
        @JsonSubTypes.Type(value = MetaSourceDefinition.class, name = "meta"),
        @JsonSubTypes.Type(value = DerivedSourceDefinition.class, name = "derived")
})
public class SourceDefinition implements Element {

    @JsonProperty("name")
    private String name;
    @JsonProperty("enable")
    private Boolean enable;
    @JsonProperty("format")
    private String format;
    @JsonProperty("desc")
    private String desc;
    /**
     * 数据源类型，如 kafka
     */
    @JsonProperty("source")
    private String type;
    @JsonProperty("server")
    private String server;
    @JsonProperty("topic")
    private String topic;
    @JsonProperty("resources_limit")
    private ResourceLimitDefinition resourceLimitDefinition;
    /**
     * 允许迟到的毫秒数，缺省为 0
     */
    @JsonProperty("lateness")
    private int lateness;
    // The order of this list defines the positions that getFieldIndex and getFieldInfo return.
    @JsonProperty("fields")
    private List<FieldDefinition> fields;
    // Holds a field name, not a time value; it names the field whose value serves as the event
    // time.
    @JsonProperty("event_time")
    private String eventTimeField;
    @JsonProperty("preprocessors")
    private List<PreprocessorDefinition> preprocessors;
    @JsonProperty("category")
    private String category;

    // Jackson builds every instance through this constructor, so a new property has to be added
    // here as well as declared as a field.
    @JsonCreator
    public SourceDefinition(@JsonProperty("name") String name,
                            @JsonProperty("enable") Boolean enable,
                            @JsonProperty("format") String format,
                            @JsonProperty("desc") String desc,
                            @JsonProperty("source") String type,
                            @JsonProperty("server") String server,
                            @JsonProperty("topic") String topic,
                            @JsonProperty("resources_limit") ResourceLimitDefinition resourceLimitDefinition,
                            @JsonProperty("lateness") Integer lateness,
                            @JsonProperty("fields") List<FieldDefinition> fields,
                            @JsonProperty("event_time") String eventTimeField,
                            @JsonProperty("preprocessors") List<PreprocessorDefinition> preprocessors,
                            @JsonProperty("category") String category) {
        this.name = name;
        this.enable = enable;
        this.format = format;
        this.desc = desc;
        this.type = type;
        this.server = server;
        this.topic = topic;
        this.resourceLimitDefinition = resourceLimitDefinition;
        // The parameter is a boxed Integer so that an absent or null "lateness" key can be told
        // apart and stored as 0 in the primitive field.
        this.lateness = lateness == null ? 0 : lateness;
        this.fields = fields;
        this.eventTimeField = eventTimeField;
        this.preprocessors = preprocessors;
        this.category = category;
    }

    /**
     * Position of the named field, or -1 when the source has no such field.
     */
    public int getFieldIndex(String fieldName) {
        // A source with no fields list answers "not found" rather than failing.
        if (fields == null) {
            return -1;
        }
        // With duplicate names, the first matching entry wins.
        for (int i = 0; i < fields.size(); i++) {
            // The match is exact and case-sensitive, and a null fieldName matches nothing because
            // equals(null) is false.
            if (fields.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Name, type and position of the named field, or null when the source has no such field.
     */
    public FieldInfo getFieldInfo(String fieldName) {
        int index = getFieldIndex(fieldName);
        // The type is read from the same list entry as the index, so with fields [user, host] a
        // lookup of "host" gives ("host", its type, 1).
        return index == -1 ? null : new FieldInfo(fieldName, fields.get(index).getType(), index);
    }

    public boolean containsField(String fieldName) {
        return getFieldIndex(fieldName) != -1;
    }
}
