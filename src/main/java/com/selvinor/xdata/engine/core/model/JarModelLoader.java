/*
 * Finds classpath resources whose names match model_.*\.json, reads each one through the class
 * loader and parses it into a ModelDefinition keyed by mid. Unlike the file loader, a resource
 * that fails with IOException is logged and skipped, so the remaining models still load.
 */
package com.selvinor.xdata.engine.core.model;

import com.selvinor.xdata.engine.core.processor.ModelProcessor;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.selvinor.xdata.util.Reflection;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarModelLoader extends AbstractModelLoader {
    private static final Logger log = LoggerFactory.getLogger(JarModelLoader.class);

    @Inject
    public JarModelLoader(ModelProcessor modelProcessor) {
        super(modelProcessor);
    }

    @Override
    public Map<Integer, ModelDefinition> loadModels() {
        Map<Integer, ModelDefinition> modelDefinitionMap = Maps.newHashMap();

        Set<String> modelJsons = Reflection.getResourceReflections().getResources(Pattern.compile("model_.*\\.json"));
        for (String model : modelJsons) {
            InputStream resource = this.getClass().getClassLoader().getResourceAsStream(model);
            ModelDefinition modelDefinition = null;
            // try (resource) closes the stream after parsing, whether or not parsing succeeds.
            try (resource) {
                modelDefinition = loadOneModel(resource);
            } catch (IOException e) {
                log.warn("load model in jar {} failed!", model);
                continue;
            }
            // This line is reached only after a successful parse, because failures continue the
            // loop. A duplicate mid replaces the earlier entry.
            modelDefinitionMap.put(modelDefinition.getMid(), modelDefinition);
            log.info("load model {}-{} successfully!", modelDefinition.getMid(), modelDefinition.getName());
        }
        log.info("load {} sources successfully!", modelDefinitionMap.size());

        return modelDefinitionMap;
    }
}
