/*
 * Model loader that loads nothing: loadModels returns a new, empty, mutable map on each call, so
 * callers get no models but can still add to the result.
 */
package com.selvinor.xdata.engine.core.model;

import com.selvinor.xdata.engine.core.processor.ModelProcessor;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

public class EmptyModelLoader extends AbstractModelLoader {

    @Inject
    public EmptyModelLoader(ModelProcessor modelProcessor) {
        super(modelProcessor);
    }

    @Override
    public Map<Integer, ModelDefinition> loadModels() {
        return new HashMap<>();
    }
}
