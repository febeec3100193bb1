/*
 * Runs one engine that starts with the ops source and no model, changes its models while it runs,
 * and checks which alerts follow. Changes arrive as JSON events on the models topic, each with a
 * type (add, update or delete) and a model. modelEvent pauses after each event so the records sent
 * next meet the changed model. Hit rules alert on each matching record. Aggregate rules count
 * records per user in 60 s tumbling windows and alert only after a later record moves the
 * watermark past the window end. The tests share one engine and one alert reader, so each uses its
 * own mids and users.
 */
package com.selvinor.xdata.engine;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Issue 7: models added, updated and deleted on the hot-swapping topic while the engine runs, which
 * starts with no model at all.
 */
class EngineHotSwappingTest {
    private static EngineTestSupport engine;

    @BeforeAll
    static void start() throws Exception {
        engine = new EngineTestSupport();
        // One reader for the one partition, so that event time moves with the records from the
        // start (a reader without a split would hold it back until it counts as idle). One
        // aggregate subtask holds every key.
        engine.addSource("ops", """
                {"name": "ops", "category": "meta", "enable": true, "source": "kafka", "server": "127.0.0.1:9092",
                 "topic": "%s", "event_time": "ts", "resources_limit": {"source": 1, "agg": 1},
                 "fields": [{"name": "user", "type": "string"}, {"name": "action", "type": "string"},
                            {"name": "ts", "type": "long"}]}
                """.formatted(engine.topic("ops")));
        engine.start(engine.config(), engine.topic("ops"));
    }

    @AfterAll
    static void stop() {
        engine.close();
    }

    /**
     * Sends a model event, then waits for it to reach the functions: records travel on another
     * topic and could overtake it.
     */
    private static void modelEvent(String event) throws Exception {
        engine.send(engine.topic("models"), event);
        Thread.sleep(3000);
    }

    /**
     * The model itself is always enabled and only the rule's enable flag varies, so these tests
     * switch the rule on and off. The resulting rule_id is "<mid>-1".
     */
    private static String hitModel(int mid, String user, boolean enable) {
        return """
                {"mid": %d, "name": "Hot model %d", "desc": "added while running", "enable": true, "rules": [
                  {"rid": 1, "name": "login of %s", "source": "ops", "enable": %s, "risk_level": "high",
                   "filters": [{"fid": 1, "name": "user", "op": "equals", "value": "%s"},
                               {"fid": 2, "name": "action", "op": "equals", "value": "login"}],
                   "filter_patterns": [[1, 2]]}]}
                """.formatted(mid, mid, user, enable, user);
    }

    private static String record(String user, String action, long ts) {
        // ts is epoch milliseconds and becomes the event time through the source's event_time
        // field.
        return "{\"user\": \"%s\", \"action\": \"%s\", \"ts\": %d}".formatted(user, action, ts);
    }

    private static List<String> ruleIds(List<JsonNode> alerts) {
        return alerts.stream().map(a -> a.get("rule_id").asText()).toList();
    }

    @Test
    void hitRuleAddedAlertsDisabledStopsEnabledAlertsAgainDeletedStops() throws Exception {
        // The same record is resent after every model change, so only the model state differs
        // between sends.
        String login = record("hot-a", "login", 1_600_000_000_000L);

        // a disabled rule gets no executor
        modelEvent("{\"type\": \"add\", \"model\": " + hitModel(70, "hot-a", false) + "}");
        // Model 70's rule is disabled, so a "70-1" in the list would show that it got an executor
        // anyway.
        modelEvent("{\"type\": \"add\", \"model\": " + hitModel(71, "hot-a", true) + "}");
        engine.send(engine.topic("ops"), login);
        List<JsonNode> alerts = engine.alerts(1, Duration.ofSeconds(30));
        assertEquals(List.of("71-1"), ruleIds(alerts));
        assertEquals("Hot model 71", alerts.get(0).get("name").asText());

        modelEvent("{\"type\": \"update\", \"model\": " + hitModel(71, "hot-a", false) + "}");
        engine.send(engine.topic("ops"), login);
        // Waits 10 s for one alert and expects none: the update that disabled rule 71 has taken
        // effect.
        assertEquals(List.of(), engine.alerts(1, Duration.ofSeconds(10)));

        modelEvent("{\"type\": \"update\", \"model\": " + hitModel(71, "hot-a", true) + "}");
        engine.send(engine.topic("ops"), login);
        assertEquals(List.of("71-1"), ruleIds(engine.alerts(1, Duration.ofSeconds(30))));

        // The delete event carries a whole model; the engine is given mid 71 to remove.
        modelEvent("{\"type\": \"delete\", \"model\": " + hitModel(71, "hot-a", true) + "}");
        engine.send(engine.topic("ops"), login);
        assertEquals(List.of(), engine.alerts(1, Duration.ofSeconds(10)));
    }

