package com.selvinor.xdata.engine;

import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Makes the program's injector through Initialization from a config written with the given
 * source and model sections (JSON objects); the Kafka sections name the local broker.
 */
public final class TestInjector {
    private TestInjector() {
    }

    public static Injector initialize(String sourceSection, String modelSection) throws IOException {
        Path config = Files.createTempFile("xdata-config", ".json");
        config.toFile().deleteOnExit();
        Files.writeString(config, """
                {"engine": {"runMode": "local"},
                 "source": %s,
                 "model": %s,
                 "hot_swapping": {"bootstrap_servers": "127.0.0.1:9092", "topic": "unit-models", "group_id": "unit"},
                 "sink": {"bootstrap_servers": "127.0.0.1:9092", "topic": "unit-alerts"}}
                """.formatted(sourceSection, modelSection));
        return Initialization.initialize(config.toString());
    }

    /**
     * No sources, no models: for tests that only need the processors and managers.
     */
    public static Injector initialize() throws IOException {
        return initialize("{\"type\": \"string\", \"params\": {\"sources\": []}}", "{\"type\": \"empty\"}");
    }
}
