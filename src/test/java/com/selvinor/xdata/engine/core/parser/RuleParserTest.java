/*
 * Compiles hit rules with RuleParser and derived-source conditions with SourceConditionParser
 * against one meta source, then evaluates the resulting executors on hand-built records. Setup
 * registers extension functions and binds login once. hitRule wraps the filters and patterns in
 * model 4, rule 6, and matches runs an executor on a new context. A pattern is a list of fid
 * lists: the groups are joined by or, and the fids inside a group by and.
 */
package com.selvinor.xdata.engine.core.parser;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.TestInjector;
import com.selvinor.xdata.engine.core.ExtensionFunctionManager;
import com.selvinor.xdata.engine.core.processor.ModelProcessor;
import com.selvinor.xdata.engine.core.processor.SourceProcessor;
import com.selvinor.xdata.engine.entity.definitions.rule.RuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.DerivedSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.MetaSourceDefinition;
import com.selvinor.xdata.engine.entity.executor.FilterExecutor;
import com.selvinor.xdata.engine.entity.executor.SourceExecutor;
import com.selvinor.xdata.engine.util.Utils;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.google.inject.Injector;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hit rules (RuleParser) and derived-source conditions (SourceConditionParser) compiled from
 * definitions bound as the loaders bind them.
 */
class RuleParserTest {
    /**
     * Fids 1 and 2 compare plain fields, while fid 3 applies length to user, so any group naming 3
     * tests the length of the user name.
     */
    private static final String FILTERS = """
            [{"fid": 1, "name": "action", "op": "equals", "value": "login"},
             {"fid": 2, "name": "result", "op": "equals", "value": "fail"},
             {"fid": 3, "name": "length(user)", "op": ">", "value": 5}]""";

    private static SourceProcessor sourceProcessor;
    private static ModelProcessor modelProcessor;
    /**
     * Fields are user, action and result at indexes 0 to 2, and matches builds its records in that
     * order; derived_source names failed, the derived source bound in the last test.
     */
    private static MetaSourceDefinition login;

    @BeforeAll
    static void setUp() throws Exception {
        Injector injector = TestInjector.initialize();
        injector.getInstance(ExtensionFunctionManager.class).init();
        sourceProcessor = injector.getInstance(SourceProcessor.class);
        modelProcessor = injector.getInstance(ModelProcessor.class);
        login = (MetaSourceDefinition) sourceProcessor.process(Utils.jsonMapper.readTree("""
                {"name": "login", "category": "meta", "source": "kafka", "derived_source": ["failed"],
                 "fields": [{"name": "user", "type": "string"}, {"name": "action", "type": "string"},
                            {"name": "result", "type": "string"}]}
                """));
    }

    private static RuleDefinition hitRule(String filters, String patterns) throws Exception {
        return modelProcessor.process(Utils.jsonMapper.readTree("""
                {"mid": 4, "name": "m", "enable": true, "rules": [{"rid": 6, "name": "r", "source": "login",
                 "enable": true, "filters": %s, "filter_patterns": %s}]}
                """.formatted(filters, patterns))).getRules().get(0);
    }

    /**
     * Each evaluation gets a new ExecutionContext, so no state carries from one call to the next.
     */
    private static boolean matches(ExpressionExecutor executor, String user, String action, String result) {
        return (Boolean) executor.execute(new Record(new Object[]{user, action, result}), new ExecutionContext());
    }

    @Test
    void filterPatternsAreAnOrOfAndGroupsAndNestedFiltersCompare() throws Exception {
        // [[1, 2], [3]] reads as (fid 1 and fid 2) or fid 3.
        FilterExecutor filterExecutor = new RuleParser(login).parseRule(hitRule(FILTERS, "[[1, 2], [3]]"));
        ExpressionExecutor executor = filterExecutor.getExpressionExecutor();

        assertEquals(4, filterExecutor.getModelId());
        assertEquals(6, filterExecutor.getRuleId());
        // A rule without a trigger compiles as a plain hit filter, not an aggregation.
        assertFalse(filterExecutor.isAggregation());
        assertTrue(matches(executor, "bob", "login", "fail"), "1 and 2");
        assertTrue(matches(executor, "administrator", "logout", "ok"), "3: length 13 > 5");
        // For bob, login, ok: fid 1 holds but fid 2 fails, and length 3 fails fid 3, so neither
        // group holds.
        assertFalse(matches(executor, "bob", "login", "ok"), "1 alone");
        assertFalse(matches(executor, "alice", "logout", "fail"), "2 alone, length 5 is not > 5");
    }

