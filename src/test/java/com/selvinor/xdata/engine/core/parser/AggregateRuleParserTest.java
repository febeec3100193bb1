/*
 * Compiles aggregate rules with AggregateRuleParser against one meta source and replays windows
 * record by record. Setup registers extension functions and binds the login source once. Each test
 * builds a rule through ModelProcessor, parses it into an AggregateFilterExecutor, and feeds
 * records through one ExecutionContext. The aggregates accumulate across feeds until reset is
 * called, so the order of the feeds decides each result.
 */
package com.selvinor.xdata.engine.core.parser;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.NullRecord;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.TestInjector;
import com.selvinor.xdata.engine.core.ExtensionFunctionManager;
import com.selvinor.xdata.engine.core.processor.ModelProcessor;
import com.selvinor.xdata.engine.core.processor.SourceProcessor;
import com.selvinor.xdata.engine.entity.definitions.rule.AggregateRuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.entity.executor.AggregateFilterExecutor;
import com.selvinor.xdata.engine.util.Utils;
import com.selvinor.xdata.function.executor.aggregate.AggregateExpressionExecutor;
import com.google.inject.Injector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Aggregate rules compiled by AggregateRuleParser and judged as AggregateProcessFunction.onTimer
 * judges a window: every aggregate executor over each record, then the trigger on NullRecord.
 */
class AggregateRuleParserTest {
    private static ModelProcessor modelProcessor;
    private static ExtensionFunctionManager extensionFunctionManager;
    private static SourceDefinition login;

    @BeforeAll
    static void setUp() throws Exception {
        Injector injector = TestInjector.initialize();
        extensionFunctionManager = injector.getInstance(ExtensionFunctionManager.class);
        // Extension functions are registered before any rule is parsed; the parser is handed this
        // manager in every test, and the unknown-extension case expects a lookup in it to fail.
        extensionFunctionManager.init();
        modelProcessor = injector.getInstance(ModelProcessor.class);
        login = injector.getInstance(SourceProcessor.class).process(Utils.jsonMapper.readTree("""
                {"name": "login", "category": "meta", "source": "kafka",
                 "fields": [{"name": "user", "type": "string"}, {"name": "bytes", "type": "long"}]}
                """));
    }

    /**
     * Wraps one aggregate rule, mid 9 and rid 2, in a model and binds it through ModelProcessor.
     * The trigger keys by user over a 60-unit tumbling window, and the trigger type and aggs are
     * spliced in as raw JSON. The cast holds because a rule with a trigger binds as
     * AggregateRuleDefinition.
     */
    private static AggregateRuleDefinition aggRule(String type, String aggs) throws Exception {
        return (AggregateRuleDefinition) modelProcessor.process(Utils.jsonMapper.readTree("""
                {"mid": 9, "name": "m", "enable": true, "rules": [{"rid": 2, "name": "r", "source": "login",
                 "filters": [], "filter_patterns": [],
                 "trigger": {"type": "%s", "key_by": ["user"], "window": {"type": "tumbling", "length": 60},
                             "aggs": %s}}]}
                """.formatted(type, aggs))).getRules().get(0);
    }

    /**
     * Feeds one more record of the window and tells whether the trigger holds.
     */
    private static boolean feed(AggregateFilterExecutor executor, ExecutionContext context, String user, long bytes) {
        // Values follow login's field order: user at index 0, bytes at index 1.
        Record record = new Record(new Object[]{user, bytes});
        // Every aggregate executor takes the record first; only then is the trigger evaluated.
        for (AggregateExpressionExecutor<?> aggregateExecutor : executor.getAggregateExecutors()) {
            aggregateExecutor.execute(record, context);
        }
        // The trigger is evaluated on NullRecord, so its answer comes from the accumulated
        // aggregates and not from the fields of the last record.
        return (Boolean) executor.getExpressionExecutor().execute(NullRecord.INSTANCE, context);
    }

