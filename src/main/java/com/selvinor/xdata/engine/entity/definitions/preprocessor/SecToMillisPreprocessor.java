/*
 * Converts a seconds value in each record into milliseconds and writes it to a target field, which
 * may differ from the source field. The field names come from the definition's source_field and
 * target_field parameters. They are resolved to indexes once in the constructor, so process only
 * reads and writes by index.
 */
package com.selvinor.xdata.engine.entity.definitions.preprocessor;

import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.util.CommonUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class SecToMillisPreprocessor extends AbstractPreprocessor {

    private final int sourceFieldIndex;
    private final int targetFieldIndex;

    @JsonCreator
    public SecToMillisPreprocessor(@JsonProperty("name") String name,
            @JsonProperty("definition") PreprocessorDefinition definition,
            @JsonProperty("source_definition") SourceDefinition sourceDefinition) {
        super(name, definition, sourceDefinition);

        sourceFieldIndex = sourceDefinition.getFieldIndex(definition.getString("source_field"));
        targetFieldIndex = sourceDefinition.getFieldIndex(definition.getString("target_field"));
    }

    @Override
    public void process(Record record, Map<String, Object> rawLog) {
        // Multiplies by 1000 as a long, so 90 seconds becomes 90000.
        record.setValue(targetFieldIndex, CommonUtil.parseLong(record.getValue(sourceFieldIndex)) * 1000L);
    }
}