    @Test
    void nestedFilterCallsTakeCallsAsOperands() throws Exception {
        // a call as the right operand, written with and without a space after the comma
        for (String name : List.of(">(length(user),length(action))", ">(length(user), length(action))")) {
            // The whole comparison sits in the filter name and its boolean result is compared with
            // true; alice against in gives 5 > 2, which is true, and bob against login gives 3 >
            // 5, which is false.
            ExpressionExecutor executor = new RuleParser(login).parseRule(hitRule("""
                    [{"fid": 1, "name": "%s", "op": "=", "value": true}]""".formatted(name), "[[1]]")).getExpressionExecutor();
            assertTrue(matches(executor, "alice", "in", "ok"), name);
            assertFalse(matches(executor, "bob", "login", "ok"), name);
        }
        // isNull is registered for OBJECT only, and is the left operand here
        ExpressionExecutor named = new RuleParser(login).parseRule(hitRule("""
                [{"fid": 1, "name": "=(isNull(user),false)", "op": "=", "value": true}]""", "[[1]]")).getExpressionExecutor();
        // bob is not null, so isNull gives false and =(false,false) holds; a null user gives true,
        // which fails the comparison.
        assertTrue(matches(named, "bob", "login", "ok"));
        assertFalse(matches(named, null, "login", "ok"));
    }

    @Test
    void aPatternNamingAnAbsentFidFailsTheRule() throws Exception {
        // Binding the rule succeeds even though no filter has fid 4; the error only appears when
        // RuleParser compiles the pattern.
        RuleDefinition rule = hitRule(FILTERS, "[[1, 4]]");

        RuntimeException e = assertThrows(RuntimeException.class, () -> new RuleParser(login).parseRule(rule));
        assertEquals("The Filer definition is error, can not find fid of 4", e.getMessage());
    }

    @Test
    void derivedSourceConditionIsJudgedOnMetaRecords() throws Exception {
        // Pattern [[2, 3]] needs result fail and a user longer than 5 characters: administrator
        // with fail passes, ok fails fid 2, and bob fails fid 3.
        DerivedSourceDefinition failed = (DerivedSourceDefinition) sourceProcessor.process(Utils.jsonMapper.readTree("""
                {"name": "failed", "category": "derived", "fields": [{"name": "user", "type": "string"}],
                 "filters": %s, "filter_patterns": [[2, 3]]}
                """.formatted(FILTERS)));
        // A derived source whose filters and patterns are both empty.
        DerivedSourceDefinition all = (DerivedSourceDefinition) sourceProcessor.process(Utils.jsonMapper.readTree("""
                {"name": "all", "category": "derived", "fields": [], "filters": [], "filter_patterns": []}
                """));

        // The condition is judged on login records, three values in login's order, even though
        // failed declares only user.
        SourceExecutor sourceExecutor = new SourceConditionParser().parse(login, failed);
        assertEquals("failed", sourceExecutor.getSourceName());
        assertTrue(matches(sourceExecutor.getExpressionExecutor(), "administrator", "login", "fail"));
        assertFalse(matches(sourceExecutor.getExpressionExecutor(), "administrator", "login", "ok"));
        assertFalse(matches(sourceExecutor.getExpressionExecutor(), "bob", "login", "fail"));
        // without filters every meta record belongs to the derived source
        assertTrue(matches(new SourceConditionParser().parse(login, all).getExpressionExecutor(), "bob", "x", "y"));
    }
}
