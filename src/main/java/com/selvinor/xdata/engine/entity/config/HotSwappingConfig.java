package com.selvinor.xdata.engine.entity.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * The Kafka topic that model changes arrive on.
 */
@Data
public class HotSwappingConfig {
    @JsonProperty("bootstrap_servers")
    private String bootstrapServers;
    @JsonProperty("topic")
    private String topic;
    @JsonProperty("group_id")
    private String groupId;
}
