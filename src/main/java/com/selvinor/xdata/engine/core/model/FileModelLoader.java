/*
 * Walks the configured model directory recursively and parses every file whose name matches
 * model_*.json through the inherited ModelProcessor. It returns the definitions keyed by their
 * mid. A read or parse failure in any file is rethrown unchecked and ends the whole load.
 */
package com.selvinor.xdata.engine.core.model;

import com.selvinor.xdata.engine.core.processor.ModelProcessor;
import com.selvinor.xdata.engine.entity.config.ModelConfig;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileModelLoader extends AbstractModelLoader {
    private static final Logger log = LoggerFactory.getLogger(FileModelLoader.class);

    private ModelConfig modelConfig;

    @Inject
    public FileModelLoader(ModelConfig modelConfig, ModelProcessor modelProcessor) {
        super(modelProcessor);
        this.modelConfig = modelConfig;
    }

    @Override
    public Map<Integer, ModelDefinition> loadModels() {
        String dir = modelConfig.getPath();
        // A null or empty path fails with IllegalStateException before any walking.
        Preconditions.checkState(!Strings.isNullOrEmpty(dir), "model file path is empty.");

        PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:**/model_*.json");

        Map<Integer, ModelDefinition> modelDefinitionMap = Maps.newHashMap();
        try (Stream<Path> modelPaths = Files.walk(Paths.get(dir))) {
            // load models
            modelPaths.forEach(path -> {
                path = path.toAbsolutePath().normalize();
                if (pathMatcher.matches(path)) {
                    String fileName = path.getFileName().toString();
                    try (InputStream modelStream = Files.newInputStream(path)) {
                        // load model
                        ModelDefinition modelDefinition = loadOneModel(modelStream);
                        // A later file with the same mid replaces an earlier one, and which file
                        // comes later depends on the walk order.
                        modelDefinitionMap.put(modelDefinition.getMid(), modelDefinition);
                        log.info("load model {}-{} successfully!", modelDefinition.getMid(), modelDefinition.getName());
                    } catch (IOException ex) {
                        // forEach cannot throw a checked exception, so the error is wrapped. It
                        // propagates out of loadModels and stops the walk at the first failing
                        // file.
                        throw new RuntimeException("load source from " + fileName + " failed", ex);
                    }
                }
            });
            log.info("load {} sources successfully!", modelDefinitionMap.size());
        } catch (IOException e) {
            // Errors from opening the directory walk are also rethrown unchecked, so callers only
            // see RuntimeException.
            throw new RuntimeException(e);
        }

        return modelDefinitionMap;
    }
}
