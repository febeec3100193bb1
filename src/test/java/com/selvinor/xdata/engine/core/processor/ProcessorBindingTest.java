/*
 * Binds source and model JSON through SourceProcessor and ModelProcessor and checks which
 * definition classes and values come out. Setup builds one injector, registers extension
 * functions, and keeps both processors for every test. Sources are typed by their category and
 * rules by whether they carry a trigger. Filters are typed by the form of their name: a plain
 * field, a built-in call, or an extension call. One test reads a Preprocessor directly with
 * Utils.jsonMapper to show that the type id field is also kept on the object.
 */
package com.selvinor.xdata.engine.core.processor;

import com.selvinor.xdata.engine.TestInjector;
import com.selvinor.xdata.engine.core.ExtensionFunctionManager;
import com.selvinor.xdata.engine.entity.config.EngineConfig;
import com.selvinor.xdata.engine.entity.definitions.filter.ExtensionFunctionFilterDefinition;
import com.selvinor.xdata.engine.entity.definitions.filter.FilterDefinition;
import com.selvinor.xdata.engine.entity.definitions.filter.NestedFunctionFilterDefinition;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.selvinor.xdata.engine.entity.definitions.preprocessor.Preprocessor;
import com.selvinor.xdata.engine.entity.definitions.rule.AggregateRuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.RuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.DerivedSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.FieldDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.MetaSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.util.Utils;
import com.google.inject.Injector;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Source and model JSON bound through the processors the loaders use, with extension functions
 * registered as Engine.init does.
 */
class ProcessorBindingTest {
    /**
     * Kept so that tests can read other bindings, such as EngineConfig, from the same injector.
     */
    private static Injector injector;
    private static SourceProcessor sourceProcessor;
    private static ModelProcessor modelProcessor;

    @BeforeAll
    static void setUp() throws Exception {
        injector = TestInjector.initialize();
        // Registration comes before any binding; the in_labels filter in the model test is
        // expected to bind as an extension filter.
        injector.getInstance(ExtensionFunctionManager.class).init();
        sourceProcessor = injector.getInstance(SourceProcessor.class);
        modelProcessor = injector.getInstance(ModelProcessor.class);
    }

    @Test
    void sourceCategoryPicksTheDefinitionClassAndFieldsKeepTheirReading() throws Exception {
        // A meta source with a renamed field, a derived field and one preprocessor; its fields are
        // user, city and event_time, in that order.
        SourceDefinition meta = sourceProcessor.process(Utils.jsonMapper.readTree("""
                {"name": "login", "category": "meta", "enable": true, "source": "kafka", "server": "127.0.0.1:9092",
                 "topic": "login", "lateness": 5, "event_time": "event_time", "derived_source": ["failed_login"],
                 "fields": [{"name": "user", "type": "string"},
                            {"name": "city", "type": "string", "original_name": "geo.city"},
                            {"name": "event_time", "type": "long", "derived": true}],
                 "preprocessors": [{"name": "secToMillis", "params": {"source_field": "user", "target_field": "event_time"}}]}
                """));
        SourceDefinition derived = sourceProcessor.process(Utils.jsonMapper.readTree("""
                {"name": "failed_login", "category": "derived", "enable": true,
                 "fields": [{"name": "user", "type": "string"}],
                 "filters": [{"fid": 1, "name": "user", "op": "equals", "value": "root"},
                             {"fid": 2, "name": "length(user)", "op": ">", "value": 3}],
                 "filter_patterns": [[1, 2]]}
                """));
        // Category other is neither meta nor derived.
        SourceDefinition other = sourceProcessor.process(Utils.jsonMapper.readTree(
                "{\"name\": \"x\", \"category\": \"other\", \"fields\": []}"));

        MetaSourceDefinition metaSource = assertInstanceOf(MetaSourceDefinition.class, meta);
        assertEquals(List.of("failed_login"), metaSource.getDerivedSource());
        assertEquals("kafka", meta.getType());
        assertEquals(5, meta.getLateness());
        // getFieldIndex gives the position in the fields list: city is second, so 1, and an
        // unknown name gives -1.
        assertEquals(1, meta.getFieldIndex("city"));
        assertEquals(-1, meta.getFieldIndex("absent"));
        FieldDefinition city = meta.getFields().get(1);
        // original_name geo.city marks the field as a JSON path and becomes its real name; user
        // has no original_name and is not a path.
        assertTrue(city.isJsonPath());
        assertEquals("geo.city", city.getRealName());
        assertFalse(meta.getFields().get(0).isJsonPath());
        // The derived flag is read from the field JSON, and preprocessor params stay readable by
        // key.
        assertTrue(meta.getFields().get(2).isDerived());
        assertEquals("secToMillis", meta.getPreprocessors().get(0).getName());
        assertEquals("event_time", meta.getPreprocessors().get(0).getString("target_field"));

        DerivedSourceDefinition derivedSource = assertInstanceOf(DerivedSourceDefinition.class, derived);
        // Patterns keep their nesting as a list of fid lists.
        assertEquals(List.of(List.of(1, 2)), derivedSource.getFilterPatterns());
        // assertSame on getClass demands the exact class: the bare name user gives
        // FilterDefinition itself, and length(user) gives the nested class.
        assertSame(FilterDefinition.class, derivedSource.getFilters().get(0).getClass());
        assertSame(NestedFunctionFilterDefinition.class, derivedSource.getFilters().get(1).getClass());

        // An unrecognised category binds to the base SourceDefinition class rather than failing.
        assertSame(SourceDefinition.class, other.getClass());
    }

