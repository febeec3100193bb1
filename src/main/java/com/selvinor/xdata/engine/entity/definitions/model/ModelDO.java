package com.selvinor.xdata.engine.entity.definitions.model;

import com.selvinor.xdata.engine.Initialization;
import com.selvinor.xdata.engine.core.processor.ModelProcessor;
import com.selvinor.xdata.engine.util.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.IOException;

/**
 * One row of the model table; its "definition" column holds the JSON of a model file.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelDO {
    @JsonProperty("definition")
    private String definition;

    /**
     * Bound through the ModelProcessor, as a model file is.
     */
    public ModelDefinition getModelDefinition() {
        try {
            return Initialization.getInjector().getInstance(ModelProcessor.class)
                    .process(Utils.jsonMapper.readTree(definition));
        } catch (IOException e) {
            throw new RuntimeException("illegal model definition: " + definition, e);
        }
    }
}
