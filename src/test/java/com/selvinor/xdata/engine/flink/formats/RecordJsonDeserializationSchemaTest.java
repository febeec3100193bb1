/*
 * Builds one Kafka source definition through SourceProcessor and wraps it in a
 * RecordJsonDeserializationSchema. The tests then feed UTF-8 JSON messages to deserialize and read
 * the resulting Records by field index. setUp fills the shared source and schema once, and it must
 * run before any test because value() and read() depend on both. The tests cover the field layout
 * with a nested original_name path, the time, seconds-to-millis and map-packing preprocessors,
 * month names read in a source's locale, and what bad or partial input leaves behind.
 */
package com.selvinor.xdata.engine.flink.formats;

import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.TestInjector;
import com.selvinor.xdata.engine.core.PreProcessorManager;
import com.selvinor.xdata.engine.core.processor.SourceProcessor;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.util.Utils;
import com.google.inject.Injector;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * JSON messages read into Records by the source's fields and preprocessors, as the Kafka source
 * of SourceManager reads them.
 */
class RecordJsonDeserializationSchemaTest {
    private static Injector injector;
    private static SourceDefinition source;
    private static RecordJsonDeserializationSchema schema;

    @BeforeAll
    static void setUp() throws Exception {
        injector = TestInjector.initialize();
        // city is read from the nested path geo.city. Derived fields take no value from the
        // message and are filled by the preprocessors that name them as target_field.
        source = injector.getInstance(SourceProcessor.class).process(Utils.jsonMapper.readTree("""
                {"name": "web", "category": "meta", "source": "kafka", "event_time": "event_time",
                 "fields": [{"name": "time", "type": "string"},
                            {"name": "user", "type": "string"},
                            {"name": "city", "type": "string", "original_name": "geo.city"},
                            {"name": "login_sec", "type": "long"},
                            {"name": "event_time", "type": "long", "derived": true},
                            {"name": "login_ms", "type": "long", "derived": true},
                            {"name": "who", "type": "map", "derived": true},
                            {"name": "raw", "type": "map", "derived": true}],
                 "preprocessors": [
                   {"name": "convertTimeToTimestamp", "params": {"source_field": "time", "target_field": "event_time",
                     "source_pattern": "yyyy-MM-dd HH:mm:ss", "source_offset": 0}},
                   {"name": "secToMillis", "params": {"source_field": "login_sec", "target_field": "login_ms"}},
                   {"name": "packingFieldsToMap", "params": {"range": "part", "fields": ["user", "role"], "target_field": "who"}},
                   {"name": "packingFieldsToMap", "params": {"range": "all", "fields": [], "target_field": "raw"}}]}
                """));
        schema = new RecordJsonDeserializationSchema(source, injector.getInstance(PreProcessorManager.class));
    }

    private static Object value(Record record, String field) {
        // Records are positional, so a field name is first turned into its slot through the
        // source's field index.
        return record.getValue(source.getFieldIndex(field));
    }

    private static Record read(String message) {
        return schema.deserialize(message.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void messageIsLaidOutByTheFieldsAndThePreprocessorsFillTheirTargets() {
        Record record = read("""
                {"time": "2024-01-02 03:04:05", "user": "root", "geo": {"city": "Lyon", "country": "FR"},
                 "login_sec": 1700000000, "event_time": 5, "extra": 1}""");

        // There are eight slots, one per declared field, even though the message has six top-level
        // keys and one of them, extra, is not declared.
        assertEquals(8, record.size());
        assertEquals("root", value(record, "user"));
        assertEquals("Lyon", value(record, "city"));
        // "2024-01-02 03:04:05" read with source_offset 0 gives 1704164645000 ms, which is
        // 1704153600 s for the day plus 10800 + 240 + 5. The message's own event_time of 5 is not
        // kept.
        assertEquals(1704164645000L, value(record, "event_time"));
        // 1700000000 seconds times 1000.
        assertEquals(1700000000000L, value(record, "login_ms"));
        // The part packing holds only the listed fields. role is absent from the message and still
        // appears, with a null value.
        Map<String, Object> who = new HashMap<>();
        who.put("user", "root");
        who.put("role", null);
        assertEquals(who, value(record, "who"));
        @SuppressWarnings("unchecked")
        Map<String, Object> raw = (Map<String, Object>) value(record, "raw");
        // The all packing holds the message's six top-level keys, undeclared ones such as extra
        // included.
        assertEquals(6, raw.size());
        assertEquals(1, raw.get("extra"));
    }

    @Test
    void oneTimePatternReadsMonthNamesInTheLocaleOfEachSource() throws Exception {
        // The pattern is the same for both sources; only source_locale changes, and the month name
        // must match that locale.
        for (String[] localeAndTime : new String[][]{{"en", "2 January 2024 03:04:05"}, {"fr", "2 janvier 2024 03:04:05"}}) {
            SourceDefinition named = injector.getInstance(SourceProcessor.class).process(Utils.jsonMapper.readTree("""
                    {"name": "named_%1$s", "category": "meta", "source": "kafka",
                     "fields": [{"name": "time", "type": "string"}, {"name": "event_time", "type": "long", "derived": true}],
                     "preprocessors": [{"name": "convertTimeToTimestamp", "params": {"source_field": "time", "target_field": "event_time",
                       "source_pattern": "d MMMM yyyy HH:mm:ss", "source_locale": "%1$s", "source_offset": 0}}]}
                    """.formatted(localeAndTime[0])));
            Record record = new RecordJsonDeserializationSchema(named, injector.getInstance(PreProcessorManager.class))
                    .deserialize(("{\"time\": \"" + localeAndTime[1] + "\"}").getBytes(StandardCharsets.UTF_8));
            // Index 1 is event_time, the second declared field. Both strings mean 2 January 2024
            // 03:04:05, so both give 1704164645000.
            assertEquals(1704164645000L, record.getValue(1), localeAndTime[0]);
        }
    }

    @Test
    void anUnreadableTimeIsMarkedAndAMessageThatIsNotJsonGivesNull() {
        Record record = read("{\"time\": \"yesterday\", \"user\": \"bob\", \"geo\": {\"city\": \"Oslo\"}, \"login_sec\": 1}");

        // Long.MIN_VALUE marks a time the pattern could not read. The other fields and
        // preprocessors still fill in, so login_sec 1 becomes 1000 ms.
        assertEquals(Long.MIN_VALUE, value(record, "event_time"));
        assertEquals("bob", value(record, "user"));
        assertEquals(1000L, value(record, "login_ms"));

        // A message that is not JSON yields null instead of a record.
        assertNull(read("this is not json"));
    }

    @Test
    void aMissingJsonPathLeavesItsSlotNullAndKeepsTheRecord() {
        // With no geo object at all, city is left null.
        assertNull(value(read("{\"time\": \"2024-01-02 03:04:05\", \"user\": \"ann\", \"login_sec\": 1}"), "city"));

        // When geo is present but has no city, city is still null and the rest of the record is
        // kept.
        Record record = read("{\"time\": \"2024-01-02 03:04:05\", \"user\": \"ann\", \"geo\": {\"country\": \"FR\"}, \"login_sec\": 1}");
        assertNull(value(record, "city"));
        assertEquals("ann", value(record, "user"));
    }
}
