/*
 * Contract for a step that processes a record using its raw log map. Jackson picks the
 * implementation from the name property, which is one of convertTimeToTimestamp,
 * packingFieldsToMap or secToMillis, and keeps name visible so constructors receive it.
 */
package com.selvinor.xdata.engine.entity.definitions.preprocessor;

import com.selvinor.xdata.definition.Record;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Map;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "name", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ConvertTimeToTimestampPreprocessor.class, name = "convertTimeToTimestamp"),
        @JsonSubTypes.Type(value = PackingFieldsToMapPreprocessor.class, name = "packingFieldsToMap"),
        @JsonSubTypes.Type(value = SecToMillisPreprocessor.class, name = "secToMillis")
})
public interface Preprocessor extends Serializable {
    String getName();

    void process(Record record, Map<String, Object> rawLog);
}
