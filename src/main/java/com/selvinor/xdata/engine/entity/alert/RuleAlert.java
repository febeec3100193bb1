/*
 * Carries one alert tied to a rule ID, with source product details, the matched logs and their
 * IDs, times, risk level, proof and an ATT&CK mapping. Jackson maps each field to the key in its
 * annotation and, through NON_NULL, leaves null fields out of the output. Lombok generates the
 * accessors, equals, hashCode and toString.
 */
package com.selvinor.xdata.engine.entity.alert;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuleAlert implements Serializable {

    @JsonProperty("uuId")
    private String uuId;
    @JsonProperty("version")
    private String version;
    @JsonProperty("vendor")
    private String vendor;
    @JsonProperty("product_type")
    private String productType;
    @JsonProperty("product_version")
    private String productVersion;
    @JsonProperty("product_id")
    private String productId;
    @JsonProperty("log_ids")
    private List<String> logIds;
    @JsonProperty("logs")
    private List<Map<String, Object>> logs;
    @JsonProperty("occur_time")
    private String occurTime;
    /**
     * A primitive int cannot be null, so NON_NULL never omits it and an unset value is written as
     * 0; the same holds for create_timestamp.
     */
    @JsonProperty("occur_timestamp")
    private int occurTimestamp;
    @JsonProperty("create_time")
    private String createTime;
    @JsonProperty("create_timestamp")
    private int createTimestamp;
    @JsonProperty("name")
    private String name;
    @JsonProperty("desc")
    private String desc;
    @JsonProperty("recommendation")
    private String recommendation;
    @JsonProperty("rule_id")
    private String ruleId;
    @JsonProperty("engine")
    private String engine;
    @JsonProperty("risk_level")
    private String riskLevel;
    /**
     * The elements are untyped, so Jackson fills them with whatever JSON values appear: maps,
     * lists, strings, numbers or booleans.
     */
    @JsonProperty("proof")
    private List<Object> proof;
    @JsonProperty("proof_desc")
    private String proofDesc;
    @JsonProperty("att_ck")
    private AttCkDefinition attCk;
}
