/*
 * Turns each message, one JSON object, into a Record laid out by a source definition. Each
 * declared field gets a FieldExtractor, built on the first message. The extractor reads a
 * top-level key, or a JSON path under a key, converts the value to the field's type and writes it
 * into the slot the source definition gives that field. Preprocessors then run in order on the
 * filled record with the raw map beside it. A preprocessor's failure is logged and skipped, while
 * any other failure drops the message by returning null.
 */
package com.selvinor.xdata.engine.flink.formats;

import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.engine.core.PreProcessorManager;
import com.selvinor.xdata.engine.entity.definitions.preprocessor.Preprocessor;
import com.selvinor.xdata.engine.entity.definitions.source.FieldDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.util.CommonUtil;
import com.selvinor.xdata.util.JsonPathUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.flink.api.common.serialization.AbstractDeserializationSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordJsonDeserializationSchema extends AbstractDeserializationSchema<Record> {

    private static final Logger log = LoggerFactory.getLogger(RecordJsonDeserializationSchema.class);

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {};

    private final ObjectMapper objectMapper;

    private SourceDefinition sourceDefinition;
    private final List<FieldDefinition> fields;
    private final List<Preprocessor> preprocessors;
    /**
     * Empty until the first deserialize call fills it; after that, each message reuses the same
     * extractors.
     */
    private List<FieldExtractor> extractors;

    public RecordJsonDeserializationSchema(SourceDefinition sourceDefinition, PreProcessorManager preProcessorManager) {
        this.objectMapper = new ObjectMapper();
        this.fields = sourceDefinition.getFields();
        this.preprocessors = preProcessorManager.getPreprocessors(sourceDefinition);
        this.sourceDefinition = sourceDefinition;
        this.extractors = Lists.newArrayListWithExpectedSize(sourceDefinition.getFields().size());
    }

    @Nullable
    @Override
    public Record deserialize(byte[] message) {
        try {
            // The list stays empty only before the first message, or for a source with no fields,
            // where the loop has nothing to add.
            if (extractors.isEmpty()) {
                for (FieldDefinition field : fields) {
                    extractors.add(new FieldExtractor(field, sourceDefinition));
                }
            }
            // A message holding just the JSON literal null gives a null map; an array or a scalar
            // throws instead and is caught below.
            Map<String, Object> dataMap = objectMapper.readValue(message, MAP_TYPE);
            if (dataMap == null) {
                return null;
            }

            // Sized by field count, so each extractor's index must fall below fields.size(). Slots
            // of derived fields are never written by their extractor, so they are still null when
            // preprocessors run.
            Object[] data = new Object[fields.size()];
            for (FieldExtractor extractor : extractors) {
                extractor.convert(data, dataMap);
            }

            Record record = new Record(data);
            // Preprocessors run in list order, each catching its own failure, so a later one still
            // runs on a record that an earlier one may have only partly changed.
            for (Preprocessor preprocessor : preprocessors) {
                try {
                    preprocessor.process(record, dataMap);
                } catch (Exception ex) {
                    log.warn("error occur when process record by preprocessor: {}. record: {}", preprocessor.getName(), dataMap, ex);
                }
            }

            return record;
        } catch (Throwable e) {
            log.error("Deserialize json record failed: ", e);
            return null;
        }
    }

    /**
     * Copies one field from the parsed message map into its slot of the record's value array.
     */
    public static class FieldExtractor implements Serializable {
        /**
         * With SUPPRESS_EXCEPTIONS, a path that does not resolve reads as null (or an empty list
         * for an indefinite path) instead of throwing.
         */
        private static final Configuration PATH_CONFIGURATION = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);
        private boolean isJsonPath;
        private JsonPath jsonPath;
        private final String path;
        private final boolean derived;
        private final VariableType type;
        private int index;

        public FieldExtractor(FieldDefinition fieldDefinition, SourceDefinition sourceDefinition) {
            this.derived = fieldDefinition.isDerived();
            this.type = VariableType.convertToVariableType(fieldDefinition.getType());
            if (fieldDefinition.isJsonPath()) {
                this.isJsonPath = true;
                String realName = fieldDefinition.getRealName();
                // A JSON-path field's real name must contain a dot. It is split at the first one,
                // so "user.address.city" gives the key "user" and the compiled path
                // "$.address.city".
                int rootFieldIndex = realName.indexOf('.');
                this.path = realName.substring(0, rootFieldIndex);
                this.jsonPath = JsonPathUtil.compile('$' + realName.substring(rootFieldIndex));
            } else {
                this.path = fieldDefinition.getOriginalName();
            }
            // A name the source does not know gives -1, and the assert checks for that only when
            // assertions are enabled.
            this.index = sourceDefinition.getFieldIndex(fieldDefinition.getName());
            assert index != -1;
        }

        public void convert(Object[] data, Map<String, Object> raw) {
            // Derived fields have no key in the message, so their slot is left as it is.
            if (derived) {
                return;
            }

            // The executors cast to the field's declared type, e.g. a JSON 10 of a long field
            // must be a Long, not the Integer Jackson reads.
            if (isJsonPath) {
                // A missing key, or a missing path inside it, leaves the slot null.
                Object root = raw.get(path);
                // The path runs against the value under the key, so for "user.address.city" it
                // reads $.address.city inside the object at "user".
                data[index] = root == null ? null : CommonUtil.convertValue(type, jsonPath.read(root, PATH_CONFIGURATION));
            } else {
                data[index] = CommonUtil.convertValue(type, raw.get(path));
            }
        }
    }
}
