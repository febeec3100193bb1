package com.selvinor.xdata.engine.entity.definitions.source;

import com.selvinor.xdata.engine.Initialization;
import com.selvinor.xdata.engine.core.processor.SourceProcessor;
import com.selvinor.xdata.engine.util.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.IOException;

/**
 * One row of the source table; its "definition" column holds the JSON of a source file.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SourceDO {
    @JsonProperty("definition")
    private String definition;

    /**
     * Bound through the SourceProcessor, as a source file is.
     */
    public SourceDefinition getSourceDefinition() {
        try {
            return Initialization.getInjector().getInstance(SourceProcessor.class)
                    .process(Utils.jsonMapper.readTree(definition));
        } catch (IOException e) {
            throw new RuntimeException("illegal source definition: " + definition, e);
        }
    }
}
