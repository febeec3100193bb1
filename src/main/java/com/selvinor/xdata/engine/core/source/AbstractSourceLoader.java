/*
 * Shared base for source loaders. It holds the injected SourceConfig and SourceProcessor and
 * implements loadOneSource by handing the stream to the processor. Subclasses supply loadSources
 * and read their settings through getSourceConfig.
 */
package com.selvinor.xdata.engine.core.source;

import com.selvinor.xdata.engine.core.processor.SourceProcessor;
import com.selvinor.xdata.engine.entity.config.SourceConfig;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractSourceLoader implements SourceLoader {
    private final SourceProcessor sourceProcessor;
    private final SourceConfig sourceConfig;

    @Inject
    public AbstractSourceLoader(SourceConfig sourceConfig, SourceProcessor sourceProcessor) {
        this.sourceConfig = sourceConfig;
        this.sourceProcessor = sourceProcessor;
    }

    @Override
    public SourceDefinition loadOneSource(InputStream resource) {
        // SourceLoader.loadOneSource declares no checked exceptions, so read or parse failures are
        // rethrown as RuntimeException.
        try {
            return sourceProcessor.process(resource);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public SourceProcessor getSourceProcessor() {
        return sourceProcessor;
    }

    public SourceConfig getSourceConfig() {
        return sourceConfig;
    }
}
