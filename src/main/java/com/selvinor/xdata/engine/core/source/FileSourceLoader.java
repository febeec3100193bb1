/*
 * Loads every .json file under the configured directory tree. Each file is parsed through
 * loadOneSource and SourceProcessor. Definitions are keyed by file name up to the first dot, not
 * by the definition's own name.
 */
package com.selvinor.xdata.engine.core.source;

import com.selvinor.xdata.engine.core.processor.SourceProcessor;
import com.selvinor.xdata.engine.entity.config.SourceConfig;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSourceLoader extends AbstractSourceLoader {
    private static final Logger log = LoggerFactory.getLogger(FileSourceLoader.class);

    @Inject
    public FileSourceLoader(SourceConfig sourceConfig, SourceProcessor sourceProcessor) {
        super(sourceConfig, sourceProcessor);
    }

    @Override
    public Map<String, SourceDefinition> loadSources() {
        Map<String, SourceDefinition> sourceDefinitionMap = Maps.newHashMap();
        String dir = getSourceConfig().getPath();
        final PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:**/*.json");
        try (Stream<Path> sourceStream = Files.walk(Paths.get(dir))) {
            sourceStream.forEach(path -> {
                path = path.toAbsolutePath().normalize();
                if (pathMatcher.matches(path)) {
                    String fileName = path.getFileName().toString();
                    try {
                        // "orders.v2.json" is keyed as "orders". Two files with the same leading
                        // name in different subdirectories collide, and whichever the walk reaches
                        // last replaces the other.
                        sourceDefinitionMap.put(Splitter.on(".").splitToList(fileName).get(0), loadOneSource(Files.newInputStream(path)));
                    } catch (IOException e) {
                        // The lambda cannot throw IOException, so it is wrapped with the file
                        // name. The first bad file aborts the whole load.
                        throw new RuntimeException("load source from " + fileName + " failed", e);
                    }
                }
            });
        } catch (IOException e) {
            // Failures from the walk itself, such as a missing directory, surface here.
            throw new RuntimeException(e);
        }
        log.info("load {} sources successfully!", sourceDefinitionMap.size());

        return sourceDefinitionMap;
    }


}
