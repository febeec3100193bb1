/*
 * Message pairing a model definition, under the JSON key model, with the kind of change under
 * type: add, update or delete.
 */
package com.selvinor.xdata.engine.entity.definitions.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModelBroadcastEvent {
    public enum EventType {
        add,
        update,
        delete;
    }

    @JsonProperty("type")
    private EventType type;
    @JsonProperty("model")
    private ModelDefinition modelDefinition;
}
