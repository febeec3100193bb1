/*
 * Evaluates the active rules of one source against every record. A match on a plain rule becomes
 * an alert on the main output, and a match on an aggregate rule goes with its key to the side
 * output tagged agg. Model events from the broadcast stream add, update or delete rules at run
 * time. These events keep three structures in step: the checkpointed rule list, the map from model
 * and rule id to rule, and the parsed executors. Models are registered in ModelHolder, which
 * supplies the model when an alert is built. Flink calls initializeState, then open, then the
 * process methods.
 */
package com.selvinor.xdata.engine.flink;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.core.ModelHolder;
import com.selvinor.xdata.engine.core.RuleAlertBuilder;
import com.selvinor.xdata.engine.core.parser.RuleParser;
import com.selvinor.xdata.engine.entity.alert.RuleAlert;
import com.selvinor.xdata.engine.entity.definitions.FilteredKeyedRecord;
import com.selvinor.xdata.engine.entity.definitions.ModelRuleId;
import com.selvinor.xdata.engine.entity.definitions.model.ModelBroadcastEvent;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.AggregateRuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.RuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.entity.executor.FilterExecutor;
import com.selvinor.xdata.engine.util.AggregateRuleDefinitionHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.flink.api.common.state.ListState;
import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.co.BroadcastProcessFunction;
import org.apache.flink.util.Collector;
import org.apache.flink.util.OutputTag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则过滤函数，命中非聚合规则的数据生成告警发送至下游，未命中的丢弃。命中聚合规则的数据连同关键字发送至聚合侧输出
 */
public class FilterProcessFunction extends BroadcastProcessFunction<Record, ModelBroadcastEvent, RuleAlert> implements CheckpointedFunction {

    private static final Logger log = LoggerFactory.getLogger(FilterProcessFunction.class);

    private final SourceDefinition sourceDefinition;
    /**
     * This list is needed only until open registers the models; open then drops it.
     */
    private Collection<ModelDefinition> modelDefinitions;
    /**
     * This is the list that is snapshotted and restored. It includes inactive rules added or
     * updated by broadcast events, which get no executor.
     */
    private final List<RuleDefinition> ruleDefinitions;
    private ListState<RuleDefinition> ruleDefinitionListState;
    /**
     * Indexes the rules of ruleDefinitions by model and rule id, so aggregate matches can find
     * their definition and duplicate adds are detected.
     */
    private Map<ModelRuleId, RuleDefinition> ruleDefinitionMap;

    /**
     * Holds only rules that parsed and were active when parsed; processElement runs them in list
     * order.
     */
    private List<FilterExecutor> executors;
    private ExecutionContext executionContext;
    private OutputTag<FilteredKeyedRecord> aggregateTag;

    /**
     * A rule is kept only when its model and the rule both have active equal to true, and the
     * rule's source name equals this source's name. A null active value counts as inactive.
     */
    public FilterProcessFunction(List<ModelDefinition> modelDefinitions, SourceDefinition sourceDefinition) {
        this.modelDefinitions = modelDefinitions;
        // filter out inactive model rules
        this.ruleDefinitions = modelDefinitions.stream()
                .filter(e -> Objects.equals(e.getActive(), true))
                .flatMap(e -> e.getRules().stream())
                .filter(e -> Objects.equals(e.getActive(), true))
                .filter(e -> e.getSource().equals(sourceDefinition.getName()))
                .collect(Collectors.toList());
        this.sourceDefinition = sourceDefinition;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        // ModelHolder is reached through static methods, so models registered here are visible to
        // processElement and to broadcast handling in this JVM.
        this.modelDefinitions.forEach(ModelHolder::addModelDefinition);
        this.modelDefinitions = Collections.emptyList();
        this.executors = Lists.newArrayList();
        this.ruleDefinitionMap = Maps.newHashMap();
        // Downstream must read the aggregate side output with a tag of the same id and type.
        aggregateTag = new OutputTag<>("agg", TypeInformation.of(FilteredKeyedRecord.class));
        // 按模型id和规则id索引规则
        this.ruleDefinitions.forEach(e -> ruleDefinitionMap.put(new ModelRuleId(e.getMid(), e.getRid()), e));
        this.executionContext = new ExecutionContext();
        // Flink calls initializeState before open, so on restore ruleDefinitions already holds the
        // checkpointed rules when the map and executors are built here. A rule that fails to parse
        // is logged and left out, and so is an inactive one that a hot update left in the list, so
        // executors can be fewer than ruleDefinitions.
        if (ruleDefinitions.size() > 0) {
            this.executors.clear();
            RuleParser ruleParser = new RuleParser(sourceDefinition);
            for (RuleDefinition ruleDefinition : ruleDefinitions) {
                if (!Objects.equals(ruleDefinition.getActive(), true)) {
                    continue;
                }
                try {
                    this.executors.add(ruleParser.parseRule(ruleDefinition));
                } catch (Exception e) {
                    log.warn("parse rule failed! rule:{}-{}", ruleDefinition.getMid(), ruleDefinition.getRid(), e);
                }
            }
        }
        log.info("init rule filter executors successfully! rule size: {}", executors.size());
    }

