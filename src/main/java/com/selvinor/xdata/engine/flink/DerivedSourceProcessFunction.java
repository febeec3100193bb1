/*
 * Splits one meta-source stream into derived sources. For each record, every derived source whose
 * condition holds gets a converted copy on a side output named after that source. open builds a
 * tag, a condition executor and a converter for each derived definition, all keyed by source name.
 * processElement looks up the converter and tag by the name the executor reports. Nothing is sent
 * to the main collector, so downstream reads each derived stream with getSideOutput using a tag of
 * the same name.
 */
package com.selvinor.xdata.engine.flink;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.core.PreProcessorManager;
import com.selvinor.xdata.engine.core.SourceConverter;
import com.selvinor.xdata.engine.core.parser.SourceConditionParser;
import com.selvinor.xdata.engine.entity.definitions.source.DerivedSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.MetaSourceDefinition;
import com.selvinor.xdata.engine.entity.executor.SourceExecutor;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.util.Collector;
import org.apache.flink.util.OutputTag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DerivedSourceProcessFunction extends ProcessFunction<Record, Record> {

    private static final Logger log = LoggerFactory.getLogger(DerivedSourceProcessFunction.class);

    /**
     * These are passed in at construction and serialized with the function. The fields below are
     * built in open on each parallel instance.
     */
    private final PreProcessorManager preProcessorManager;
    private final MetaSourceDefinition metaSourceDefinition;
    private final List<DerivedSourceDefinition> derivedSourceDefinitions;

    private List<SourceExecutor> sourceExecutors;
    private Map<String, SourceConverter> converterMap;
    private Map<String, OutputTag<Record>> outputTagMap;
    private ExecutionContext executionContext;

    public DerivedSourceProcessFunction(PreProcessorManager preProcessorManager,
                                        MetaSourceDefinition metaSourceDefinition, List<DerivedSourceDefinition> derivedSourceDefinitions) {
        this.preProcessorManager = preProcessorManager;
        this.metaSourceDefinition = metaSourceDefinition;
        this.derivedSourceDefinitions = derivedSourceDefinitions;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        this.sourceExecutors = Lists.newArrayListWithExpectedSize(derivedSourceDefinitions.size());
        this.converterMap = Maps.newHashMapWithExpectedSize(derivedSourceDefinitions.size());
        this.outputTagMap = Maps.newHashMapWithExpectedSize(derivedSourceDefinitions.size());
        this.executionContext = new ExecutionContext();
        final SourceConditionParser sourceConditionParser = new SourceConditionParser();
        for (DerivedSourceDefinition derivedSourceDefinition : derivedSourceDefinitions) {
            String sourceName = derivedSourceDefinition.getName();
            // The explicit type information lets Flink type the side output without an anonymous
            // subclass capturing the generic type.
            this.outputTagMap.put(sourceName, new OutputTag<Record>(sourceName, TypeInformation.of(Record.class)));
            this.sourceExecutors.add(sourceConditionParser.parse(metaSourceDefinition, derivedSourceDefinition));
            this.converterMap.put(sourceName, new SourceConverter(preProcessorManager, metaSourceDefinition, derivedSourceDefinition));
        }
    }

    @Override
    public void processElement(Record value, Context ctx, Collector<Record> out) {
        for (SourceExecutor sourceExecutor : sourceExecutors) {
            try {
                // The shared context is cleared before each condition, so state from the previous
                // evaluation does not carry over.
                executionContext.reset();
                Boolean res = (Boolean) sourceExecutor.getExpressionExecutor().execute(value, executionContext);
                // A null result fails on unboxing, and the catch handles it like any other error.
                if (!res) continue;
                String sourceName = sourceExecutor.getSourceName();
                SourceConverter sourceConverter = this.converterMap.get(sourceName);
                Record newRecord = sourceConverter.convert(value);
                ctx.output(outputTagMap.get(sourceName), newRecord);
            } catch (Exception e) {
                // A failure skips only this derived source; the loop goes on with the remaining
                // conditions for the same record.
                log.warn("occur error when dispatch from {} to {}", metaSourceDefinition.getName(), sourceExecutor.getSourceName(), e);
            }
        }
    }
}
