/*
 * Checks that the model section of the config picks a loader, and that ModelManager.init fills its
 * definition map from that loader. Each test writes its own config through TestInjector and takes
 * ModelManager or Engine from a fresh injector. It then calls init before reading any state, so no
 * state is shared between tests.
 */
package com.selvinor.xdata.engine.core.model;

import com.selvinor.xdata.engine.Engine;
import com.selvinor.xdata.engine.TestInjector;
import com.selvinor.xdata.engine.core.ModelManager;
import com.selvinor.xdata.engine.core.SinkManager;
import com.selvinor.xdata.engine.core.SourceManager;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.selvinor.xdata.engine.util.Utils;
import com.google.inject.Injector;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Model loaders chosen by the config that Initialization reads, run through ModelManager.
 */
class ModelLoaderTest {
    /**
     * A string source loader with an empty list, so only model loading is under test.
     */
    private static final String NO_SOURCES = "{\"type\": \"string\", \"params\": {\"sources\": []}}";

    @Test
    void jarLoaderReadsModelJsonFromTheClasspath() throws Exception {
        // The jar loader is expected to find exactly one model, mid 901, among the classpath
        // resources.
        ModelManager manager = TestInjector.initialize(NO_SOURCES, "{\"type\": \"jar\"}").getInstance(ModelManager.class);
        manager.init();

        assertEquals(Set.of(901), manager.getModelDefinitionMap().keySet());
        ModelDefinition model = manager.getModelDefinitionMap().get(901);
        assertEquals("classpath model", model.getName());
        assertEquals(901, model.getRules().get(0).getMid());
        assertEquals("hit", model.getRules().get(0).getType());
    }

    @Test
    void emptyLoaderGivesNoModelsAndTheEngineStillInitializes() throws Exception {
        String login = """
                {"name": "login", "category": "meta", "enable": true, "source": "kafka", "server": "127.0.0.1:9092",
                 "topic": "login", "fields": [{"name": "user", "type": "string"}]}""";
        // The sources param is a JSON array whose items are whole source definitions written as
        // strings, so the login JSON is embedded as text rather than as an object.
        Injector injector = TestInjector.initialize(Utils.jsonMapper.writeValueAsString(
                Map.of("type", "string", "params", Map.of("sources", List.of(login)))), "{\"type\": \"empty\"}");

        // Engine.init drives the managers itself; the checks below show that sources and the sink
        // come up even though the model map is empty.
        injector.getInstance(Engine.class).init();

        assertTrue(injector.getInstance(ModelManager.class).getModelDefinitionMap().isEmpty());
        assertEquals(Set.of("login"), injector.getInstance(SourceManager.class).getSourceMap().keySet());
        assertNotNull(injector.getInstance(SinkManager.class).getSink());
    }

    @Test
    void unknownModelTypeFails() throws Exception {
        // Building the injector with an unknown loader type succeeds; the failure only appears
        // once init runs.
        ModelManager manager = TestInjector.initialize(NO_SOURCES, "{\"type\": \"ftp\"}").getInstance(ModelManager.class);

        RuntimeException e = assertThrows(RuntimeException.class, manager::init);
        assertEquals("unsupported model loader type: ftp", e.getMessage());
    }
}
