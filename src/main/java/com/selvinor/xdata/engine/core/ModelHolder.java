package com.selvinor.xdata.engine.core;

import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The models of this process by mid, shared by the filter and aggregate functions, which build
 * alerts from them.
 */
public class ModelHolder {
    private static final Map<Integer, ModelDefinition> MODEL_DEFINITION_MAP = new ConcurrentHashMap<>();

    public static void addModelDefinition(ModelDefinition modelDefinition) {
        MODEL_DEFINITION_MAP.put(modelDefinition.getMid(), modelDefinition);
    }

    public static void addIfAbsent(ModelDefinition modelDefinition) {
        MODEL_DEFINITION_MAP.putIfAbsent(modelDefinition.getMid(), modelDefinition);
    }

    public static ModelDefinition getModelDefinition(Integer mid) {
        return MODEL_DEFINITION_MAP.get(mid);
    }

    public static void removeModelDefinition(Integer mid) {
        MODEL_DEFINITION_MAP.remove(mid);
    }
}
