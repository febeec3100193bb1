/*
 * Holds one rule: its rid and mid, its texts, the source it applies to, its risk level, its
 * filters and the filter id patterns. On reading, the type property picks the class, and a missing
 * type gives this class. Because the type info uses an existing, visible property, the type field
 * keeps the value and is what gets written out.
 */
package com.selvinor.xdata.engine.entity.definitions.rule;

import com.selvinor.xdata.engine.Element;
import com.selvinor.xdata.engine.entity.definitions.filter.FilterDefinition;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Data;

import java.util.List;

/**
 * 规则定义. Jackson picks the class from "type", which ModelProcessor sets: "hit" builds a
 * RuleDefinition, "agg" an AggregateRuleDefinition.
 */
@Data
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = RuleDefinition.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = RuleDefinition.class, name = "hit"),
        @JsonSubTypes.Type(value = AggregateRuleDefinition.class, name = "agg")
})
public class RuleDefinition implements Element {
    @JsonProperty("rid")
    private Integer rid;
    @JsonProperty("mid")
    private Integer mid;
    @JsonProperty("name")
    private String name;
    @JsonProperty("desc")
    private String desc;
    @JsonProperty("type")
    private String type;
    /**
     * 规则作用的数据源名称
     */
    @JsonProperty("source")
    private String source;
    @JsonProperty("enable")
    private Boolean active;
    @JsonProperty("risk_level")
    private String riskLevel;
    @JsonProperty("filters")
    private List<FilterDefinition> filters;
    // Each inner list is one pattern of integer ids; nothing in this class checks them against the
    // fids of the filters.
    @JsonProperty("filter_patterns")
    private List<List<Integer>> filterPatterns;

    // All ten properties are bound through this constructor, and any missing one arrives as null.
    @JsonCreator
    public RuleDefinition(@JsonProperty("rid") Integer rid, @JsonProperty("mid") Integer mid,
            @JsonProperty("name") String name, @JsonProperty("desc") String desc, @JsonProperty("type") String type,
            @JsonProperty("source") String source, @JsonProperty("enable") Boolean enable,
            @JsonProperty("risk_level") String riskLevel, @JsonProperty("filters") List<FilterDefinition> filters,
            @JsonProperty("filter_patterns") List<List<Integer>> filterPatterns) {
        this.rid = rid;
        this.mid = mid;
        this.name = name;
        this.desc = desc;
        this.type = type;
        this.source = source;
        // The "enable" property lands in active, so the accessors are getActive and setActive
        // while the JSON keeps "enable".
        this.active = enable;
        this.riskLevel = riskLevel;
        this.filters = filters;
        this.filterPatterns = filterPatterns;
    }
}
