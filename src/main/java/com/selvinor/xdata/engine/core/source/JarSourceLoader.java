/*
 * Loads source definitions packaged as classpath resources. It asks the Reflection helper for
 * every resource name ending in ".json" and keeps those whose name starts with "source". Each is
 * opened through the class loader and parsed via loadOneSource. Unlike FileSourceLoader, the map
 * key is the definition's own name, not the resource name.
 */
package com.selvinor.xdata.engine.core.source;

import com.selvinor.xdata.engine.core.processor.SourceProcessor;
import com.selvinor.xdata.engine.entity.config.SourceConfig;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.util.Reflection;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarSourceLoader extends AbstractSourceLoader {
    private static final Logger log = LoggerFactory.getLogger(JarSourceLoader.class);

    @Inject
    public JarSourceLoader(SourceConfig sourceConfig, SourceProcessor sourceProcessor) {
        super(sourceConfig, sourceProcessor);
    }

    @Override
    public Map<String, SourceDefinition> loadSources() {
        Map<String, SourceDefinition> sourceDefinitionMap = Maps.newHashMap();
        final Set<String> allJsons = Reflection.getResourceReflections().getResources(Pattern.compile(".*\\.json"));
        // The test is a plain string prefix on the resource name, so both "source/a.json" and
        // "sourceA.json" qualify.
        final List<String> sourceList = allJsons.stream().filter(e -> e.startsWith("source")).collect(Collectors.toList());
        for (String source : sourceList) {
            InputStream resource = getClass().getClassLoader().getResourceAsStream(source);
            SourceDefinition sourceDefinition;
            // Any failure from one resource, wrapped or not, stops the load with a single message.
            try {
                sourceDefinition = loadOneSource(resource);
            } catch (Exception e) {
                throw new RuntimeException("load source failed.", e);
            }
            // Definitions sharing a name overwrite each other; the one processed later in the list
            // wins.
            sourceDefinitionMap.put(sourceDefinition.getName(), sourceDefinition);
        }
        log.info("load {} sources successfully!", sourceDefinitionMap.size());
        return sourceDefinitionMap;
    }


}
