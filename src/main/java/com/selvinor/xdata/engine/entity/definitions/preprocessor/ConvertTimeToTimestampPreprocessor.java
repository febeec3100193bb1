/*
 * Parses a time string from one record field and writes the value from TimeUtil.getTimeStamp into
 * another field. Field indexes are resolved once in the constructor. The formatter and offset are
 * built lazily on the first process call from source_pattern, the optional source_locale and
 * source_offset. Empty input or a parse failure stores Long.MIN_VALUE instead.
 */
package com.selvinor.xdata.engine.entity.definitions.preprocessor;

import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.util.TimeUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConvertTimeToTimestampPreprocessor extends AbstractPreprocessor {
    private final static Logger log = LoggerFactory.getLogger(ConvertTimeToTimestampPreprocessor.class);

    private final int sourceTimeField;
    private final int targetTimeField;
    private int sourceOffset;
    /**
     * This is volatile so that a formatter set by one thread is seen by others. Because
     * sourceOffset is written before it, a reader that sees a non-null formatter also sees the
     * offset.
     */
    private volatile DateTimeFormatter formatter;

    @JsonCreator
    public ConvertTimeToTimestampPreprocessor(@JsonProperty("name") String name,
                                              @JsonProperty("definition") PreprocessorDefinition definition,
                                              @JsonProperty("source_definition") SourceDefinition sourceDefinition) {
        super(name, definition, sourceDefinition);

        sourceTimeField = sourceDefinition.getFieldIndex(definition.getString("source_field"));
        targetTimeField = sourceDefinition.getFieldIndex(definition.getString("target_field"));
    }

    @Override
    public void process(Record record, Map<String, Object> rawLog) {
        if (formatter == null) {
            String sourceLocale = (String) getDefinition().getOptional("source_locale");
            String sourcePattern = getDefinition().getString("source_pattern");
            Integer sourceOffset = getDefinition().getInteger("source_offset");
            this.sourceOffset = sourceOffset == null ? 0 : sourceOffset;
            if (Strings.isNullOrEmpty(sourceLocale)) {
                formatter = TimeUtil.getFormatter(sourcePattern);
            } else {
                formatter = TimeUtil.getFormatter(sourcePattern, sourceLocale);
            }
        }

        String timeStr = record.getString(sourceTimeField);
        if (Strings.isNullOrEmpty(timeStr)) {
            // Long.MIN_VALUE marks a missing time, so the target field is set on every path,
            // including the failure path below.
            record.setValue(targetTimeField, Long.MIN_VALUE);
        } else {
            try {
                record.setValue(targetTimeField, TimeUtil.getTimeStamp(timeStr, formatter, this.sourceOffset));
            } catch (Exception e) {
                // The exception is logged together with the pattern, and the record still gets the
                // sentinel, so one bad value does not stop processing.
                log.warn("Convert time to timestamp failed, timeStr: {}, formatter: {}", timeStr, getDefinition().getString("source_pattern"), e);
                record.setValue(targetTimeField, Long.MIN_VALUE);
            }
        }
    }
}
