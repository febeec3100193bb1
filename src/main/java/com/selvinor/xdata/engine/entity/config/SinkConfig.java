package com.selvinor.xdata.engine.entity.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * The Kafka topic that alerts are written to.
 */
@Data
public class SinkConfig {
    @JsonProperty("bootstrap_servers")
    private String bootstrapServers;
    @JsonProperty("topic")
    private String topic;
}
