package com.selvinor.xdata.engine.entity.definitions.rule;

import com.selvinor.xdata.engine.Element;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * Window of an aggregate rule: tumbling or sliding, length and slide in seconds.
 */
@Data
public class RuleWindowDefinition implements Element {
    @JsonProperty("type")
    private String type;
    @JsonProperty("length")
    private Integer length;
    @JsonProperty("slide")
    private Integer slide;
}
