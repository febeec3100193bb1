/*
 * Loads source definitions through a configured SourceLoader and turns each enabled, non-derived
 * "kafka" definition into a Flink KafkaSource of Record, stored under the same name. init must run
 * first: the constructor leaves both maps empty, and the getters and derived-source lookups read
 * what init filled in. A meta source definition lists its derived sources by name, and
 * getDerivedSource resolves those names against the same definition map. getRuleSource separately
 * builds a source of ModelBroadcastEvent from the hot-swapping settings, decoded with the shared
 * ModelProcessor.
 */
package com.selvinor.xdata.engine.core;

import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.core.processor.ModelProcessor;
import com.selvinor.xdata.engine.core.processor.SourceProcessor;
import com.selvinor.xdata.engine.core.source.SourceLoader;
import com.selvinor.xdata.engine.entity.config.ConfigInfo;
import com.selvinor.xdata.engine.entity.config.HotSwappingConfig;
import com.selvinor.xdata.engine.entity.definitions.model.ModelBroadcastEvent;
import com.selvinor.xdata.engine.entity.definitions.source.DerivedSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.MetaSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.flink.formats.BroadcastEventDeserializationSchema;
import com.selvinor.xdata.engine.flink.formats.RecordJsonDeserializationSchema;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.flink.api.connector.source.Source;
import org.apache.flink.connector.kafka.source.KafkaSource;
import org.apache.flink.connector.kafka.source.enumerator.initializer.OffsetsInitializer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice keeps one instance per injector, so every caller in that injector sees the same two maps.
 */
@Singleton
public class SourceManager {
    private static final Logger log = LoggerFactory.getLogger(SourceManager.class);

    private final ConfigInfo configInfo;
    /**
     * Holds every loaded definition by name, including derived and disabled ones, which stay here
     * for lookups but get no Source.
     */
    private final Map<String, SourceDefinition> sourceDefinitionMap;
    /**
     * Holds built sources by definition name, with entries only for kafka definitions that passed
     * the filter in init.
     */
    private final Map<String, Source<Record, ?, ?>> sourceMap;
    private final PreProcessorManager preProcessorManager;
    private final SourceProcessor sourceProcessor;
    private final ModelProcessor modelProcessor;

    @Inject
    public SourceManager(ConfigInfo configInfo, PreProcessorManager preProcessorManager, SourceProcessor sourceProcessor, ModelProcessor modelProcessor) {
        this.configInfo = configInfo;
        this.sourceDefinitionMap = Maps.newHashMap();
        this.sourceMap = Maps.newHashMap();
        this.preProcessorManager = preProcessorManager;
        this.sourceProcessor = sourceProcessor;
        this.modelProcessor = modelProcessor;
    }