    @Override
    public void processElement(Record value, ReadOnlyContext ctx, Collector<RuleAlert> out) {
        for (FilterExecutor executor : executors) {
            // The context is reset for each rule, so the context handed to the alert builder holds
            // only this rule's evaluation.
            executionContext.reset();
            Boolean matched;
            try {
                matched = (Boolean) executor.getExpressionExecutor().execute(value, executionContext);
            } catch (Exception e) {
                log.warn("execute rule failed! rule:{}-{}", executor.getModelId(), executor.getRuleId(), e);
                // A rule that throws is skipped for this record only; later rules still run.
                continue;
            }
            if (!matched) continue;
            if (executor.isAggregation()) {
                // The map entry for an aggregate executor is cast to AggregateRuleDefinition,
                // which defines how the key is taken from the record.
                AggregateRuleDefinition ruleDefinition = (AggregateRuleDefinition) ruleDefinitionMap.get(new ModelRuleId(executor.getModelId(), executor.getRuleId()));
                Object keyedValue = AggregateRuleDefinitionHelper.getKeyedValue(sourceDefinition, ruleDefinition, value);
                // The side output carries the model id, rule id, key and original record, so
                // records can be grouped per rule and key.
                ctx.output(aggregateTag, new FilteredKeyedRecord(executor.getModelId(), executor.getRuleId(), keyedValue, value));
            } else {
                RuleAlert alert = new RuleAlertBuilder()
                        .withModelDefinition(ModelHolder.getModelDefinition(executor.getModelId()))
                        .withSource(sourceDefinition)
                        .withHitRuleId(executor.getRuleId())
                        .withRecord(value)
                        .withExecutionContext(executionContext)
                        .build();
                // The builder may return null, and then no alert is emitted.
                if (alert != null) {
                    out.collect(alert);
                }
            }
        }
    }

