/*
 * Holds the model definitions by mid, filled in init by the ModelLoader that the model config's
 * type selects. getModelDefinitionMap returns the live map, which is empty until init runs.
 */
package com.selvinor.xdata.engine.core;

import com.selvinor.xdata.engine.core.model.ModelLoader;
import com.selvinor.xdata.engine.entity.config.ModelConfig;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

/**
 * Loads the model definitions with the loader the model config names.
 */
@Singleton
public class ModelManager {
    private final ModelConfig modelConfig;
    private final Map<Integer, ModelDefinition> modelDefinitionMap = Maps.newHashMap();

    @Inject
    public ModelManager(ModelConfig modelConfig) {
        this.modelConfig = modelConfig;
    }

    public void init() {
        // putAll keeps what the map already holds, so a second init adds or replaces entries by
        // mid but never removes any.
        modelDefinitionMap.putAll(ModelLoader.getInstance(modelConfig.getType()).loadModels());
    }

    public Map<Integer, ModelDefinition> getModelDefinitionMap() {
        return modelDefinitionMap;
    }
}