    @Test
    void theTypeIdPropertyIsAlsoBoundToTheObjectItPicks() throws Exception {
        // the test config says {"runMode": "local"}
        assertEquals("local", injector.getInstance(EngineConfig.class).getRunMode());
        // name picks the Preprocessor subtype and, as asserted below, is also set on the object;
        // definition repeats the name with params, and source_definition is a full meta source.
        Preprocessor preprocessor = Utils.jsonMapper.readValue("""
                {"name": "secToMillis", "definition": {"name": "secToMillis", "params": {"source_field": "t", "target_field": "t"}},
                 "source_definition": {"name": "s", "category": "meta", "fields": [{"name": "t", "type": "long"}]}}
                """, Preprocessor.class);
        assertEquals("secToMillis", preprocessor.getName());
    }

    @Test
    void modelRulesTakeTheMidAndTheirTypeAndFiltersAreTypedDefaultNestedOrExtension() throws Exception {
        // Model 9 holds one hit rule with a plain, a nested and an extension filter, plus one
        // aggregate rule that carries a trigger.
        ModelDefinition model = modelProcessor.process(Utils.jsonMapper.readTree("""
                {"mid": 9, "name": "m", "enable": true, "rules": [
                  {"rid": 1, "name": "hit", "source": "login", "enable": true, "risk_level": "high",
                   "filters": [{"fid": 1, "name": "user", "op": "equals", "value": "root"},
                               {"fid": 2, "name": "length(user)", "op": ">", "value": 3},
                               {"fid": 3, "name": "in_labels(src_ip, ip, blacklist)", "op": "=", "value": true}],
                   "filter_patterns": [[1, 2, 3]]},
                  {"rid": 2, "name": "agg", "source": "login",
                   "filters": [{"fid": 1, "name": "result", "op": "equals", "value": "fail"}],
                   "filter_patterns": [[1]],
                   "trigger": {"type": "and", "key_by": ["user"], "window": {"type": "tumbling", "length": 60},
                               "aggs": [{"type": "count", "op": ">=", "value": 3}]}}]}
                """));

        RuleDefinition hit = model.getRules().get(0);
        assertSame(RuleDefinition.class, hit.getClass());
        // mid appears only on the model, yet each rule reports it.
        assertEquals(9, hit.getMid());
        assertEquals("hit", hit.getType());
        List<FilterDefinition> filters = hit.getFilters();
        assertSame(FilterDefinition.class, filters.get(0).getClass());
        // A filter on a bare field name has the type default.
        assertEquals("default", filters.get(0).getType());

        NestedFunctionFilterDefinition nested = assertInstanceOf(NestedFunctionFilterDefinition.class, filters.get(1));
        assertEquals("nested", nested.getType());
        // The call in the filter name is split into a function name and its parameters:
        // length(user) gives length and [user].
        assertEquals("length", nested.getNestedFunction().getFunctionName());
        assertEquals(List.of("user"), nested.getNestedFunction().getParameters());

        ExtensionFunctionFilterDefinition extension = assertInstanceOf(ExtensionFunctionFilterDefinition.class, filters.get(2));
        assertEquals("extension", extension.getType());
        assertEquals("in_labels", extension.getNestedFunction().getFunctionName());
        // The spaces after the commas are not kept in the parameters.
        assertEquals(List.of("src_ip", "ip", "blacklist"), extension.getNestedFunction().getParameters());
        // the default params of in_labels come from the settings file shipped with the code
        assertEquals("xdata_label", extension.getDefaultParams().get("table"));

        // The trigger makes this rule an AggregateRuleDefinition of type agg.
        AggregateRuleDefinition agg = assertInstanceOf(AggregateRuleDefinition.class, model.getRules().get(1));
        assertEquals(9, agg.getMid());
        assertEquals("agg", agg.getType());
        // no "enable" key: an aggregate rule is active unless disabled
        assertTrue(agg.getActive());
        assertEquals("and", agg.getRuleTriggerDefinition().getType());
        assertEquals(List.of("user"), agg.getRuleTriggerDefinition().getKeyBy());
        assertEquals(60, agg.getRuleTriggerDefinition().getWindow().getLength());
        assertEquals("count", agg.getRuleTriggerDefinition().getAggs().get(0).getType());
        // Filters on an aggregate rule bind the same way as those on a hit rule.
        assertSame(FilterDefinition.class, agg.getFilters().get(0).getClass());
    }
}