    @Override
    public void processBroadcastElement(ModelBroadcastEvent value, Context ctx, Collector<RuleAlert> out) {
        ModelDefinition modelDefinition = value.getModelDefinition();
        // Rules for other sources are ignored, and a model with null rules counts as having none.
        List<RuleDefinition> rules = Optional.ofNullable(modelDefinition.getRules()).orElse(Collections.emptyList())
                .stream()
                .filter(e -> e.getSource().equals(sourceDefinition.getName()))
                .collect(Collectors.toList());
        // 如果该模型的rule均不包含该source， 则直接跳过
        if (rules.isEmpty()) return;
        // Tracks whether any rule of the event was new, so the model is registered only in that
        // case.
        boolean changed = false;
        try {
            switch (value.getType()) {
                case add:
                    for (RuleDefinition rule : rules) {
                        RuleDefinition ruleDefinition = ruleDefinitionMap.get(new ModelRuleId(rule.getMid(), rule.getRid()));
                        // An add for a known id is ignored, and the existing rule and its executor
                        // stay as they were.
                        if (ruleDefinition != null) {
                            log.warn("rule already exists! do not action. original rule: {}. new rule: {}", ruleDefinition, rule);
                        } else {
                            changed = true;
                            ruleDefinitionMap.put(new ModelRuleId(rule.getMid(), rule.getRid()), rule);
                            // The rule joins the checkpointed list even when it is inactive or
                            // fails to parse, so it survives a restore. open skips it again if it
                            // is inactive.
                            ruleDefinitions.add(rule);
                            try {
                                // as in update: an inactive rule or model gets no executor
                                if (rule.getActive() != null && rule.getActive() && modelDefinition.getActive() != null && modelDefinition.getActive()) {
                                    this.executors.add(new RuleParser(sourceDefinition).parseRule(rule));
                                }
                            } catch (Exception e) {
                                log.warn("parse rule failed in hot add rule! rule:{}-{}", rule.getMid(), rule.getRid(), e);
                            }
                        }
                    }
                    if (changed) {
                        ModelHolder.addIfAbsent(modelDefinition);
                    }
                    break;
                case update:
                    for (RuleDefinition rule : rules) {
                        // An update works as an upsert: an unknown id is added, and a known one is
                        // replaced in the map, the list and the executors.
                        ruleDefinitionMap.put(new ModelRuleId(rule.getMid(), rule.getRid()), rule);
                        ruleDefinitions.removeIf(e -> e.getMid().equals(rule.getMid()) && e.getRid().equals(rule.getRid()));
                        ruleDefinitions.add(rule);
                        // The old executor is dropped first, so a rule that the update deactivates
                        // stops matching at once.
                        this.executors.removeIf(e -> e.getModelId() == rule.getMid() && e.getRuleId() == rule.getRid());
                        try {
                            // if rule or model is not active, do not add it to executors
                            if (rule.getActive() != null && rule.getActive() && modelDefinition.getActive() != null && modelDefinition.getActive()) {
                                this.executors.add(new RuleParser(sourceDefinition).parseRule(rule));
                            }
                        } catch (Exception e) {
                            log.warn("parse rule failed in hot update rule! rule:{}-{}", rule.getMid(), rule.getRid(), e);
                        }

                    }

                    // Replacing the model in ModelHolder makes later alerts use the updated model
                    // definition.
                    ModelHolder.addModelDefinition(modelDefinition);
                    break;
                case delete:
                    for (RuleDefinition rule : rules) {
                        ruleDefinitionMap.remove(new ModelRuleId(rule.getMid(), rule.getRid()));
                        ruleDefinitions.removeIf(e -> e.getMid().equals(rule.getMid()) && e.getRid().equals(rule.getRid()));
                        this.executors.removeIf(e -> e.getModelId() == rule.getMid() && e.getRuleId() == rule.getRid());
                    }
                    // Removes the model by id from ModelHolder after its rules for this source are
                    // gone.
                    ModelHolder.removeModelDefinition(modelDefinition.getMid());
                    break;
                default:
                    log.warn("unknown broadcast event type: {}", value.getType());
            }
        } catch (Exception e) {
            // An exception stops the event part way through, and the rules handled before it stay
            // applied.
            log.warn("process broadcast event failed! event: {}", value, e);
        }
    }

    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        // Each snapshot replaces the state with this subtask's whole current list, including
        // inactive rules.
        this.ruleDefinitionListState.clear();
        for (RuleDefinition ruleDefinition : this.ruleDefinitions) {
            this.ruleDefinitionListState.add(ruleDefinition);
        }
        log.info("source {} snapshot rule definitions successfully! rule size: {}", sourceDefinition.getType(), ruleDefinitions.size());
    }

    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
        ListStateDescriptor<RuleDefinition> ruleDefinitionListStateDescriptor =
                new ListStateDescriptor<>("rule-definitions", RuleDefinition.class);
        // On restore, union list state hands every subtask all entries written by all subtasks,
        // rather than splitting them.
        this.ruleDefinitionListState = context.getOperatorStateStore().getUnionListState(ruleDefinitionListStateDescriptor);
        if (context.isRestored()) {
            // On restore, the constructor's list is replaced by the checkpointed rules, each taken
            // once although every subtask snapshotted it.
            this.ruleDefinitions.clear();
            for (RuleDefinition ruleDefinition : this.ruleDefinitionListState.get()) {
                // The first copy of each model and rule id wins. For example, rule 1-2 snapshotted
                // by four subtasks is added once. The duplicate check scans the list for each
                // entry.
                if (this.ruleDefinitions.stream().noneMatch(e -> e.getMid().equals(ruleDefinition.getMid()) && e.getRid().equals(ruleDefinition.getRid()))) {
                    this.ruleDefinitions.add(ruleDefinition);
                }
            }
        }
    }
}
