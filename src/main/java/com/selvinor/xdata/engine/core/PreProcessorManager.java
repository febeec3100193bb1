/*
 * Turns a source's preprocessor definitions into Preprocessor objects, in list order. Each
 * definition's name is matched against the names on Preprocessor's JsonSubTypes annotation, and
 * the matching class is built reflectively through a constructor that takes the name, the
 * definition and the source.
 */
package com.selvinor.xdata.engine.core;

import com.selvinor.xdata.engine.entity.definitions.preprocessor.Preprocessor;
import com.selvinor.xdata.engine.entity.definitions.preprocessor.PreprocessorDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.google.common.collect.Lists;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.util.List;

/**
 * Builds a source's preprocessors; the name picks the class as Preprocessor's JsonSubTypes say.
 */
@Singleton
public class PreProcessorManager implements Serializable {

    public List<Preprocessor> getPreprocessors(SourceDefinition sourceDefinition) {
        List<Preprocessor> preprocessors = Lists.newArrayList();
        // A source with no preprocessors list gets an empty list, not null.
        if (sourceDefinition.getPreprocessors() == null) {
            return preprocessors;
        }
        for (PreprocessorDefinition definition : sourceDefinition.getPreprocessors()) {
            preprocessors.add(buildPreprocessor(definition, sourceDefinition));
        }
        return preprocessors;
    }

    private Preprocessor buildPreprocessor(PreprocessorDefinition definition, SourceDefinition sourceDefinition) {
        for (JsonSubTypes.Type type : Preprocessor.class.getAnnotation(JsonSubTypes.class).value()) {
            if (type.name().equals(definition.getName())) {
                try {
                    // Every listed subtype needs a public (String, PreprocessorDefinition,
                    // SourceDefinition) constructor, since getConstructor finds only public ones;
                    // a missing or throwing constructor surfaces as a RuntimeException naming the
                    // preprocessor and the source.
                    return (Preprocessor) type.value()
                            .getConstructor(String.class, PreprocessorDefinition.class, SourceDefinition.class)
                            .newInstance(definition.getName(), definition, sourceDefinition);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("build preprocessor " + definition.getName() + " of source "
                            + sourceDefinition.getName() + " failed", e);
                }
            }
        }
        // Reached when no subtype name matches, including when the definition's name is null.
        throw new IllegalArgumentException("unsupported preprocessor: " + definition.getName());
    }
}
