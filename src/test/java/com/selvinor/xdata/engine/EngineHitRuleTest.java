/*
 * Runs one engine over a file-defined Kafka source named login and a single model 7, then checks
 * that a record matching its hit rule raises exactly one alert. The source and model files are
 * written before start, because start points the engine's file loaders at those folders.
 */
package com.selvinor.xdata.engine;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EngineHitRuleTest {
    private static EngineTestSupport engine;

    @BeforeAll
    static void start() throws Exception {
        engine = new EngineTestSupport();
        // The topic carries this class's random prefix, so other test classes on the same broker
        // read none of its records.
        engine.addSource("login", """
                {"name": "login", "category": "meta", "enable": true, "source": "kafka",
                 "server": "127.0.0.1:9092", "topic": "%s", "event_time": "ts",
                 "fields": [{"name": "user", "type": "string"}, {"name": "action", "type": "string"},
                            {"name": "ts", "type": "long"}]}
                """.formatted(engine.topic("login")));
        // The logout record sent below passes fid 1 but not fid 2 and raises no alert, so the
        // pattern [1, 2] needs both filters.
        engine.addModel(7, """
                {"mid": 7, "name": "Root activity", "desc": "root did something", "enable": true,
                 "rules": [{"rid": 3, "name": "root login", "source": "login", "enable": true, "risk_level": "high",
                            "filters": [{"fid": 1, "name": "user", "op": "equals", "value": "root"},
                                        {"fid": 2, "name": "action", "op": "equals", "value": "login"}],
                            "filter_patterns": [[1, 2]]}]}
                """);
        engine.start(engine.config(), engine.topic("login"));
    }

    @AfterAll
    static void stop() {
        engine.close();
    }

    @Test
    void matchingRecordRaisesOneAlertOthersNoneAndBadMessagesAreDropped() throws Exception {
        engine.send(engine.topic("login"),
                "{\"user\": \"root\", \"action\": \"logout\", \"ts\": 1700000000000}",
                "this is not json",
                "{\"user\": \"root\", \"action\": \"login\", \"ts\": 1700000005000}");

        // Asks for two alerts so the wait runs its full 30 s rather than ending at the first. A
        // second alert from the logout record or the non-JSON line would fail the size check.
        List<JsonNode> alerts = engine.alerts(2, Duration.ofSeconds(30));

        assertEquals(1, alerts.size());
        JsonNode alert = alerts.get(0);
        assertEquals("Root activity", alert.get("name").asText());
        // rule_id joins the model's mid 7 and the rule's rid 3.
        assertEquals("7-3", alert.get("rule_id").asText());
        assertEquals("high", alert.get("risk_level").asText());
        assertEquals("login", alert.get("logs").get(0).get("action").asText());
        // occur_timestamp is in seconds: ts 1700000005000 ms / 1000 = 1700000005.
        assertEquals(1700000005, alert.get("occur_timestamp").asInt());
    }
}
