/*
 * Base class for model loaders: it keeps the injected ModelProcessor and offers loadOneModel,
 * which parses one input stream into a ModelDefinition, while subclasses supply loadModels.
 */
package com.selvinor.xdata.engine.core.model;

import com.selvinor.xdata.engine.core.processor.ModelProcessor;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractModelLoader implements ModelLoader {
    private ModelProcessor modelProcessor;

    public AbstractModelLoader(ModelProcessor modelProcessor) {
        this.modelProcessor = modelProcessor;
    }

    public ModelDefinition loadOneModel(InputStream resource) throws IOException {
        return modelProcessor.process(resource);
    }
}
