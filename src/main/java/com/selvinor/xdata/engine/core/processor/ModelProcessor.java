/*
 * Turns model definition JSON into a ModelDefinition by first rewriting each rule in "rules". Each
 * rule gets the model's "mid" and a type: "agg" when it has a "trigger" key, otherwise "hit". Its
 * "filters" are then passed to FilterProcessor. The stream overload only parses and delegates to
 * the tree overload, where all the work happens.
 */
package com.selvinor.xdata.engine.core.processor;

import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.selvinor.xdata.engine.util.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;

public class ModelProcessor implements Serializable {
    private final FilterProcessor filterProcessor;

    @Inject
    public ModelProcessor(FilterProcessor filterProcessor) {
        this.filterProcessor = filterProcessor;
    }

    public ModelDefinition process(InputStream modelDefinitionStream) throws IOException {
        JsonNode modelNode = Utils.jsonMapper.readTree(modelDefinitionStream);
        return process(modelNode);
    }

    public ModelDefinition process(JsonNode modelNode) throws JsonProcessingException {
        JsonNode rules = modelNode.get("rules");
        // Without rules there is nothing to enrich, so the tree is bound unchanged.
        if (rules == null || rules.isNull()) {
            return Utils.jsonMapper.treeToValue(modelNode, ModelDefinition.class);
        }

        Iterator<JsonNode> elements = rules.elements();
        while (elements.hasNext()) {
            ObjectNode rule = (ObjectNode) elements.next();
            // Copying the model-level mid into every rule lets a rule identify its model after
            // binding.
            rule.set("mid", modelNode.get("mid"));

            // has() checks only that the key exists, so a "trigger" holding null still makes the
            // rule "agg".
            if (rule.has("trigger")) {
                rule.set("type", new TextNode("agg"));
            } else {
                rule.set("type", new TextNode("hit"));
            }

            JsonNode filtersNode = rule.get("filters");
            // Rules without "filters" are fine here, because FilterProcessor returns early on
            // null.
            filterProcessor.process(filtersNode);
        }

        // Binding happens after all rules are edited, so the added mid, type and filter fields
        // reach ModelDefinition.
        return Utils.jsonMapper.treeToValue(modelNode, ModelDefinition.class);
    }
}
