package com.selvinor.xdata.engine.entity.definitions.rule;

import com.selvinor.xdata.engine.Element;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * One aggregator of a trigger: type (count, sum, unique, uniqueValues or an extension call) over
 * field, compared by op with value.
 */
@Data
public class RuleAggregatorDefinition implements Element {
    @JsonProperty("type")
    private String type;
    @JsonProperty("field")
    private String field;
    @JsonProperty("op")
    private String op;
    @JsonProperty("value")
    private Object value;
}
