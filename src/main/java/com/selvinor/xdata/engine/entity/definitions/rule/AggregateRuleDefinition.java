/*
 * Defines an aggregate rule. The common rule fields read from JSON are passed to RuleDefinition,
 * and the trigger object, with its aggregators, grouping keys and window, is kept alongside them.
 */
package com.selvinor.xdata.engine.entity.definitions.rule;

import com.selvinor.xdata.engine.entity.definitions.filter.FilterDefinition;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * Equality and hashing cover the inherited RuleDefinition fields as well as the trigger.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AggregateRuleDefinition extends RuleDefinition {

    @JsonProperty("trigger")
    private RuleTriggerDefinition ruleTriggerDefinition;

    @JsonCreator
    public AggregateRuleDefinition(@JsonProperty("rid") Integer rid, @JsonProperty("mid") Integer mid,
            @JsonProperty("name") String name, @JsonProperty("desc") String desc, @JsonProperty("type") String type,
            @JsonProperty("source") String source, @JsonProperty("enable") Boolean enable,
            @JsonProperty("risk_level") String riskLevel, @JsonProperty("filters") List<FilterDefinition> filters,
            @JsonProperty("filter_patterns") List<List<Integer>> filterPatterns,
            @JsonProperty("trigger") RuleTriggerDefinition ruleTriggerDefinition) {
        // A missing enable flag defaults to true: null and true both give true, and only an
        // explicit false disables the rule.
        super(rid, mid, name, desc, type, source, enable == null || enable, riskLevel, filters, filterPatterns);

        this.ruleTriggerDefinition = ruleTriggerDefinition;
    }
}
