/*
 * Normalizes an array of filter objects in place, so that a later bind to definition classes sees
 * extra fields. Each filter gets a "type": "default" for a plain name, or "nested" or "extension"
 * for a name shaped like a call. For a call, the filter also gets its function name and parameter
 * list. Extension calls also get the defaults registered with ExtensionFunctionManager. Both
 * ModelProcessor and SourceProcessor call process before binding their trees.
 */
package com.selvinor.xdata.engine.core.processor;

import com.selvinor.xdata.engine.core.ExtensionFunctionManager;
import com.selvinor.xdata.engine.entity.definitions.filter.NestedFunction;
import com.selvinor.xdata.engine.util.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

@Singleton
public class FilterProcessor implements Serializable {
    private final ExtensionFunctionManager extensionFunctionManager;

    @Inject
    public FilterProcessor(ExtensionFunctionManager extensionFunctionManager) {
        this.extensionFunctionManager = extensionFunctionManager;
    }

    /**
     * Returns nothing and edits the given tree directly. Null or JSON null is a no-op. Each
     * element is cast to ObjectNode and read for "name", so every element must be an object
     * carrying that field.
     */
    public void process(JsonNode filtersNode) {
        if (filtersNode == null || filtersNode.isNull()) {
            return;
        }

        Iterator<JsonNode> filters = filtersNode.elements();
        while (filters.hasNext()) {
            ObjectNode filter = (ObjectNode) filters.next();
            // Trimming lets a name such as " lower(city) " still pass the endsWith(")") test
            // below.
            String filterName = filter.get("name").asText().trim();

            // a name written as func(arg, ...) is treated as a function call
            if (filterName.contains("(") && filterName.endsWith(")")) {
                // For "lower(city)", the branch stores function "lower" and builds params from the
                // parsed parameters; "status" has no parenthesis and goes to the default branch.
                NestedFunction nestedFunction = NestedFunction.parse(filterName);
                filter.put("function", nestedFunction.getFunctionName());
                ArrayNode params = new ArrayNode(JsonNodeFactory.instance);
                // Parameters keep their order. A nested function is turned into a JSON object by
                // the shared mapper, so its structure survives; any other parameter is stored as
                // its toString text.
                nestedFunction.getParameters().forEach(param -> {
                    if (param instanceof NestedFunction) {
                        params.add(Utils.jsonMapper.convertValue(param, ObjectNode.class));
                    } else {
                        params.add(param.toString());
                    }
                });
                filter.set("params", params);

                // Only names registered in the extension operator map become "extension"; any
                // other call-shaped name is tagged "nested".
                if (extensionFunctionManager.getExtensionOperatorMap().containsKey(nestedFunction.getFunctionName())) {
                    filter.set("type", new TextNode("extension"));
                    Map<String, Object> extensionFunction = extensionFunctionManager.getExtensionFunction(nestedFunction.getFunctionName());
                    @SuppressWarnings("unchecked")
                    Map<String, Object> defaultParams = (Map<String, Object>) extensionFunction.get("params");
                    // An extension filter always ends up with "default_params": an empty object
                    // when the registered function has no "params" entry, so readers never meet a
                    // missing field.
                    if (defaultParams != null) {
                        filter.set("default_params", Utils.jsonMapper.convertValue(defaultParams, ObjectNode.class));
                    } else {
                        filter.set("default_params", new ObjectNode(JsonNodeFactory.instance));
                    }
                } else {
                    filter.set("type", new TextNode("nested"));
                }
            } else {
                // Plain names get only the type; no "function" or "params" fields are added.
                filter.set("type", new TextNode("default"));
            }
        }
    }
}
