/*
 * Checks that the source section of the config picks a loader, and that SourceManager.init fills
 * both its definition map and its source map. Each test builds its own injector with the empty
 * model loader, so only sources are loaded. In these tests the source map holds only meta sources,
 * and a derived source is reached through the meta source that lists it.
 */
package com.selvinor.xdata.engine.core.source;

import com.selvinor.xdata.engine.TestInjector;
import com.selvinor.xdata.engine.core.SourceManager;
import com.selvinor.xdata.engine.entity.definitions.source.DerivedSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.MetaSourceDefinition;
import com.selvinor.xdata.engine.util.Utils;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Source loaders chosen by the config that Initialization reads, run through SourceManager.
 */
class SourceLoaderTest {

    /**
     * Returns the manager before init; each test calls init itself.
     */
    private static SourceManager sourceManager(String sourceSection) throws Exception {
        return TestInjector.initialize(sourceSection, "{\"type\": \"empty\"}").getInstance(SourceManager.class);
    }

    @Test
    void jarLoaderReadsSourceJsonResourcesFromTheClasspath() throws Exception {
        SourceManager manager = sourceManager("{\"type\": \"jar\"}");
        manager.init();

        // The jar loader is expected to find exactly one source, xyz, and to bind it as a meta
        // source.
        assertEquals(List.of("xyz"), List.copyOf(manager.getSourceDefinitionMap().keySet()));
        assertInstanceOf(MetaSourceDefinition.class, manager.getSourceDefinitionMap().get("xyz"));
        assertEquals(List.of("xyz"), List.copyOf(manager.getSourceMap().keySet()));
    }

    @Test
    void stringLoaderReadsTheJsonStringsOfItsParams() throws Exception {
        String meta = """
                {"name": "login", "category": "meta", "enable": true, "source": "kafka", "server": "127.0.0.1:9092",
                 "topic": "login", "derived_source": ["failed"], "fields": [{"name": "user", "type": "string"}]}""";
        String derived = """
                {"name": "failed", "category": "derived", "enable": true, "fields": [{"name": "user", "type": "string"}],
                 "filters": [{"fid": 1, "name": "user", "op": "equals", "value": "root"}], "filter_patterns": [[1]]}""";
        // Each list item is a whole source definition written as a JSON string.
        SourceManager manager = sourceManager(Utils.jsonMapper.writeValueAsString(
                Map.of("type", "string", "params", Map.of("sources", List.of(meta, derived)))));
        manager.init();

        assertEquals(2, manager.getSourceDefinitionMap().size());
        DerivedSourceDefinition failed = assertInstanceOf(DerivedSourceDefinition.class,
                manager.getSourceDefinitionMap().get("failed"));
        assertEquals("default", failed.getFilters().get(0).getType());
        // only the meta source reads Kafka; the derived one is cut from its stream
        assertEquals(List.of("login"), List.copyOf(manager.getSourceMap().keySet()));
        // failed is returned for login because login names it in derived_source and failed is
        // enabled.
        assertEquals(List.of(failed), manager.getEnabledDerivedSource("login"));
    }

    @Test
    void unknownSourceTypeFails() throws Exception {
        // An unknown type gets past injection and only fails inside init.
        SourceManager manager = sourceManager("{\"type\": \"ftp\"}");

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, manager::init);
        assertEquals("Unsupported source type: ftp", e.getMessage());
    }
}
