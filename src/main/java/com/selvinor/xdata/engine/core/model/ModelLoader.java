/*
 * Contract for loaders that return model definitions keyed by mid, plus a factory that picks an
 * implementation by type name.
 */
package com.selvinor.xdata.engine.core.model;

import com.selvinor.xdata.engine.Initialization;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;

import java.util.Map;

public interface ModelLoader {

    Map<Integer, ModelDefinition> loadModels();

    /**
     * Instances come from the global Guice injector, so each loader's constructor dependencies are
     * injected. An unknown type throws RuntimeException, and a null type throws
     * NullPointerException from the string switch.
     */
    static ModelLoader getInstance(String type) {
        switch (type) {
            case "sql":
                return Initialization.getInjector().getInstance(SqlModelLoader.class);
            case "file":
                return Initialization.getInjector().getInstance(FileModelLoader.class);
            case "jar":
                return Initialization.getInjector().getInstance(JarModelLoader.class);
            case "empty":
                return Initialization.getInjector().getInstance(EmptyModelLoader.class);
            default:
                throw new RuntimeException("unsupported model loader type: " + type);
        }
    }
}
