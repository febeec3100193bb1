package com.selvinor.xdata.engine;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Issue 5: two aggregate rules of one model on one source, with different keys and windows, alert
 * at the end of their windows, each for its own keys.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EngineAggregateRuleTest {
    private static EngineTestSupport engine;
    /**
     * Event time only moves on: each test takes a fresh minute-aligned base after the last one.
     */
    private static long clock = 1_700_000_040_000L;

    @BeforeAll
    static void start() throws Exception {
        engine = new EngineTestSupport();
        // One reader for the topic's one partition: a second one holds no split and would keep
        // event time back until it counts as idle, a minute after the start.
        engine.addSource("net", """
                {"name": "net", "category": "meta", "enable": true, "source": "kafka",
                 "server": "127.0.0.1:9092", "topic": "%s", "event_time": "ts", "resources_limit": {"source": 1},
                 "fields": [{"name": "user", "type": "string"}, {"name": "host", "type": "string"},
                            {"name": "action", "type": "string"}, {"name": "bytes", "type": "long"},
                            {"name": "ts", "type": "long"}]}
                """.formatted(engine.topic("net")));
        // Both rules take every "copy" record: rule 1 counts per user in tumbling minutes, rule 2
        // sums bytes per host in minute windows that slide by 30 s.
        engine.addModel(5, """
                {"mid": 5, "name": "Copy activity", "desc": "many copies", "enable": true, "rules": [
                  {"rid": 1, "name": "many copies per user", "source": "net", "enable": true, "risk_level": "medium",
                   "filters": [{"fid": 1, "name": "action", "op": "equals", "value": "copy"}], "filter_patterns": [[1]],
                   "trigger": {"type": "and", "key_by": ["user"], "window": {"type": "tumbling", "length": 60},
                               "aggs": [{"type": "count", "op": ">=", "value": 3}]}},
                  {"rid": 2, "name": "large copies per host", "source": "net", "enable": true, "risk_level": "high",
                   "filters": [{"fid": 1, "name": "action", "op": "equals", "value": "copy"}], "filter_patterns": [[1]],
                   "trigger": {"type": "and", "key_by": ["host"], "window": {"type": "sliding", "length": 60, "slide": 30},
                               "aggs": [{"type": "sum", "field": "bytes", "op": ">", "value": 1000}]}}]}
                """);
        // A source whose windows take records up to a minute late, and a rule counting per user.
        engine.addSource("late", """
                {"name": "late", "category": "meta", "enable": true, "source": "kafka", "server": "127.0.0.1:9092",
                 "topic": "%s", "event_time": "ts", "lateness": 60000, "resources_limit": {"source": 1},
                 "fields": [{"name": "user", "type": "string"}, {"name": "ts", "type": "long"}]}
                """.formatted(engine.topic("late")));
        engine.addModel(6, """
                {"mid": 6, "name": "Late logins", "desc": "two logins", "enable": true, "rules": [
                  {"rid": 1, "name": "logins per user", "source": "late", "enable": true, "risk_level": "low",
                   "filters": [{"fid": 1, "name": "user", "op": "equals", "value": "u6"}], "filter_patterns": [[1]],
                   "trigger": {"type": "and", "key_by": ["user"], "window": {"type": "tumbling", "length": 60},
                               "aggs": [{"type": "count", "op": ">=", "value": 2}]}}]}
                """);
        // A source that gets no record until its readers count as idle, and a rule counting per user.
        engine.addSource("quiet", """
                {"name": "quiet", "category": "meta", "enable": true, "source": "kafka", "server": "127.0.0.1:9092",
                 "topic": "%s", "event_time": "ts", "resources_limit": {"source": 1},
                 "fields": [{"name": "user", "type": "string"}, {"name": "ts", "type": "long"}]}
                """.formatted(engine.topic("quiet")));
        engine.addModel(7, """
                {"mid": 7, "name": "Quiet logins", "desc": "two logins", "enable": true, "rules": [
                  {"rid": 1, "name": "logins per user", "source": "quiet", "enable": true, "risk_level": "low",
                   "filters": [{"fid": 1, "name": "user", "op": "equals", "value": "u7"}], "filter_patterns": [[1]],
                   "trigger": {"type": "and", "key_by": ["user"], "window": {"type": "tumbling", "length": 60},
                               "aggs": [{"type": "count", "op": ">=", "value": 2}]}}]}
                """);
        engine.start(engine.config(), engine.topic("net"), engine.topic("late"), engine.topic("quiet"));
    }

    @AfterAll
    static void stop() {
        engine.close();
    }

    private static synchronized long nextBase() {
        long base = clock;
        clock += 600_000L;
        return base;
    }

    private static String copy(String user, String host, long bytes, long ts) {
        return "{\"user\": \"%s\", \"host\": \"%s\", \"action\": \"copy\", \"bytes\": %d, \"ts\": %d}"
                .formatted(user, host, bytes, ts);
    }

    /**
     * A record that matches no rule and moves the watermark (15 s behind) past every window that
     * holds a record before base + 90 s.
     */
    private static String later(long base) {
        return "{\"user\": \"nobody\", \"host\": \"none\", \"action\": \"read\", \"bytes\": 0, \"ts\": %d}"
                .formatted(base + 110_000L);
    }

    @Test
    void aLateRecordFiresItsWindowAgainWithoutTheNextWindowsRecords() throws Exception {
        long t = 1_700_000_040_000L;
        String login = "{\"user\": \"%s\", \"ts\": %d}";
        // [t, t+60s) fires once the watermark (15 s behind) passes t+60s
        engine.send(engine.topic("late"), login.formatted("u6", t + 5_000), login.formatted("u6", t + 10_000),
                login.formatted("nobody", t + 80_000));
        List<JsonNode> alerts = engine.alerts(a -> a.get("rule_id").asText().equals("6-1"), 1, Duration.ofSeconds(30));
        assertEquals(2, alerts.get(0).get("logs").size());

        // a record of the next window, a late one of the fired window, then time moves on
        engine.send(engine.topic("late"), login.formatted("u6", t + 70_000), login.formatted("u6", t + 20_000),
                login.formatted("nobody", t + 85_000));
        alerts = engine.alerts(a -> a.get("rule_id").asText().equals("6-1"), 1, Duration.ofSeconds(30));
        assertEquals(1, alerts.size());
        assertEquals(List.of(t + 20_000), alerts.get(0).get("logs").findValuesAsText("ts").stream().map(Long::valueOf).toList());
    }

    /**
     * Runs last, so that the other cases send their records before their readers turn idle.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void windowsFireWhenTheLogsComeAfterTheirReadersTurnedIdle() throws Exception {
        // A model event on the hot-swapping side, then no record for the quiet source's readers
        // until well after they turn idle, a minute after the start.
        engine.send(engine.topic("models"), "{\"type\": \"add\", \"model\": {\"mid\": 8, \"name\": \"Hot\", \"enable\": true, \"rules\": []}}");
        Thread.sleep(75_000);
        long t = 1_700_000_040_000L;
        String login = "{\"user\": \"%s\", \"ts\": %d}";
        // a first record makes every reader and function active again, as logs that resume do
        engine.send(engine.topic("quiet"), login.formatted("nobody", t - 10_000));
        Thread.sleep(3000);
        engine.send(engine.topic("quiet"), login.formatted("u7", t + 5_000), login.formatted("u7", t + 10_000),
                login.formatted("nobody", t + 80_000));
        List<JsonNode> alerts = engine.alerts(a -> a.get("rule_id").asText().equals("7-1"), 1, Duration.ofSeconds(30));
        assertEquals(1, alerts.size());
        assertEquals(2, alerts.get(0).get("logs").size());
    }

    @Test
    void recordsBelowBothThresholdsRaiseNoAlert() throws Exception {
        long t = nextBase();
        // u3: 2 copies (< 3); h3: 500 + 400 = 900 bytes (not > 1000) in every window.
        engine.send(engine.topic("net"),
                copy("u3", "h3", 500, t + 10_000), copy("u3", "h3", 400, t + 40_000), later(t));

        assertEquals(List.of(), engine.alerts(1, Duration.ofSeconds(10)));
    }

    @Test
    void recordsPastThresholdsRaiseOneAlertPerRuleAndKeyAtWindowEnd() throws Exception {
        long t = nextBase();
        engine.send(engine.topic("net"),
                // rule 1: u1 and u2 copy 3 times each in [t, t+60s), few bytes on their hosts
                copy("u1", "h1", 10, t + 5_000), copy("u1", "h1", 10, t + 10_000), copy("u1", "h1", 10, t + 15_000),
                copy("u2", "h2", 10, t + 40_000), copy("u2", "h2", 10, t + 45_000), copy("u2", "h2", 10, t + 50_000),
                // rule 2: h9 gets 600 at t+25s and 600 at t+35s; only the window [t, t+60s) holds
                // both, the windows [t-30s, t+30s) and [t+30s, t+90s) hold 600 each. u9 copies twice.
                copy("u9", "h9", 600, t + 25_000), copy("u9", "h9", 600, t + 35_000));

        // The windows end at t+60s or later, and no record has moved the watermark there yet.
        assertEquals(List.of(), engine.alerts(1, Duration.ofSeconds(8)));

        engine.send(engine.topic("net"), later(t));
        List<JsonNode> alerts = engine.alerts(3, Duration.ofSeconds(30));
        alerts.addAll(engine.alerts(1, Duration.ofSeconds(8)));

        // rule id -> each alert's records as "user/host/bytes/+seconds after t"
        Map<String, List<List<String>>> byRule = new TreeMap<>();
        for (JsonNode alert : alerts) {
            List<String> logs = new ArrayList<>();
            alert.get("logs").forEach(log -> logs.add("%s/%s/%d/+%02ds".formatted(log.get("user").asText(),
                    log.get("host").asText(), log.get("bytes").asLong(), (log.get("ts").asLong() - t) / 1000)));
            logs.sort(null);
            byRule.computeIfAbsent(alert.get("rule_id").asText(), k -> new ArrayList<>()).add(logs);
        }
        byRule.values().forEach(lists -> lists.sort((a, b) -> a.toString().compareTo(b.toString())));
        assertEquals(Map.of(
                "5-1", List.of(
                        List.of("u1/h1/10/+05s", "u1/h1/10/+10s", "u1/h1/10/+15s"),
                        List.of("u2/h2/10/+40s", "u2/h2/10/+45s", "u2/h2/10/+50s")),
                "5-2", List.of(
                        List.of("u9/h9/600/+25s", "u9/h9/600/+35s"))), byRule);
    }
}
