/*
 * Plain data holder for an aggregate rule's trigger, bound from the JSON keys type, aggs, key_by
 * and window. Lombok generates its accessors and equality.
 */
package com.selvinor.xdata.engine.entity.definitions.rule;

import com.selvinor.xdata.engine.Element;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class RuleTriggerDefinition implements Element {

    @JsonProperty("type")
    private String type;

    @JsonProperty("aggs")
    private List<RuleAggregatorDefinition> aggs;

    @JsonProperty("key_by")
    private List<String> keyBy;

    @JsonProperty("window")
    private RuleWindowDefinition window;
}