    public void init() {
        try {
            // putAll overwrites definitions that share a name, so a second init call replaces
            // existing entries but keeps names the loader no longer returns.
            sourceDefinitionMap.putAll(loadSources());

            // register sources
            for (Map.Entry<String, SourceDefinition> entry : sourceDefinitionMap.entrySet()) {
                SourceDefinition sourceDefinition = entry.getValue();
                // Derived definitions get no Source of their own. A null enable flag counts as
                // enabled here, while getEnabledDerivedSource treats null as disabled.
                if (sourceDefinition instanceof DerivedSourceDefinition ||
                        sourceDefinition.getEnable() != null && !sourceDefinition.getEnable()) {
                    continue;
                }

                // Only the "kafka" type yields a Source; definitions of other types remain in the
                // definition map only.
                if (sourceDefinition.getType().equals("kafka")) {
                    // The random client id prefix keeps each source's client ids distinct under
                    // the shared group id. latest() starts at the end of the topic, so records
                    // written before the job starts are not read. Each poll returns at most 200
                    // records, and each fetch returns at most 10 * 1024 * 1024 = 10,485,760 bytes.
                    Properties kafkaSourceProperty = new Properties();
                    // group id is fixed for all instances
                    KafkaSource<Record> kafkaSource = KafkaSource.<Record>builder()
                            .setBootstrapServers(sourceDefinition.getServer())
                            .setTopics(sourceDefinition.getTopic())
                            .setGroupId("xdata-ueba")
                            .setClientIdPrefix(UUID.randomUUID().toString())
                            .setStartingOffsets(OffsetsInitializer.latest())
                            .setValueOnlyDeserializer(new RecordJsonDeserializationSchema(sourceDefinition, preProcessorManager))
                            .setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true")
                            .setProperty(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "1000")
                            .setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "200")
                            .setProperty(ConsumerConfig.FETCH_MAX_BYTES_CONFIG, String.valueOf(10 * 1024 * 1024))
                            .setProperty(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, "1000")
                            .setProperties(kafkaSourceProperty)
                            .build();
                    sourceMap.put(entry.getKey(), kafkaSource);
                }
            }
        } catch (IOException e) {
            // Only loadSources throws IOException, so a failure here happens before putAll, and
            // init ends with neither map filled.
            log.warn("load sources failed", e);
            throw new RuntimeException(e);
        }
    }

    public Map<String, SourceDefinition> loadSources() throws IOException {
        String type = configInfo.getSourceConfig().getType();
        // A null or empty type fails with IllegalStateException before any loader is chosen.
        Preconditions.checkState(!Strings.isNullOrEmpty(type), "source config type is empty.");

        return SourceLoader.getInstance(type).loadSources();
    }

    public SourceDefinition loadOneSource(InputStream resource) throws IOException {
        // Parses one definition without adding it to either map.
        return sourceProcessor.process(resource);
    }

    /**
     * Builds a new source on every call. Unlike the data sources, it takes its group id from the
     * hot-swapping config. It also starts at the latest offsets and auto-commits every 1000 ms.
     */
    public Source<ModelBroadcastEvent, ?, ?> getRuleSource() {
        HotSwappingConfig hotSwappingConfig = configInfo.getHotSwappingConfig();
        return KafkaSource.<ModelBroadcastEvent>builder()
                .setBootstrapServers(hotSwappingConfig.getBootstrapServers())
                .setTopics(hotSwappingConfig.getTopic())
                .setGroupId(hotSwappingConfig.getGroupId())
                .setStartingOffsets(OffsetsInitializer.latest())
                .setValueOnlyDeserializer(new BroadcastEventDeserializationSchema(modelProcessor))
                .setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true")
                .setProperty(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "1000")
                .build();
    }

    public List<DerivedSourceDefinition> getDerivedSource(String metaSourceName) {
        SourceDefinition metaSource = sourceDefinitionMap.get(metaSourceName);

        // A missing name or a non-meta definition gives an empty list rather than an error.
        if (!(metaSource instanceof MetaSourceDefinition)) {
            return Collections.emptyList();
        }

        List<String> derivedSource = ((MetaSourceDefinition) metaSource).getDerivedSource();

        // Example: the meta source lists a, b and c, where a is derived, b was never loaded and c
        // is a meta source. The result is [a]: b is dropped silently and c is dropped with a
        // warning. The order follows the meta source's list.
        return derivedSource.stream().map(e -> {
            SourceDefinition sourceDefinition = sourceDefinitionMap.get(e);
            if (sourceDefinition == null) {
                return null;
            }

            if (!(sourceDefinition instanceof DerivedSourceDefinition)) {
                log.warn("source {} is not derived from {}. illegal source definition claimed.",
                        sourceDefinition.getName(), metaSourceName);
                return null;
            }

            return (DerivedSourceDefinition) sourceDefinition;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<DerivedSourceDefinition> getEnabledDerivedSource(String metaSourceName) {
        return getDerivedSource(metaSourceName).stream()
                .filter(e -> e.getEnable() != null && e.getEnable())
                .collect(Collectors.toList());
    }

    public Map<String, SourceDefinition> getSourceDefinitionMap() {
        // Returns the live internal map, so changes made by callers alter what this manager sees.
        return sourceDefinitionMap;
    }

    public Map<String, Source<Record, ?, ?>> getSourceMap() {
        return sourceMap;
    }
}
