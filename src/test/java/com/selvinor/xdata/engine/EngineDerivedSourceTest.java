/*
 * Starts one engine with a Kafka-backed meta source that feeds two derived sources, plus one model
 * with a hit rule on each derived source, then checks the alerts raised by raw records. On the
 * meta source, preprocessors turn the time text into event_time and pack the city and country
 * fields into the map extra. Each derived source keeps the records that pass its own filter.
 * web_blocked keeps "block" actions; web_upload keeps bytes over 1000 and turns ts_s into ts_ms.
 * The engine is shared by all tests, built and started once and closed after the last test.
 */
package com.selvinor.xdata.engine;

import com.selvinor.xdata.engine.util.Utils;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Issue 6: a meta source split into two derived sources, with preprocessors, and a hit rule on each
 * derived source.
 */
class EngineDerivedSourceTest {
    private static EngineTestSupport engine;
    /**
     * "2026-12-17 10:00:00" read at UTC+2, as the meta source's convertTimeToTimestamp says.
     */
    private static final long TIME_SECONDS = LocalDateTime.of(2026, 12, 17, 10, 0).toEpochSecond(ZoneOffset.ofHours(2));

    /**
     * Both sources and the model are added before engine.start, which is called last.
     */
    @BeforeAll
    static void start() throws Exception {
        engine = new EngineTestSupport();
        // The fields marked "derived" (extra and event_time) are not in the raw record; they are
        // the target fields that the two preprocessors fill in.
        engine.addSource("web", """
                {"name": "web", "category": "meta", "enable": true, "source": "kafka", "server": "127.0.0.1:9092",
                 "topic": "%s", "event_time": "event_time", "derived_source": ["web_blocked", "web_upload"],
                 "fields": [{"name": "time", "type": "string"}, {"name": "user", "type": "string"},
                            {"name": "action", "type": "string"}, {"name": "bytes", "type": "long"},
                            {"name": "ts_s", "type": "long"}, {"name": "extra", "type": "map", "derived": true},
                            {"name": "event_time", "type": "long", "derived": true}],
                 "preprocessors": [
                   {"name": "convertTimeToTimestamp", "params": {"source_field": "time", "target_field": "event_time",
                                                                 "source_pattern": "yyyy-MM-dd HH:mm:ss", "source_offset": 2}},
                   {"name": "packingFieldsToMap", "params": {"range": "part", "fields": ["city", "country"], "target_field": "extra"}}]}
                """.formatted(engine.topic("web")));
        // Takes its event time from the field converted by the meta source, and passes only
        // records whose action equals "block".
        engine.addSource("web_blocked", """
                {"name": "web_blocked", "category": "derived", "enable": true, "event_time": "event_time",
                 "fields": [{"name": "user", "type": "string"}, {"name": "action", "type": "string"},
                            {"name": "extra", "type": "map"}, {"name": "event_time", "type": "long"}],
                 "filters": [{"fid": 1, "name": "action", "op": "equals", "value": "block"}], "filter_patterns": [[1]]}
                """);
        // Has its own preprocessor, which turns ts_s 1790000000 into ts_ms 1790000000000, the
        // source's event time; it passes only records with more than 1000 bytes.
        engine.addSource("web_upload", """
                {"name": "web_upload", "category": "derived", "enable": true, "event_time": "ts_ms",
                 "fields": [{"name": "user", "type": "string"}, {"name": "bytes", "type": "long"},
                            {"name": "ts_s", "type": "long"}, {"name": "ts_ms", "type": "long", "derived": true}],
                 "preprocessors": [{"name": "secToMillis", "params": {"source_field": "ts_s", "target_field": "ts_ms"}}],
                 "filters": [{"fid": 1, "name": "bytes", "op": ">", "value": 1000}], "filter_patterns": [[1]]}
                """);
        // Rule 1 reads the city packed into extra; rule 2 needs ts_ms in milliseconds.
        engine.addModel(6, """
                {"mid": 6, "name": "Web use", "desc": "blocked or large", "enable": true, "rules": [
                  {"rid": 1, "name": "blocked in Oslo", "source": "web_blocked", "enable": true, "risk_level": "low",
                   "filters": [{"fid": 1, "name": "get_map_string(extra, $.city)", "op": "equals", "value": "Oslo"}],
                   "filter_patterns": [[1]]},
                  {"rid": 2, "name": "large upload", "source": "web_upload", "enable": true, "risk_level": "high",
                   "filters": [{"fid": 1, "name": "ts_ms", "op": ">", "value": 1000000000000}], "filter_patterns": [[1]]}]}
                """);
        // Only the meta source's topic is consumed, since the derived sources declare no topic of
        // their own.
        engine.start(engine.config(), engine.topic("web"));
    }

