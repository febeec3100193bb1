/*
 * Evaluates aggregate rules over event-time windows for each (mid, rid) key of a keyed broadcast
 * stream, and emits a RuleAlert when a window's aggregate condition holds. processElement first
 * runs init, which applies buffered ModelBroadcastEvents to the shared ruleDefinitions list and
 * picks the current key's rule. It then places the record in that rule's tumbling or sliding
 * windows, stores it in a per-window record list and registers an event-time timer at the window
 * end. onTimer runs the rule's aggregate executors over the stored records, tests the condition
 * and frees windows past their cleanup time. processBroadcastElement only buffers events, and the
 * rules and models survive restarts through snapshotState and initializeState, which Flink calls
 * before open.
 */
package com.selvinor.xdata.engine.flink;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.NullRecord;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.core.ExtensionFunctionManager;
import com.selvinor.xdata.engine.core.ModelHolder;
import com.selvinor.xdata.engine.core.RuleAlertBuilder;
import com.selvinor.xdata.engine.core.parser.AggregateRuleParser;
import com.selvinor.xdata.engine.entity.alert.RuleAlert;
import com.selvinor.xdata.engine.entity.definitions.FilteredKeyedRecord;
import com.selvinor.xdata.engine.entity.definitions.model.ModelBroadcastEvent;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.AggregateRuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.RuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.RuleWindowDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.entity.executor.AggregateFilterExecutor;
import com.selvinor.xdata.engine.flink.keys.AggregateKey;
import com.selvinor.xdata.engine.flink.window.WindowExecutionContext;
import com.selvinor.xdata.function.executor.aggregate.AggregateExpressionExecutor;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.flink.api.common.state.ListState;
import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.state.MapState;
import org.apache.flink.api.common.state.MapStateDescriptor;
import org.apache.flink.api.common.state.ValueState;
import org.apache.flink.api.common.state.ValueStateDescriptor;
import org.apache.flink.api.common.typeinfo.TypeHint;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.TimerService;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.co.KeyedBroadcastProcessFunction;
import org.apache.flink.streaming.api.windowing.assigners.SlidingEventTimeWindows;
import org.apache.flink.streaming.api.windowing.assigners.TumblingEventTimeWindows;
import org.apache.flink.streaming.api.windowing.assigners.WindowAssigner;
import org.apache.flink.streaming.api.windowing.time.Time;
import org.apache.flink.streaming.api.windowing.windows.TimeWindow;
import org.apache.flink.util.Collector;

/**
 * Keyed state holds the per-window contexts, timers and record-list slots of one key, while
 * ruleDefinitions, keyedRuleDefinition and the buffered broadcast events are shared by every key
 * handled by this subtask.
 */
