/*
 * Holds a tactic and technique pair, written under the att_ck key of RuleAlert; Lombok supplies
 * the accessors.
 */
package com.selvinor.xdata.engine.entity.alert;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;

@Data
public class AttCkDefinition implements Serializable {
    @JsonProperty("tactic")
    private String tactic;
    @JsonProperty("technique")
    private String technique;
}