    @Test
    void andTriggerHoldsOnlyWhenEveryAggregateIsPastItsThreshold() throws Exception {
        // Both aggregates are joined by and: root, root, root, then bob is the shortest feed order
        // that passes.
        AggregateFilterExecutor executor = new AggregateRuleParser(login, extensionFunctionManager).parseRule(aggRule("and", """
                [{"type": "count", "op": ">=", "value": 3}, {"type": "unique", "field": "user", "op": ">=", "value": 2}]"""));
        ExecutionContext context = new ExecutionContext();

        // The ids come from mid 9 and rid 2 in aggRule.
        assertEquals(9, executor.getModelId());
        assertEquals(2, executor.getRuleId());
        assertFalse(feed(executor, context, "root", 1));
        assertFalse(feed(executor, context, "root", 1));
        assertFalse(feed(executor, context, "root", 1), "count 3 but one user");
        assertTrue(feed(executor, context, "bob", 1), "count 4, two users");

        // The same context is reused after reset, so the false result shows that reset itself
        // clears the accumulated count and users.
        executor.reset();
        assertFalse(feed(executor, context, "root", 1), "reset starts the window over");
    }

    @Test
    void orTriggerHoldsWhenAnyAggregateIsPastItsThreshold() throws Exception {
        AggregateFilterExecutor executor = new AggregateRuleParser(login, extensionFunctionManager).parseRule(aggRule("or", """
                [{"type": "count", "op": ">=", "value": 3}, {"type": "sum", "field": "bytes", "op": ">", "value": 100}]"""));
        ExecutionContext context = new ExecutionContext();

        // Across the three feeds the sum runs 60, 100, 100 and the count runs 1, 2, 3; only the
        // count side ever passes, and only on the third feed.
        assertFalse(feed(executor, context, "root", 60));
        assertFalse(feed(executor, context, "root", 40), "sum 100 is not > 100, count 2");
        assertTrue(feed(executor, context, "root", 0), "count 3");

        // A fresh executor and a fresh context start the window at zero, so a single record is
        // enough to show the or trigger firing on the sum side alone.
        AggregateFilterExecutor bySum = new AggregateRuleParser(login, extensionFunctionManager).parseRule(aggRule("or", """
                [{"type": "count", "op": ">=", "value": 3}, {"type": "sum", "field": "bytes", "op": ">", "value": 100}]"""));
        assertTrue(feed(bySum, new ExecutionContext(), "root", 101), "sum 101, count 1");
    }

    @Test
    void unknownTriggerTypeExtensionOrFieldFailsWithTheRuleNamed() throws Exception {
        // One parser serves all three failures; each message identifies the rule by mid and rid,
        // here 9 and 2.
        AggregateRuleParser parser = new AggregateRuleParser(login, extensionFunctionManager);

        RuntimeException trigger = assertThrows(RuntimeException.class,
                () -> parser.parseRule(aggRule("xor", "[{\"type\": \"count\", \"op\": \">=\", \"value\": 3}]")));
        assertEquals("Not supported trigger type 'xor' in rule :9-2. The trigger type must be in values of ['and', 'or'].",
                trigger.getMessage());

        RuntimeException extension = assertThrows(RuntimeException.class,
                () -> parser.parseRule(aggRule("and", "[{\"type\": \"no_such_fn(user)\", \"op\": \"=\", \"value\": true}]")));
        assertEquals("Not found extension function 'no_such_fn' in rule :9-2", extension.getMessage());

        // A field that is missing from the source surfaces as a NullPointerException whose message
        // names the field, the rule and the source.
        NullPointerException field = assertThrows(NullPointerException.class,
                () -> parser.parseRule(aggRule("and", "[{\"type\": \"unique\", \"field\": \"absent\", \"op\": \">\", \"value\": 1}]")));
        assertEquals("field absent define in rule9-2 not found in source login", field.getMessage());
    }
}
