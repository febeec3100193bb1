/*
 * Contract for source loaders. loadSources returns definitions keyed by a string, and
 * loadOneSource parses one stream. The static factory picks an implementation from a type string
 * and obtains it from the application's Guice injector.
 */
package com.selvinor.xdata.engine.core.source;

import com.selvinor.xdata.engine.Initialization;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;

import java.io.InputStream;
import java.util.Map;

public interface SourceLoader {
    Map<String, SourceDefinition> loadSources();

    SourceDefinition loadOneSource(InputStream resource);

    /**
     * Accepted types are "jar", "file", "sql" and "string"; any other value throws
     * IllegalArgumentException. A null type fails in the String switch with NullPointerException.
     */
    static SourceLoader getInstance(String type) {
        switch (type) {
            case "jar":
                return Initialization.getInjector().getInstance(JarSourceLoader.class);
            case "file":
                return Initialization.getInjector().getInstance(FileSourceLoader.class);
            case "sql":
                return Initialization.getInjector().getInstance(SQLSourceLoader.class);
            case "string":
                return Initialization.getInjector().getInstance(StringSourceLoader.class);
            default:
                throw new IllegalArgumentException("Unsupported source type: " + type);
        }
    }
}