@Slf4j
public class AggregateProcessFunction extends
        KeyedBroadcastProcessFunction<AggregateKey, FilteredKeyedRecord, ModelBroadcastEvent, RuleAlert>
        implements CheckpointedFunction {

    /**
     * holder
     */
    private ListState<AggregateProcessFunctionHolder> aggregateProcessFunctionHolderListState;


    /**
     * Active aggregate rules of this source, shared by all keys on the subtask; init adds and
     * removes entries as broadcast events are applied, and snapshotState persists the list.
     */
    private List<AggregateRuleDefinition> ruleDefinitions;
    /**
     * 解析器
     */
    private AggregateRuleParser aggregateRuleParser;
    /**
     * 事件时间
     */
    private final int eventTimeIndex;
    /**
     * 迟到时间
     */
    private final int lateness;

    /**
     * Rebuilt by init from the current key's rule before every element, because different keys may
     * use different window types and lengths.
     */
    private WindowAssigner<Object, TimeWindow> windowAssigner;
    /**
     * Transient, so it is null after deserialization; init uses that null to know the parser and
     * this context still have to be created.
     */
    protected transient WindowAssigner.WindowAssignerContext windowAssignerContext;

    /**
     * window 对应的parser
     */
    private MapState<TimeWindow, WindowExecutionContext> aggregateFilterExecutorMap;
    /**
     * 定时器时间 - 对应的窗口
     */
    private MapState<Long, LinkedHashSet<TimeWindow>> onTimerWindowState;


    /**
     * 空闲的recordList
     */
    private MapState<Integer, Boolean> idleRecordMapState;
    /**
     * 已经使用的recordList
     */
    private MapState<Integer, Boolean> busyRecordMapState;

    /**
     * Next fresh slot index for this key, used by applyRecordCollector only when no freed index is
     * available in idleRecordMapState.
     */
    private ValueState<Integer> recordListAccumulator;

    /**
     * 广播的配置模型行为
     */
    private ListState<ModelBroadcastEvent> modelBroadcastEventListState;

    /**
     * Models given to the constructor or restored from a snapshot, which open registers in
     * ModelHolder.
     */
    private Collection<ModelDefinition> modelDefinitions;
    /**
     * Rule of the key being processed; init and onTimer overwrite it before each use, since one
     * instance serves many keys.
     */
    private AggregateRuleDefinition keyedRuleDefinition;
    /**
     * Its name selects the rules and broadcast rules that belong to this operator.
     */
    private SourceDefinition sourceDefinition;
    /**
     * Passed to AggregateRuleParser and carried into snapshots so a restored instance can still
     * build parsers.
     */
    private ExtensionFunctionManager extensionFunctionManager;

    /**
     * Keeps only rules whose model and rule are both active, whose source matches this source, and
     * which are aggregate rules.
     */
    public AggregateProcessFunction(List<ModelDefinition> modelDefinitions,
                                    SourceDefinition sourceDefinition,
                                    ExtensionFunctionManager extensionFunctionManager) {
        this.modelDefinitions = modelDefinitions;
        this.extensionFunctionManager = extensionFunctionManager;
        // Objects.equals(getActive(), true) treats a null active flag as inactive for both models
        // and rules.
        this.ruleDefinitions = modelDefinitions.stream()
                .filter(e -> Objects.equals(e.getActive(), true))
                .flatMap(e -> e.getRules().stream())
                .filter(e -> e.getSource().equals(sourceDefinition.getName()))
                .filter(e -> Objects.equals(e.getActive(), true))
                .filter(e -> e instanceof AggregateRuleDefinition)
                .map(e -> (AggregateRuleDefinition) e)
                .collect(Collectors.toList());

        this.sourceDefinition = sourceDefinition;
        // Lateness is added straight to window end timestamps in cleanupTime, so it uses the same
        // unit as those timestamps.
        this.lateness = sourceDefinition.getLateness();
        // Field position from which processElement reads each record's event time with getLong.
        this.eventTimeIndex = sourceDefinition.getFieldIndex(sourceDefinition.getEventTimeField());
    }

    /**
     * Registers the models in ModelHolder, then obtains the keyed states; since initializeState
     * runs first, a restored holder's models are the ones registered here.
     */
    @Override
    public void open(Configuration parameters) {
        // 把规则加到local maps
        this.modelDefinitions.forEach(ModelHolder::addModelDefinition);
        // After registration the list is emptied; snapshots take the models of the rules from
        // ModelHolder instead.
        this.modelDefinitions = Collections.emptyList();
        // recover window state
        MapStateDescriptor<TimeWindow, WindowExecutionContext> aggregateFilterExecutorMapDescriptor =
                new MapStateDescriptor<>("aggregateFilterExecutorMap",
                        TimeWindow.class,
                        WindowExecutionContext.class);
        // Window to WindowExecutionContext, scoped to the current key like every state obtained
        // here.
        this.aggregateFilterExecutorMap = getRuntimeContext()
                .getMapState(aggregateFilterExecutorMapDescriptor);
        // Timer timestamp to the windows ending there; a LinkedHashSet keeps the order windows
        // were added and lets several windows share one timer.
        this.onTimerWindowState = getRuntimeContext()
                .getMapState(new MapStateDescriptor<>("onTimerWindowState",
                        TypeInformation.of(Long.class),
                        TypeInformation.of(new TypeHint<LinkedHashSet<TimeWindow>>() {

                        })));
        // init idle recordList
        this.idleRecordMapState = getRuntimeContext().getMapState(new MapStateDescriptor<>("idleRecordListState",
                TypeInformation.of(
                        new TypeHint<Integer>() {
                        }),
                TypeInformation.of(Boolean.class)));
        // The Boolean values in the idle and busy maps carry nothing; the maps work as sets of
        // slot indexes.
        this.busyRecordMapState = getRuntimeContext().getMapState(new MapStateDescriptor<>("busyRecordListState",
                TypeInformation.of(
                        new TypeHint<Integer>() {
                        }),
                TypeInformation.of(Boolean.class)));
        // Holds the next never-used slot index for the current key; null until the first
        // allocation.
        this.recordListAccumulator = getRuntimeContext()
                .getState(new ValueStateDescriptor<>("recordListAccumulator", Integer.class));
    }

    /**
     * Applies pending rule changes, then adds the record to each window of the key's rule that is
     * not yet past its cleanup time, creating the window context on first use and registering the
     * window's timer.
     */
    @Override
    public void processElement(FilteredKeyedRecord value,
                               ReadOnlyContext ctx,
                               Collector<RuleAlert> out) throws Exception {
        // False when no active aggregate rule matches the current key on this subtask, so the
        // record is dropped.
        if (!init(value, ctx)) {
            return;
        }
        // find the window buckets for this key
        final Collection<TimeWindow> timeWindows = windowAssigner.assignWindows(value,
                value.getLong(eventTimeIndex),
                windowAssignerContext);

        // With a sliding window of length 60 and slide 10, one record falls into 6 windows; a
        // tumbling window gives exactly one.
        for (TimeWindow window : timeWindows) {
            // Windows whose end plus lateness the watermark has already reached are skipped for
            // this record.
            if (isWindowLate(window, ctx.timerService())) {
                continue;
            }
            WindowExecutionContext windowExecutionContext = aggregateFilterExecutorMap.get(window);
            ListStateDescriptor<Record> recordListStateDescriptor;
            AggregateFilterExecutor aggregateFilterExecutor = null;
            // First record of this window for this key: parse the rule and take a slot for its
            // record list.
            if (windowExecutionContext == null) {
                try {
                    // The executor is built only while both the model in ModelHolder and the rule
                    // are marked active; otherwise it stays null.
                    ModelDefinition modelDefinition = ModelHolder.getModelDefinition(keyedRuleDefinition.getMid());
                    if (modelDefinition.getActive() != null
                            && modelDefinition.getActive()
                            && keyedRuleDefinition.getActive() != null
                            && keyedRuleDefinition.getActive()) {
                        aggregateFilterExecutor = aggregateRuleParser.parseRule(keyedRuleDefinition);
                    }
                } catch (Exception e) {
                    // Any exception from the model lookup or the parser is logged, and the element
                    // is abandoned, including its remaining windows.
                    log.warn("parse agg rule error!"
                                    + "rule {}-{}",
                            keyedRuleDefinition.getMid(),
                            keyedRuleDefinition.getRid(), e);
                    return;
                }
                // Each window gets its own ExecutionContext, so aggregates built in onTimer never
                // mix windows.
                ExecutionContext executionContext = new ExecutionContext();
                Integer recordListStateIndex = applyRecordCollector();
                WindowExecutionContext context = new WindowExecutionContext(aggregateFilterExecutor,
                        executionContext, recordListStateIndex);
                recordListStateDescriptor = context.getListStateDescriptor();
                // The context is stored even when no executor was parsed; later records of this
                // window then take the else branch and stop at the null check below.
                aggregateFilterExecutorMap.put(window, context);
            } else {
                aggregateFilterExecutor = windowExecutionContext.getAggregateFilterExecutor();
                recordListStateDescriptor = windowExecutionContext.getListStateDescriptor();
            }
            // Ends processing of the element, so later windows in timeWindows do not receive it
            // either.
            if (aggregateFilterExecutor == null) {
                return;
            }
            // The list state named by the window's descriptor is scoped to the current key, so
            // each key keeps its own records per window.
            getRuntimeContext().getListState(recordListStateDescriptor).add(value);
            // Fires at the last millisecond of the window, for example 59999 for the window [0,
            // 60000).
            long endTime = window.maxTimestamp();
            // Adds this window to the set already stored for the same end time, so all windows
            // ending together fire from one timer.
            LinkedHashSet<TimeWindow> onTimerWindows = onTimerWindowState.get(endTime);
            if (onTimerWindows == null) {
                onTimerWindows = Sets.newLinkedHashSet();
                onTimerWindows.add(window);
            } else {
                onTimerWindows.add(window);
            }
            onTimerWindowState.put(endTime, onTimerWindows);
            // Flink keeps one timer per key and timestamp, so registering the same end for every
            // record creates no duplicates.
            ctx.timerService().registerEventTimeTimer(endTime);
        }
    }

    /**
     * Walks the buffered broadcast events, applying those that concern the current key's mid and
     * rid and keeping the others, then looks up the rule for the key and prepares its window
     * assigner.
     */
    private boolean init(FilteredKeyedRecord value, ReadOnlyContext ctx) throws Exception {
        AggregateKey currentKey = ctx.getCurrentKey();
        // Events with rules for other keys wait for elements of those keys.
        List<ModelBroadcastEvent> pendingEvents = Lists.newArrayList();
        // The buffer is operator state, so it is shared by all keys of the subtask and rewritten
        // at the end of this loop.
        for (ModelBroadcastEvent broadcastEvent : modelBroadcastEventListState.get()) {
            // 必须要匹配key. 否则会导致状态不一致
            if (broadcastEvent.getModelDefinition().getMid().intValue() != currentKey.getMid()) {
                keepIfPending(broadcastEvent, pendingEvents);
                continue;
            }
            // The event's rule for this source with the same mid and rid as the current key, or
            // null when the model has none for this key.
            RuleDefinition newRuleDefinition = broadcastEvent.getModelDefinition().getRules()
                    .stream()
                    .filter(e -> e.getSource().equals(sourceDefinition.getName()))
                    .filter(e -> e.getMid() == currentKey.getMid() && e.getRid() == currentKey.getRid())
                    .findFirst().orElse(null);
            // An event that this key's rule already shows is not applied again.
            if (newRuleDefinition == null || (broadcastEvent.getType() != ModelBroadcastEvent.EventType.delete
                    && ruleDefinitions.contains(newRuleDefinition))) {
                keepIfPending(broadcastEvent, pendingEvents);
                continue;
            }
            // Existing rule with the same mid and rid, compared by equals and not by full rule
            // content.
            AggregateRuleDefinition aggregateRuleDefinition = ruleDefinitions.stream()
                    .filter(e -> e.getMid().equals(newRuleDefinition.getMid()) && e.getRid().equals(
                            newRuleDefinition.getRid()))
                    .findFirst()
                    .orElse(null);
            switch (broadcastEvent.getType()) {
                case add:
                    // An add for a rule that is already present changes nothing.
                    if (aggregateRuleDefinition != null) {
                        log.warn(
                                "rule already exists! do no action. original rule: {}. new rule: {}", aggregateRuleDefinition, newRuleDefinition);
                        break;
                    }
                    if (newRuleDefinition instanceof AggregateRuleDefinition) {
                        // Rules of other kinds are not stored, since this function only evaluates
                        // aggregate rules.
                        ruleDefinitions.add((AggregateRuleDefinition) newRuleDefinition);
                    }
                    break;
                case update:
                    // update = delete + insert
                    ruleDefinitions.removeIf(e -> e.getMid().equals(newRuleDefinition.getMid()) &&
                            e.getRid().equals(newRuleDefinition.getRid()));
                    if (newRuleDefinition instanceof AggregateRuleDefinition) {
                        ruleDefinitions.add((AggregateRuleDefinition) newRuleDefinition);
                    }
                    // Clears all windows of the current key only, since the window state is keyed;
                    // the next element starts fresh windows under the new rule.
                    clearWindow();
                    break;
                case delete:
                    if (aggregateRuleDefinition == null) {
                        break;
                    }
                    // 删除机制: 发现有变化就全量删除
                    ruleDefinitions.removeIf(e -> e.getMid().equals(newRuleDefinition.getMid()));
                    ModelHolder.removeModelDefinition(broadcastEvent.getModelDefinition().getMid());
                    clearWindow();
                    break;
                default:
                    log.warn("unknown broadcast event type: {}.", broadcastEvent.getType());
                    break;
            }
            // For example, an add for a model with rids 1 and 2 applied under key (m, 1) stays
            // buffered, because rid 2 is still absent, until an element of key (m, 2) arrives.
            keepIfPending(broadcastEvent, pendingEvents);
        }
        // The buffered broadcast events are operator state, kept until ruleDefinitions shows them.
        modelBroadcastEventListState.update(pendingEvents);
        // The rule and its window assigner are those of the current key's mid/rid. The parser and
        // the assigner context are made once; windowAssignerContext doubles as that flag.
        keyedRuleDefinition = getKeyedRuleDefinition(currentKey);
        if (keyedRuleDefinition == null) {
            return false;
        }
        // Recomputed on each element because it follows the current key's rule, which may differ
        // from the previous key's.
        this.windowAssigner = getWindowAssigner(keyedRuleDefinition);
        if (windowAssignerContext == null) {
            this.aggregateRuleParser = new AggregateRuleParser(sourceDefinition, extensionFunctionManager);
            this.windowAssignerContext = new WindowAssigner.WindowAssignerContext() {
                @Override
                public long getCurrentProcessingTime() {
                    return ctx.timerService().currentProcessingTime();
                }
            };
        }
        return true;
    }

    /**
     * An event is pending while one of its aggregate rules for this source is not yet added,
     * updated or deleted in ruleDefinitions.
     */
    private void keepIfPending(ModelBroadcastEvent event, List<ModelBroadcastEvent> pendingEvents) {
        // The event stays buffered while any aggregate rule of this source in its model has not
        // yet reached the state the event asks for.
        boolean pending = event.getModelDefinition().getRules().stream()
                .filter(e -> e instanceof AggregateRuleDefinition && e.getSource().equals(sourceDefinition.getName()))
                .anyMatch(e -> {
                    boolean present = ruleDefinitions.stream()
                            .anyMatch(r -> r.getMid().equals(e.getMid()) && r.getRid().equals(e.getRid()));
                    // An add waits while its mid and rid are absent, an update while the exact
                    // rule (by equals) is not yet in the list, and a delete or any other type
                    // while its mid and rid are still present.
                    switch (event.getType()) {
                        case add:
                            return !present;
                        case update:
                            return !ruleDefinitions.contains(e);
                        default:
                            return present;
                    }
                });
        if (pending) {
            pendingEvents.add(event);
        }
    }

    /**
     * Returns null when no rule on this subtask matches the key's mid and rid, for example after a
     * delete removed the model.
     */
    private AggregateRuleDefinition getKeyedRuleDefinition(AggregateKey key) {
        return ruleDefinitions.stream()
                .filter(ruleDefinition -> ruleDefinition.getMid() == key.getMid() && ruleDefinition.getRid() == key.getRid())
                .findFirst()
                .orElse(null);
    }

    /**
     * Empties the record list of every window of the current key and drops their contexts and
     * timer mappings; timers already registered still fire but find no windows.
     */
    private void clearWindow() throws Exception {
        for (WindowExecutionContext windowExecutionContext : aggregateFilterExecutorMap.values()) {
            ListStateDescriptor<Record> recordListStateDescriptor =
                    windowExecutionContext.getListStateDescriptor();
            getRuntimeContext().getListState(recordListStateDescriptor).clear();
        }
        aggregateFilterExecutorMap.clear();
        onTimerWindowState.clear();
    }

    /**
     * Runs on every parallel instance; each buffers the event in its own operator state for init
     * to apply when a matching key's element arrives.
     */
    @Override
    public void processBroadcastElement(ModelBroadcastEvent value,
                                        Context ctx,
                                        Collector<RuleAlert> out) throws Exception {
        if (value == null) {
            log.warn("broadcast element is null.");
            return;
        }
        // A model with null rules has none for this source, as in FilterProcessFunction.
        List<RuleDefinition> definitions = Optional.ofNullable(value.getModelDefinition().getRules()).orElse(Collections.emptyList())
                .stream()
                .filter(e -> e.getSource().equals(sourceDefinition.getName()))
                .collect(Collectors.toList());
        // Models with no rule for this source are not buffered.
        if (definitions.isEmpty()) {
            return;
        }
        modelBroadcastEventListState.add(value);
    }

    @Override
    public void onTimer(
            long timestamp,
            OnTimerContext ctx,
            Collector<RuleAlert> out) throws Exception {
        // fire the windows registered for this timer
        LinkedHashSet<TimeWindow> windows = onTimerWindowState.get(timestamp);
        // Happens when clearWindow removed the mapping after the timer was registered.
        if (windows == null) {
            return;
        }
        // Refreshes the shared field for this timer's key, since it holds whichever key was
        // processed last.
        keyedRuleDefinition = getKeyedRuleDefinition(ctx.getCurrentKey());
        for (TimeWindow window : windows) {
            WindowExecutionContext windowExecutionContext = aggregateFilterExecutorMap.get(window);
            ListState<Record> state = getRuntimeContext().getListState(
                    windowExecutionContext.getListStateDescriptor()
            );
            ExecutionContext executionContext = windowExecutionContext.getExecutionContext();
            AggregateFilterExecutor aggregateFilterExecutor = windowExecutionContext.getAggregateFilterExecutor();
            // A window without a parsed executor has its records cleared without evaluation.
            if (aggregateFilterExecutor != null) {
                Iterable<Record> records = state.get();
                // agg filter
                for (Record record : records) {
                    for (AggregateExpressionExecutor<?> aggregateExecutor : aggregateFilterExecutor.getAggregateExecutors()) {
                        aggregateExecutor.execute(record, executionContext);
                    }
                }
                // Evaluated once against NullRecord.INSTANCE rather than a real record, after the
                // aggregates have been built up in executionContext.
                Boolean aggregateCondition =
                        (Boolean) aggregateFilterExecutor.getExpressionExecutor()
                                .execute(NullRecord.INSTANCE, executionContext);
                if (aggregateCondition) {
                    // build ruleAlert
                    RuleAlert ruleAlert = new RuleAlertBuilder()
                            .withModelDefinition(ModelHolder.getModelDefinition(keyedRuleDefinition.getMid()))
                            .withSource(sourceDefinition)
                            .withHitRuleId(keyedRuleDefinition.getRid())
                            .withExecutionContext(executionContext)
                            .withRecords(records)
                            .build();
                    // No alert is emitted when the builder returns null.
                    if (ruleAlert != null) {
                        out.collect(ruleAlert);
                    }
                }
            }
            // The fired records are cleared; the slot stays with the context until its cleanup.
            state.clear();
        }
        // This timestamp's windows have fired, so its entry is dropped before cleanup.
        onTimerWindowState.remove(timestamp);
        List<TimeWindow> toRemoveWindows = Lists.newArrayList();
        // Scans every window of the key, not only the fired ones, so older windows whose lateness
        // has run out are freed too.
        for (TimeWindow key : aggregateFilterExecutorMap.keys()) {
            // With lateness 0, the window [0, 60000) has cleanup time 59999 and is freed by its
            // own timer; with lateness 5000 it stays until a timer of this key fires at 64999 or
            // later.
            if (cleanupTime(key) <= timestamp) {
                toRemoveWindows.add(key);
            }
        }
        for (TimeWindow window : toRemoveWindows) {
            // release the record list back to the idle pool
            freeRecordCollector(aggregateFilterExecutorMap.get(window));
            aggregateFilterExecutorMap.remove(window);
        }
    }

    /**
     * Example: window end 59999, lateness 2000, watermark 62000 gives 61999 <= 62000, so the
     * window counts as late.
     */
    private boolean isWindowLate(TimeWindow window, TimerService timerService) {
        return (cleanupTime(window) <= timerService.currentWatermark());
    }

    /**
     * If adding lateness overflows or moves the time below the window end, as a negative lateness
     * would, the window never expires and Long.MAX_VALUE is returned.
     */
    private long cleanupTime(TimeWindow window) {
        long cleanupTime = window.maxTimestamp() + lateness;
        return (cleanupTime >= window.maxTimestamp()) ? cleanupTime : Long.MAX_VALUE;
    }

    /**
     * Builds an event-time assigner from the rule's window definition, with length and slide in
     * seconds, and also stores it in the windowAssigner field.
     */
    private WindowAssigner<Object,TimeWindow> getWindowAssigner(AggregateRuleDefinition ruleDefinition) {
        RuleWindowDefinition windowDefinition = ruleDefinition.getRuleTriggerDefinition().getWindow();
        switch (windowDefinition.getType()) {
            case "tumbling":
                // Length 60 gives windows [0, 60000), [60000, 120000) and so on; a record at 65000
                // falls only into the second.
                windowAssigner = TumblingEventTimeWindows.of(Time.seconds(windowDefinition.getLength().intValue()));
                break;
            case "sliding":
                // Length 60 with slide 10 puts a record at 65000 into the six windows starting at
                // 10000 through 60000.
                windowAssigner = SlidingEventTimeWindows.of(Time.seconds(windowDefinition.getLength().intValue()),
                        Time.seconds(windowDefinition.getSlide().intValue()));
                break;
            default:
                // Thrown from init, so an unknown window type fails processElement instead of
                // skipping the record.
                throw new RuntimeException("unsupported window type: " + windowDefinition.getType());
        }
        return windowAssigner;
    }

    /**
     * Hands out a record-list slot for a new window of the current key: a freed index when one
     * exists, otherwise a fresh one from the accumulator.
     */
    private Integer applyRecordCollector() throws Exception {
        Integer res = null;
        if (idleRecordMapState.isEmpty()) {
            // First call: value is null, so 0 is returned and 1 stored; the next call returns 1
            // and stores 2.
            Integer value = recordListAccumulator.value();
            if (value == null) {
                value = 0;
                recordListAccumulator.update(value + 1);
            } else {
                recordListAccumulator.update(value + 1);
            }
            res = value;
            // update busyList
            busyRecordMapState.put(res, true);
        } else {
            // Any idle index will do, whichever the map iteration yields first; it moves from idle
            // to busy.
            Iterator<Integer> iterator = idleRecordMapState.keys().iterator();
            if (iterator.hasNext()) {
                res = iterator.next();
            }
            if (res == null) {
                throw new RuntimeException("cannot get idle record state");
            }
            // update busy flag
            busyRecordMapState.put(res, true);
            // update idle flag
            idleRecordMapState.remove(res);
        }
        return res;
    }

    /**
     * Empties the window's record list and moves its slot index from busy to idle, so
     * applyRecordCollector can reuse it.
     */
    private void freeRecordCollector(WindowExecutionContext context) throws Exception {
        // 删掉多余盒子内的record
        getRuntimeContext().getListState(context.getListStateDescriptor()).clear();
        busyRecordMapState.remove(context.getListStateIndex());
        idleRecordMapState.put(context.getListStateIndex(), true);
    }

    /**
     * Stores one holder for this subtask, replacing the previous one, with the current rules,
     * their models, the source and the extension function manager.
     */
    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        aggregateProcessFunctionHolderListState.clear();
        // distinct keeps a model only once when several rules share it, and rules whose model is
        // missing from ModelHolder add none.
        AggregateProcessFunctionHolder holder = AggregateProcessFunctionHolder.builder()
                .ruleDefinitions(ruleDefinitions)
                .modelDefinitions(ruleDefinitions.stream().map(e -> ModelHolder.getModelDefinition(e.getMid()))
                        .filter(Objects::nonNull).distinct().collect(Collectors.toList()))
                .sourceDefinition(sourceDefinition)
                .extensionFunctionManager(extensionFunctionManager)
                .build();
        aggregateProcessFunctionHolderListState.add(
                holder
        );
        log.info("snapshot source {} agg function state successfully! rule size: {}",
                sourceDefinition.getName(), ruleDefinitions.size());
    }

    /**
     * Obtains the operator states for the holder and the buffered broadcast events; on restore it
     * replaces the constructor's rules, models, source and extension function manager with the
     * first restored holder.
     */
    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
        this.aggregateProcessFunctionHolderListState = context.getOperatorStateStore().getListState(
                new ListStateDescriptor<>("holder",
                        AggregateProcessFunctionHolder.class)
        );
        // Uses the same descriptor name on every start, so buffered events that were not yet
        // applied come back after a restore.
        this.modelBroadcastEventListState = context.getOperatorStateStore().getListState(
                new ListStateDescriptor<ModelBroadcastEvent>("modelBroadcastEventListState",
                        ModelBroadcastEvent.class)
        );
        if (context.isRestored()) {
            // Each subtask snapshots one holder, but a restore with another parallelism hands a
            // subtask none or several: it then keeps its own definitions or takes the first.
            AggregateProcessFunctionHolder holder = Iterators.getNext(
                    aggregateProcessFunctionHolderListState.get().iterator(), null
            );
            // Without a holder the values set by the constructor stay in use.
            if (holder != null) {
                this.ruleDefinitions = holder.getRuleDefinitions();
                this.modelDefinitions = holder.getModelDefinitions();
                this.sourceDefinition = holder.getSourceDefinition();
                this.extensionFunctionManager = holder.getExtensionFunctionManager();
            }
        }
    }

    /**
     * Serializable carrier for the operator-state snapshot; Lombok generates its accessors and
     * builder.
     */
    @Data
    @Builder
    public static class AggregateProcessFunctionHolder implements Serializable {
        public List<ModelDefinition> modelDefinitions;
        public List<AggregateRuleDefinition> ruleDefinitions;
        public SourceDefinition sourceDefinition;
        public ExtensionFunctionManager extensionFunctionManager;
    }
}
