/*
 * Packs values from the raw log map into a single record field. The constructor checks that range
 * is all or part, reads the field names and resolves the target field index. process then stores
 * either the whole raw map or a new map of the listed keys.
 */
package com.selvinor.xdata.engine.entity.definitions.preprocessor;

import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackingFieldsToMapPreprocessor extends AbstractPreprocessor {
    private static final Logger log = LoggerFactory.getLogger(PackingFieldsToMapPreprocessor.class);

    public static final String ALL_RANGE = "all";
    public static final String PART_RANGE = "part";

    private final String range;
    private final List<String> fields;
    private final int targetFieldIndex;

    @JsonCreator
    public PackingFieldsToMapPreprocessor(@JsonProperty("name") String name,
                                          @JsonProperty("definition") PreprocessorDefinition definition,
                                          @JsonProperty("source_definition") SourceDefinition sourceDefinition) {
        super(name, definition, sourceDefinition);

        range = definition.getString("range");
        // Any other range value fails construction with an IllegalStateException from Guava.
        Preconditions.checkState(ALL_RANGE.equals(range) || PART_RANGE.equals(range), "range must be all or part");
        fields = definition.getList("fields", String.class);
        targetFieldIndex = sourceDefinition.getFieldIndex(definition.getString("target_field"));
    }

    @Override
    public void process(Record record, Map<String, Object> rawLog) {
        if (ALL_RANGE.equals(range)) {
            // This passes the rawLog map itself to setValue, not a copy, and the fields list is
            // not used in this mode.
            record.setValue(targetFieldIndex, rawLog);
        } else {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(fields.size());
            for (String field : fields) {
                // Missing keys still get an entry: fields [a, b] over {a=1, c=3} give {a=1,
                // b=null}.
                map.put(field, rawLog.get(field));
            }
            record.setValue(targetFieldIndex, map);
        }
    }
}
