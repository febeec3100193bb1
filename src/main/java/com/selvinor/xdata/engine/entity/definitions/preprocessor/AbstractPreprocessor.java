/*
 * Base for preprocessors that keeps the preprocessor's name, its definition and the source
 * definition. Subclasses pass all three through this constructor and read them through the Lombok
 * getters.
 */
package com.selvinor.xdata.engine.entity.definitions.preprocessor;

import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import lombok.Data;

@Data
public abstract class AbstractPreprocessor implements Preprocessor {
    private String name;
    private PreprocessorDefinition definition;
    private SourceDefinition sourceDefinition;

    public AbstractPreprocessor(String name, PreprocessorDefinition definition, SourceDefinition sourceDefinition) {
        this.name = name;
        this.definition = definition;
        this.sourceDefinition = sourceDefinition;
    }
}
