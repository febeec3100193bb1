/*
 * Builds, in init, a Kafka sink for strings from the sink config's bootstrap servers and topic;
 * getSink returns null until init has run.
 */
package com.selvinor.xdata.engine.core;

import com.selvinor.xdata.engine.entity.config.ConfigInfo;
import com.selvinor.xdata.engine.entity.config.SinkConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.flink.api.common.serialization.SimpleStringSchema;
import org.apache.flink.api.connector.sink2.Sink;
import org.apache.flink.connector.kafka.sink.KafkaRecordSerializationSchema;
import org.apache.flink.connector.kafka.sink.KafkaSink;

/**
 * Builds the Kafka sink that the alert JSON is written to.
 */
@Singleton
public class SinkManager {
    private final ConfigInfo configInfo;
    private Sink<String> sink;

    @Inject
    public SinkManager(ConfigInfo configInfo) {
        this.configInfo = configInfo;
    }

    public void init() {
        SinkConfig sinkConfig = configInfo.getSinkConfig();
        // Only a value serializer is set, so each string is written as the record value with
        // SimpleStringSchema to the one configured topic.
        this.sink = KafkaSink.<String>builder()
                .setBootstrapServers(sinkConfig.getBootstrapServers())
                .setRecordSerializer(KafkaRecordSerializationSchema.builder()
                        .setTopic(sinkConfig.getTopic())
                        .setValueSerializationSchema(new SimpleStringSchema())
                        .build())
                .build();
    }

    public Sink<String> getSink() {
        return sink;
    }
}
