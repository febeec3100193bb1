/*
 * Holds one model's mid, texts, att_ck data and rule list as bound from JSON, with accessors
 * generated by Lombok.
 */
package com.selvinor.xdata.engine.entity.definitions.model;

import com.selvinor.xdata.engine.Element;
import com.selvinor.xdata.engine.entity.alert.AttCkDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.RuleDefinition;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

/**
 * 模型定义: a group of rules. Name, desc, recommendation and att_ck go into its alerts.
 */
@Data
public class ModelDefinition implements Element {
    @JsonProperty("mid")
    private Integer mid;
    @JsonProperty("name")
    private String name;
    @JsonProperty("desc")
    private String desc;
    /**
     * The JSON key is "enable" but the field is active, so the accessors are getActive and
     * setActive.
     */
    @JsonProperty("enable")
    private Boolean active;
    @JsonProperty("recommendation")
    private String recommendation;
    @JsonProperty("att_ck")
    private AttCkDefinition attCk;
    @JsonProperty("rules")
    private List<RuleDefinition> rules;
}