    @AfterAll
    static void stop() {
        engine.close();
    }

    /**
     * The time text and ts_s are fixed, so every alert carries the same times; city and country
     * are the two fields that packingFieldsToMap packs into extra.
     */
    private static String web(String user, String action, long bytes, String city) {
        return ("{\"time\": \"2026-12-17 10:00:00\", \"user\": \"%s\", \"action\": \"%s\", \"bytes\": %d,"
                + " \"ts_s\": 1790000000, \"city\": \"%s\", \"country\": \"NO\"}").formatted(user, action, bytes, city);
    }

    /**
     * Uses the engine's shared mapper, so expected and actual logs are compared as JsonNode trees,
     * where key order does not matter.
     */
    private static JsonNode json(String text) throws Exception {
        return Utils.jsonMapper.readTree(text);
    }

    /**
     * The expected alerts, then a short wait that must bring no more.
     */
    private static List<JsonNode> alerts(int count) throws Exception {
        // The second call appends any alert that arrives after the expected ones, so a test's size
        // check catches surplus alerts.
        List<JsonNode> alerts = engine.alerts(count, Duration.ofSeconds(30));
        alerts.addAll(engine.alerts(1, Duration.ofSeconds(8)));
        return alerts;
    }

    @Test
    void recordOfOneDerivedSourceRaisesOnlyItsRuleAlert() throws Exception {
        // An action of "block" with 10 bytes passes web_blocked but not web_upload (10 is not over
        // 1000), and its city satisfies rule 1.
        engine.send(engine.topic("web"), web("ann", "block", 10, "Oslo"));

        List<JsonNode> alerts = alerts(1);
        assertEquals(1, alerts.size());
        JsonNode alert = alerts.get(0);
        assertEquals("6-1", alert.get("rule_id").asText());
        // laid out by the derived source's fields, with the packed map and the converted time
        assertEquals(json("{\"user\": \"ann\", \"action\": \"block\", \"extra\": {\"city\": \"Oslo\", \"country\": \"NO\"},"
                + " \"event_time\": " + TIME_SECONDS * 1000 + "}"), alert.get("logs").get(0));
        // occur_timestamp is in seconds: the converted event_time divided by 1000.
        assertEquals(TIME_SECONDS, alert.get("occur_timestamp").asLong());
    }

    @Test
    void recordOfBothDerivedSourcesRaisesBothAlerts() throws Exception {
        // "block" with 5000 bytes passes both derived sources' filters, and its city satisfies
        // rule 1.
        engine.send(engine.topic("web"), web("bob", "block", 5000, "Oslo"));

        List<JsonNode> alerts = alerts(2);
        // Sorted by rule id, because the two alerts can arrive in either order.
        alerts.sort((a, b) -> a.get("rule_id").asText().compareTo(b.get("rule_id").asText()));
        assertEquals(List.of("6-1", "6-2"), alerts.stream().map(a -> a.get("rule_id").asText()).toList());
        assertEquals("bob", alerts.get(0).get("logs").get(0).get("user").asText());
        // The web_upload log holds only that source's four fields, with ts_ms filled in by
        // secToMillis.
        assertEquals(json("{\"user\": \"bob\", \"bytes\": 5000, \"ts_s\": 1790000000, \"ts_ms\": 1790000000000}"),
                alerts.get(1).get("logs").get(0));
        // 1790000000000 ms of ts_ms divided by 1000 gives 1790000000 seconds.
        assertEquals(1790000000, alerts.get(1).get("occur_timestamp").asLong());
    }

    @Test
    void recordOfNeitherDerivedSourceOrRuleRaisesNone() throws Exception {
        // The first record has action "allow" and 10 bytes, so it reaches neither derived source;
        // the second reaches web_blocked but fails rule 1's city filter.
        engine.send(engine.topic("web"),
                web("cid", "allow", 10, "Oslo"),
                // in web_blocked, but rule 1 wants Oslo
                web("dan", "block", 10, "Bergen"));

        // Waits 10 seconds and expects no alert at all.
        assertEquals(List.of(), engine.alerts(1, Duration.ofSeconds(10)));
    }
}
