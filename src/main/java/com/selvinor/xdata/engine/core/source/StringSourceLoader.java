/*
 * Loads source definitions supplied inline as JSON strings in the config param "sources". Each
 * string is wrapped in a byte stream and parsed through loadOneSource, so it gets the same filter
 * normalization as file or jar sources. Definitions are keyed by their own name.
 */
package com.selvinor.xdata.engine.core.source;

import com.selvinor.xdata.engine.core.processor.SourceProcessor;
import com.selvinor.xdata.engine.entity.config.SourceConfig;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringSourceLoader extends AbstractSourceLoader {

    @Inject
    public StringSourceLoader(SourceConfig sourceConfig, SourceProcessor sourceProcessor) {
        super(sourceConfig, sourceProcessor);
    }

    @Override
    public Map<String, SourceDefinition> loadSources() {
        Map<String, SourceDefinition> map = new HashMap<>();
        // The param must hold a list of strings; each element is one complete source definition
        // document.
        List<String> sources = (List<String>) getSourceConfig().getParams().get("sources");
        for (String source : sources) {
            // getBytes uses the platform default charset, which the parser must then read back.
            final SourceDefinition sourceDefinition = loadOneSource(new ByteArrayInputStream(source.getBytes()));
            // A later string with the same definition name replaces the earlier entry.
            map.put(sourceDefinition.getName(), sourceDefinition);
        }
        return map;
    }
}
