/*
 * Turns a raw broadcast message into a ModelBroadcastEvent by parsing the JSON once into a tree.
 * Its "model" node goes through the ModelProcessor to build a ModelDefinition, and then the whole
 * tree is bound to the event class and given that definition. Any failure is logged and yields
 * null instead of an exception.
 */
package com.selvinor.xdata.engine.flink.formats;

import com.selvinor.xdata.engine.core.processor.ModelProcessor;
import com.selvinor.xdata.engine.entity.definitions.model.ModelBroadcastEvent;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.selvinor.xdata.engine.util.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.flink.api.common.serialization.AbstractDeserializationSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastEventDeserializationSchema extends AbstractDeserializationSchema<ModelBroadcastEvent> {

    private static final Logger log = LoggerFactory.getLogger(BroadcastEventDeserializationSchema.class);

    private final ObjectMapper objectMapper;
    private final ModelProcessor modelProcessor;

    public BroadcastEventDeserializationSchema(ModelProcessor modelProcessor) {
        this.objectMapper = Utils.buildJsonMapper();
        this.modelProcessor = modelProcessor;
    }

    @Nullable
    @Override
    public ModelBroadcastEvent deserialize(byte[] message) throws IOException {
        try {
            JsonNode jsonNode = objectMapper.readTree(message);
            // jsonNode.get returns null when there is no "model" field; what process does then
            // depends on ModelProcessor, and anything it throws lands in the catch below.
            ModelDefinition modelDefinition = modelProcessor.process(jsonNode.get("model"));
            ModelBroadcastEvent event = objectMapper.treeToValue(jsonNode, ModelBroadcastEvent.class);
            event.setModelDefinition(modelDefinition);
            return event;
        } catch (Exception ex) {
            // Any failure ends here, whether malformed JSON, a bad model node or a failed binding;
            // the warning keeps the cause, and null replaces the event.
            log.warn("Failed to deserialize broadcast event", ex);
            return null;
        }
    }
}
