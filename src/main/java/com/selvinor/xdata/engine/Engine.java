/*
 * Builds and runs the Flink streaming job, and init must run before start. start makes one
 * broadcast stream of model events. For each meta source it builds a pipeline of watermarked
 * source, optional split into derived side outputs, rule filter, keyed aggregation of the filter's
 * "agg" side output, and a JSON sink fed by both filter and aggregate alerts. Each stage's
 * parallelism comes from the matching definition's resource limits, where a missing limit or 0
 * keeps the default (1 for the sink).
 */
package com.selvinor.xdata.engine;

import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.core.ExtensionFunctionManager;
import com.selvinor.xdata.engine.core.ModelManager;
import com.selvinor.xdata.engine.core.PreProcessorManager;
import com.selvinor.xdata.engine.core.SinkManager;
import com.selvinor.xdata.engine.core.SourceManager;
import com.selvinor.xdata.engine.entity.alert.RuleAlert;
import com.selvinor.xdata.engine.entity.config.EngineConfig;
import com.selvinor.xdata.engine.entity.definitions.FilteredKeyedRecord;
import com.selvinor.xdata.engine.entity.definitions.model.ModelBroadcastEvent;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.DerivedSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.MetaSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.flink.AggregateProcessFunction;
import com.selvinor.xdata.engine.flink.DerivedSourceProcessFunction;
import com.selvinor.xdata.engine.flink.FilterProcessFunction;
import com.selvinor.xdata.engine.flink.keys.AggregateWindowKeySelector;
import com.selvinor.xdata.engine.flink.util.WatermarkStrategyFactory;
import com.selvinor.xdata.engine.util.Utils;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.common.state.MapStateDescriptor;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.streaming.api.datastream.BroadcastStream;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.util.OutputTag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class Engine {
    private static final Logger log = LoggerFactory.getLogger(Engine.class);

    private final EngineConfig engineConfig;
    private final SourceManager sourceManager;
    private final ModelManager modelManager;
    private final SinkManager sinkManager;
    private final PreProcessorManager preProcessorManager;
    private final ExtensionFunctionManager extensionFunctionManager;

    /**
     * Null until init runs; calling start first fails and surfaces as the wrapped
     * RuntimeException.
     */
    private StreamExecutionEnvironment env;

    @Inject
    public Engine(
            final EngineConfig engineConfig, final SourceManager sourceManager, final ModelManager modelManager,
            final SinkManager sinkManager,
            final PreProcessorManager preProcessorManager,
            final ExtensionFunctionManager extensionFunctionManager) {
        this.engineConfig = engineConfig;
        this.sourceManager = sourceManager;
        this.modelManager = modelManager;
        this.sinkManager = sinkManager;
        this.preProcessorManager = preProcessorManager;
        this.extensionFunctionManager = extensionFunctionManager;
    }

    public void init() {
        // The environment is obtained first, then the extension function, source, model and sink
        // managers are initialised in that order, since start reads sources, models and the sink
        // from them.
        this.env = this.getExecutionEnvironment();
        this.extensionFunctionManager.init();
        this.sourceManager.init();
        this.modelManager.init();
        this.sinkManager.init();
    }

    private StreamExecutionEnvironment getExecutionEnvironment() {
        return StreamExecutionEnvironment.getExecutionEnvironment();
    }

    public void start() {
        try{
            // The rule stream is read with parallelism 1 and is marked idle. A two-input operator
            // advances only to the minimum of its active inputs, so a broadcast side with no
            // watermarks would stall event time in filter and aggregate, and one with the maximum
            // would push it past the logs whenever they turn idle. The descriptor name and
            // String types must match what the processing functions use to read broadcast state.
            final BroadcastStream<ModelBroadcastEvent> ruleBroadcastStream = this.env
                    .fromSource(this.sourceManager.getRuleSource(), WatermarkStrategy.noWatermarks(), "model_hot_swapping")
                    .setParallelism(1)
                    .assignTimestampsAndWatermarks(WatermarkStrategyFactory.getIdleWatermarkStrategy()).name("model_hot_swapping")
                    .setParallelism(1)
                    .broadcast(new MapStateDescriptor<>("model_hot_swapping", TypeInformation.of(String.class), TypeInformation.of(String.class)));

            // Model definitions are copied once into a list that every filter and aggregate
            // function in the graph receives.
            final List<ModelDefinition> modelDefinitions = Lists.newArrayList(this.modelManager.getModelDefinitionMap().values());

            for (final Map.Entry<String, Source<Record, ?, ?>> entry: this.sourceManager.getSourceMap().entrySet()) {
                SourceDefinition sourceDefinition = this.sourceManager.getSourceDefinitionMap().get(entry.getKey());
                // A source whose definition is not a MetaSourceDefinition builds no pipeline at
                // all.
                if (!(sourceDefinition instanceof MetaSourceDefinition)) {
                    // 仅元数据可以衍生
                    log.error("Illegal source to build flink execution graph. need meta source, but got {} with source name: {}", sourceDefinition.getCategory(), sourceDefinition.getName());
                    continue;
                }
                final List<DerivedSourceDefinition> derivedSources = this.sourceManager.getEnabledDerivedSource(entry.getKey());
                SingleOutputStreamOperator<Record> source = this.env
                        .fromSource(entry.getValue(), WatermarkStrategy.noWatermarks(), entry.getKey());
                // The source's parallelism is overridden only for a non-zero limit; otherwise the
                // environment default applies.
                if (sourceDefinition.getResourceLimitDefinition() != null && sourceDefinition.getResourceLimitDefinition().getSource() != 0) {
                    source = source.setParallelism(sourceDefinition.getResourceLimitDefinition().getSource());
                }
                // The watermark operator is given the same parallelism as the source it follows.
                source = source.assignTimestampsAndWatermarks(new WatermarkStrategyFactory(sourceDefinition).getWatermarkStrategy())
                        .setParallelism(source.getParallelism());

                List<Tuple2<SourceDefinition, DataStream<Record>>> derivedSourceStream = Lists.newArrayList();
                // When derived sources exist, the meta stream passes through
                // DerivedSourceProcessFunction, and only the side outputs tagged with each derived
                // name are carried on. When there are none, the meta source itself feeds the
                // filter.
                if (!derivedSources.isEmpty()) {
                    source = source.process(new DerivedSourceProcessFunction(this.preProcessorManager,
                                    (MetaSourceDefinition) sourceDefinition, derivedSources))
                            .name(entry.getKey() + "-derived");
                    if (sourceDefinition.getResourceLimitDefinition() != null && sourceDefinition.getResourceLimitDefinition().getDerived() != 0) {
                        source = source.setParallelism(sourceDefinition.getResourceLimitDefinition().getDerived());
                    }
                    for (DerivedSourceDefinition derivedSourceDefinition: derivedSources) {
                        // The tag name and Record type must match what
                        // DerivedSourceProcessFunction emits to, or this stream stays empty. Each
                        // derived stream takes the watermark strategy of its own definition.
                        DataStream<Record> output = source.getSideOutput(new OutputTag<>(derivedSourceDefinition.getName(), TypeInformation.of(Record.class)))
                                .assignTimestampsAndWatermarks(new WatermarkStrategyFactory(derivedSourceDefinition).getWatermarkStrategy())
                                .name(derivedSourceDefinition.getName() + "-derived");
                        derivedSourceStream.add(Tuple2.of(derivedSourceDefinition, output));
                    }
                }else {
                    derivedSourceStream.add(Tuple2.of(sourceDefinition, source));
                }

                for (final Tuple2<SourceDefinition, DataStream<Record>> tuple: derivedSourceStream) {
                    // Each stream is joined with the rule broadcast, and the filter receives the
                    // model list plus this stream's own definition. Per-stream limits come from
                    // tuple.f0, which is the derived definition when one applies.
                    SingleOutputStreamOperator<RuleAlert> filteredAlertStream = tuple.f1.connect(ruleBroadcastStream)
                            .process(new FilterProcessFunction(modelDefinitions, tuple.f0))
                            .name(tuple.f0.getName() + "-filter");
                    if (tuple.f0.getResourceLimitDefinition() != null && tuple.f0.getResourceLimitDefinition().getFilter() != 0) {
                        filteredAlertStream = filteredAlertStream.setParallelism(tuple.f0.getResourceLimitDefinition().getFilter());
                    }


                    // The "agg" tag and FilteredKeyedRecord type must match the side output
                    // FilterProcessFunction writes records to for aggregation.
                    DataStream<FilteredKeyedRecord> aggregateStream = filteredAlertStream
                            .getSideOutput(new OutputTag<>("agg", TypeInformation.of(FilteredKeyedRecord.class)));

                    // Keying before connect makes this a keyed broadcast connection, so the
                    // aggregate function's state is held per key chosen by
                    // AggregateWindowKeySelector.
                    SingleOutputStreamOperator<RuleAlert> aggregateAlertStream = aggregateStream.keyBy(new AggregateWindowKeySelector())
                            .connect(ruleBroadcastStream)
                            .process(new AggregateProcessFunction(modelDefinitions, tuple.f0, this.extensionFunctionManager))
                            .name(tuple.f0.getName() + "-aggregate");

                    if (tuple.f0.getResourceLimitDefinition() != null && tuple.f0.getResourceLimitDefinition().getAgg() != 0) {
                        aggregateAlertStream = aggregateAlertStream.setParallelism(tuple.f0.getResourceLimitDefinition().getAgg());
                    }

                    // A missing limit or 0 gives 1, and the value is applied to the map, filter
                    // and sink alike.
                    final int sinkParallelism = tuple.f0.getResourceLimitDefinition() == null || tuple.f0.getResourceLimitDefinition().getSink() == 0 ?
                            1 : tuple.f0.getResourceLimitDefinition().getSink();
                    // Filter and aggregate alerts merge into one stream that is serialized to
                    // JSON. Alerts that fail to serialize are logged and mapped to null, and the
                    // nonNull filter then removes them before the sink.
                    filteredAlertStream.union(aggregateAlertStream)
                            .map((MapFunction<RuleAlert, String> & Serializable)(alert) -> {
                        try {
                            return Utils.jsonMapper.writeValueAsString(alert);
                        } catch (Exception ex) {
                            log.error("json serialize error, rule alert {}", alert, ex);
                            return null;
                        }
                    }).setParallelism(sinkParallelism).filter(Objects::nonNull).setParallelism(sinkParallelism)
                            .sinkTo(this.sinkManager.getSink()).setParallelism(sinkParallelism)
                            .name(tuple.f0.getName() + "-sink");
                }
            }

            // With object reuse on, Flink may pass the same instance between chained operators, so
            // functions must not keep or modify records after emitting them.
            this.env.getConfig().enableObjectReuse();
            // Submits the built graph. Any failure while building or running is logged and
            // rethrown as RuntimeException.
            this.env.execute();
        }catch (Exception e) {
            log.error("engine start error", e);
            throw new RuntimeException("engine start error", e);
        }
    }
}