    /**
     * Every copy of this model has mid 75, so an update replaces the added one; count is the
     * threshold for the >= check.
     */
    private static String copiesModel(int count) {
        return """
                {"mid": 75, "name": "Hot copies", "desc": "added while running", "enable": true,
                 "rules": [{"rid": 1, "name": "copies of a user", "source": "ops", "enable": true, "risk_level": "low",
                   "filters": [{"fid": 1, "name": "action", "op": "equals", "value": "copy"}], "filter_patterns": [[1]],
                   "trigger": {"type": "and", "key_by": ["user"], "window": {"type": "tumbling", "length": 60},
                               "aggs": [{"type": "count", "op": ">=", "value": %d}]}}]}
                """.formatted(count);
    }

    @Test
    void aggregateRuleAddedAlertsAtItsWindowEnd() throws Exception {
        modelEvent("""
                {"type": "add", "model": {"mid": 72, "name": "Hot failures", "desc": "added while running", "enable": true,
                 "rules": [{"rid": 1, "name": "failures of a user", "source": "ops", "enable": true, "risk_level": "medium",
                   "filters": [{"fid": 1, "name": "action", "op": "equals", "value": "fail"}], "filter_patterns": [[1]],
                   "trigger": {"type": "and", "key_by": ["user"], "window": {"type": "tumbling", "length": 60},
                               "aggs": [{"type": "count", "op": ">=", "value": 3}]}}]}}
                """);
        // 1_700_000_040_000 is a multiple of 60_000, so the window runs from t to t+60 s. Records
        // at +5, +10 and +15 s all fall in it, and the +80 s record brings the watermark to t+65
        // s.
        long t = 1_700_000_040_000L;
        engine.send(engine.topic("ops"), record("hot-b", "fail", t + 5_000), record("hot-b", "fail", t + 10_000),
                record("hot-b", "fail", t + 15_000),
                // moves the watermark (15 s behind) past t+60s, where the window ends
                record("nobody", "read", t + 80_000));

        List<JsonNode> alerts = engine.alerts(1, Duration.ofSeconds(30));
        // The first call returns as soon as one alert arrives. This second call waits 8 s more for
        // any extra one, so the list check proves there is exactly one.
        alerts.addAll(engine.alerts(1, Duration.ofSeconds(8)));
        assertEquals(List.of("72-1"), ruleIds(alerts));
        // logs hold the three fail records of the window.
        assertEquals(3, alerts.get(0).get("logs").size());
        assertEquals("hot-b", alerts.get(0).get("logs").get(0).get("user").asText());

        // A record of model 72's key comes first: model 75's event waits for a record of its own.
        modelEvent("{\"type\": \"add\", \"model\": " + copiesModel(2) + "}");
        // Moving t by 120 s keeps it aligned to 60 s and puts the new records after the previous
        // +80 s record.
        t += 120_000;
        // A single hot-b fail stays under model 72's threshold of 3, so only hot-d's two copies (2
        // >= 2) should alert.
        engine.send(engine.topic("ops"), record("hot-b", "fail", t + 1_000), record("hot-d", "copy", t + 2_000),
                record("hot-d", "copy", t + 3_000), record("nobody", "read", t + 80_000));
        alerts = engine.alerts(1, Duration.ofSeconds(30));
        assertEquals(List.of("75-1"), ruleIds(alerts));
        assertEquals(2, alerts.get(0).get("logs").size());

        // the updated rule takes the next window
        modelEvent("{\"type\": \"update\", \"model\": " + copiesModel(1) + "}");
        // The update lowers the threshold to 1, so one copy in the next window alerts with one
        // log.
        t += 120_000;
        engine.send(engine.topic("ops"), record("hot-d", "copy", t + 2_000), record("nobody", "read", t + 80_000));
        alerts = engine.alerts(1, Duration.ofSeconds(30));
        assertEquals(List.of("75-1"), ruleIds(alerts));
        assertEquals(1, alerts.get(0).get("logs").size());
    }

    @Test
    void malformedEventsAreDroppedAndTheJobGoesOn() throws Exception {
        String login = record("hot-c", "login", 1_600_000_000_000L);
        // not JSON, no model, a model with no rules, an unknown type (with a model that would hit)
        engine.send(engine.topic("models"), "this is not json", "{\"type\": \"add\"}",
                "{\"type\": \"delete\", \"model\": {\"mid\": 74}}");
        // An event of unknown type changes nothing, so the login below must raise no alert within
        // 10 s.
        modelEvent("{\"type\": \"rename\", \"model\": " + hitModel(73, "hot-c", true) + "}");
        engine.send(engine.topic("ops"), login);
        assertEquals(List.of(), engine.alerts(1, Duration.ofSeconds(10)));

        // The same model sent as "add" then alerts, showing the job kept running after the
        // malformed events.
        modelEvent("{\"type\": \"add\", \"model\": " + hitModel(73, "hot-c", true) + "}");
        engine.send(engine.topic("ops"), login);
        assertEquals(List.of("73-1"), ruleIds(engine.alerts(1, Duration.ofSeconds(30))));
    }
}
