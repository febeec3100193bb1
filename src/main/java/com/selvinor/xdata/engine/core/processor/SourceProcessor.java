/*
 * Turns a source definition into a SourceDefinition. It parses the JSON, lets FilterProcessor
 * rewrite the top-level "filters" array in place, then binds the tree. The stream overload parses
 * and delegates to the tree overload.
 */
package com.selvinor.xdata.engine.core.processor;

import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.util.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;

public class SourceProcessor {
    private FilterProcessor filterProcessor;

    @Inject
    public SourceProcessor(FilterProcessor filterProcessor) {
        this.filterProcessor = filterProcessor;
    }

    public SourceDefinition process(InputStream sourceDefinitionStream) throws IOException {
        JsonNode sourceNode = Utils.jsonMapper.readTree(sourceDefinitionStream);
        return process(sourceNode);
    }

    public SourceDefinition process(JsonNode sourceNode) throws JsonProcessingException {
        JsonNode filtersNode = sourceNode.get("filters");
        // FilterProcessor also ignores null, so this early return only skips the call; both paths
        // bind the same way.
        if (filtersNode == null || filtersNode.isNull()) {
            return Utils.jsonMapper.treeToValue(sourceNode, SourceDefinition.class);
        }
        filterProcessor.process(filtersNode);
        return Utils.jsonMapper.treeToValue(sourceNode, SourceDefinition.class);
    }

}
