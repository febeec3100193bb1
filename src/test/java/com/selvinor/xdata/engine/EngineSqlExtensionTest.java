/*
 * Runs one engine whose source and model loaders read SQL tables instead of folders, after
 * inserting two Kafka sources, two models, label rows and one weak-password hash. Model 8801 has
 * three hit rules on the NET source: root login, a connect from an ip that in_labels finds under
 * BLACK, and an access by an account it finds under VIP. Model 8802 counts auth records per
 * account in 60 s windows and alerts when contains_weakness_pwd finds a stored hash among them.
 * Rows are deleted by fixed names and hashes before and after the run, so leftovers of an aborted
 * run are removed. The tests share one engine, so alertsOf takes only the alerts of a given
 * rule_id and leaves the rest for other tests.
 */
package com.selvinor.xdata.engine;

import com.selvinor.xdata.engine.util.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * One engine whose sources and models are rows of the xdata_source and xdata_model tables, with
 * rules that use the in_labels and contains_weakness_pwd extension functions over the label and
 * weak-password tables (scripts/mariadb.sh).
 */
class EngineSqlExtensionTest {
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/xdata";
    private static final String USER = "xdata";
    private static final String PASSWORD = "xdata";
    /**
     * These names serve as source names, topic suffixes and label names, and clearRows deletes by
     * them, so they must not clash with other rows in the tables.
     */
    private static final String NET = "issue8_net";
    private static final String AUTH = "issue8_auth";
    private static final String BLACK = "issue8_black";
    private static final String VIP = "issue8_vip";
    /**
     * Only WEAK goes into the weak-password table. The STRONG hashes are sent as passwords that
     * must not match, and records carry the hex hash itself.
     */
    private static final String WEAK = sha256("issue8-weak-pass");
    private static final String STRONG_1 = sha256("issue8-strong-1");
    private static final String STRONG_2 = sha256("issue8-strong-2");
    /** Start of a 60 s tumbling window. */
    private static final long T0 = 1700000040000L;

    private static EngineTestSupport engine;

    @BeforeAll
    static void start() throws Exception {
        engine = new EngineTestSupport();
        // Clearing before inserting removes rows an earlier run left behind, which would otherwise
        // be loaded twice.
        clearRows();
        String fields = """
                [{"name": "account", "type": "string"}, {"name": "action", "type": "string"},
                 {"name": "src_ip", "type": "string"}, {"name": "password", "type": "string"},
                 {"name": "ts", "type": "long"}]""";
        // One reader for the one partition: a reader left without a partition holds the
        // watermark back until it counts as idle (1 min), and windows would close that late.
        for (String name : List.of(NET, AUTH)) {
            // The definition column holds the whole source as JSON, and each source gets its own
            // prefixed topic.
            sql("insert into xdata_source (definition) values (?)", """
                    {"name": "%s", "category": "meta", "enable": true, "desc": "issue 8", "source": "kafka",
                     "server": "127.0.0.1:9092", "topic": "%s", "lateness": 0, "resources_limit": {"source": 1},
                     "event_time": "ts", "fields": %s}
                    """.formatted(name, engine.topic(name), fields));
        }
        // %1$s is the NET source in all three rules, while %2$s and %3$s are the BLACK and VIP
        // labels. The function call as filter name is compared with = true.
        sql("insert into xdata_model (definition) values (?)", """
                {"mid": 8801, "name": "Issue8 network", "desc": "hit rules", "enable": true,
                 "rules": [
                  {"rid": 1, "name": "root login", "source": "%1$s", "enable": true, "risk_level": "high",
                   "filters": [{"fid": 1, "name": "account", "op": "equals", "value": "root"},
                               {"fid": 2, "name": "action", "op": "equals", "value": "login"}],
                   "filter_patterns": [[1, 2]]},
                  {"rid": 2, "name": "blacklisted ip", "source": "%1$s", "enable": true, "risk_level": "medium",
                   "filters": [{"fid": 1, "name": "action", "op": "equals", "value": "connect"},
                               {"fid": 2, "name": "in_labels(src_ip, ip, %2$s)", "op": "=", "value": true}],
                   "filter_patterns": [[1, 2]]},
                  {"rid": 3, "name": "vip account", "source": "%1$s", "enable": true, "risk_level": "low",
                   "filters": [{"fid": 1, "name": "action", "op": "equals", "value": "access"},
                               {"fid": 2, "name": "in_labels(account, user, %3$s)", "op": "=", "value": true}],
                   "filter_patterns": [[1, 2]]}]}
                """.formatted(NET, BLACK, VIP));
        sql("insert into xdata_model (definition) values (?)", """
                {"mid": 8802, "name": "Issue8 weak password", "desc": "aggregate rule", "enable": true,
                 "rules": [
                  {"rid": 1, "name": "weak password used", "source": "%s", "enable": true, "risk_level": "high",
                   "filters": [{"fid": 1, "name": "action", "op": "equals", "value": "auth"}],
                   "filter_patterns": [[1]],
                   "trigger": {"type": "and", "key_by": ["account"], "window": {"type": "tumbling", "length": 60},
                               "aggs": [{"type": "contains_weakness_pwd(password)", "op": "=", "value": true}]}}]}
                """.formatted(AUTH));
        for (String[] label : new String[][]{{"ip", BLACK, "10.20.0.0/16"}, {"ip", BLACK, "203.0.113.7"},
                {"user", BLACK, "203.0.113.8"}, {"user", VIP, "alice"}, {"ip", VIP, "bob"}}) {
            // The cast makes the three strings the three statement parameters.
            sql("insert into xdata_label (type, label, substance) values (?, ?, ?)", (Object[]) label);
        }
        sql("insert into xdata_weakness_password (password_sha2) values (?)", WEAK);

        ObjectNode config = engine.config();
        // Only the source and model loaders are replaced; hot_swapping and sink keep the settings
        // from config().
        config.set("source", table("xdata_source"));
        config.set("model", table("xdata_model"));
        engine.start(config, engine.topic(NET), engine.topic(AUTH));
    }

    @AfterAll
    static void stop() throws Exception {
        // engine stays null if the constructor threw in start, and the rows are cleared either
        // way.
        if (engine != null) {
            engine.close();
        }
        clearRows();
    }

    @Test
    void sqlSourceAndModelAreLoadedAndMatchingRecordRaisesAlert() throws Exception {
        // record turns ts 1 and 2 into 1700000001000 and 1700000002000 ms.
        engine.send(engine.topic(NET), record("root", "logout", "1.2.3.4", 1), record("root", "login", "1.2.3.4", 2));

        List<JsonNode> alerts = alertsOf("8801-1", 1, Duration.ofSeconds(30));
        assertEquals(1, alerts.size());
        assertEquals("Issue8 network", alerts.get(0).get("name").asText());
        assertEquals("high", alerts.get(0).get("risk_level").asText());
        assertEquals("login", alerts.get(0).get("logs").get(0).get("action").asText());
        // A second wait of 8 s expects no more 8801-1 alerts, so the logout record must not have
        // alerted.
        assertEquals(List.of(), alertsOf("8801-1", 1, Duration.ofSeconds(8)));
    }

    @Test
    void inLabelsIpMatchesCidrAndExactAddressOnly() throws Exception {
        engine.send(engine.topic(NET), record("eve", "connect", "10.21.0.1", 1),
                record("eve", "connect", "203.0.113.8", 2), record("eve", "connect", "10.20.3.4", 3),
                record("eve", "connect", "203.0.113.7", 4));

        // records may pass the filter's parallel instances in any order
        assertEquals(List.of("10.20.3.4", "203.0.113.7"),
                field(alertsOf("8801-2", 2, Duration.ofSeconds(30)), "src_ip").stream().sorted().toList());
        assertEquals(List.of(), alertsOf("8801-2", 1, Duration.ofSeconds(8)));
    }

    @Test
    void inLabelsOtherTypeMatchesSubstanceExactly() throws Exception {
        // alicex must not match alice, and bob is labelled only as an ip, so just alice's access
        // alerts.
        engine.send(engine.topic(NET), record("alicex", "access", "1.1.1.1", 1),
                record("bob", "access", "1.1.1.1", 2), record("alice", "access", "1.1.1.1", 3));

        assertEquals(List.of("alice"), field(alertsOf("8801-3", 1, Duration.ofSeconds(30)), "account"));
        assertEquals(List.of(), alertsOf("8801-3", 1, Duration.ofSeconds(8)));
    }

    @Test
    void containsWeaknessPwdAlertsOnlyForWindowHoldingWeakHash() throws Exception {
        // All five auth records fall in [T0, T0+60 s). Alice's window holds the weak hash once
        // among three; bob's holds only strong ones. The tick record is dropped by the action
        // filter.
        engine.send(engine.topic(AUTH),
                auth("alice", STRONG_1, T0 + 1000), auth("alice", WEAK, T0 + 2000), auth("alice", STRONG_2, T0 + 3000),
                auth("bob", STRONG_1, T0 + 4000), auth("bob", STRONG_2, T0 + 5000),
                // not an auth record: only moves event time past the window end + 15 s
                record("tick", "tick", "", T0 + 80000));

        List<JsonNode> alerts = alertsOf("8802-1", 1, Duration.ofSeconds(30));
        assertEquals(1, alerts.size());
        // logs hold all three of alice's auth records, not only the weak one.
        assertEquals(List.of("alice", "alice", "alice"), field(alerts.get(0).get("logs"), "account"));
        assertEquals(List.of(), alertsOf("8802-1", 1, Duration.ofSeconds(10)));
    }

    private static List<JsonNode> alertsOf(String ruleId, int count, Duration wait) throws Exception {
        // path rather than get, so an alert without rule_id reads as "" instead of throwing.
        // Alerts that don't match stay queued in the support class for later calls.
        return engine.alerts(a -> ruleId.equals(a.path("rule_id").asText()), count, wait);
    }

    private static List<String> field(Iterable<JsonNode> alerts, String name) {
        List<String> values = new ArrayList<>();
        for (JsonNode alert : alerts) {
            // For an alert, the field comes from its first log record. For an element of a logs
            // array, which has no logs, it comes from the element itself, so this works on alerts
            // and on a logs array alike.
            values.add((alert.has("logs") ? alert.get("logs").get(0) : alert).get(name).asText());
        }
        return values;
    }

    private static String record(String account, String action, String ip, long ts) {
        // Values below T0 are seconds after 1700000000000 ms (ts 3 gives 1700000003000). Values at
        // or after T0, such as T0 + 80000, are used as milliseconds unchanged.
        long time = ts < T0 ? 1700000000000L + ts * 1000 : ts;
        return """
                {"account": "%s", "action": "%s", "src_ip": "%s", "ts": %d}""".formatted(account, action, ip, time);
    }

    private static String auth(String account, String hash, long ts) {
        return """
                {"account": "%s", "action": "auth", "password": "%s", "ts": %d}""".formatted(account, hash, ts);
    }

    private static ObjectNode table(String table) {
        // Builds the loader config of type sql: the connection settings and the table to read
        // definitions from.
        ObjectNode node = Utils.jsonMapper.createObjectNode().put("type", "sql");
        node.putObject("params").put("url", URL).put("username", USER).put("password", PASSWORD).put("table", table);
        return node;
    }

    private static void clearRows() throws Exception {
        // json_value pulls the name or mid out of the stored JSON. The mids are bound as strings,
        // because json_value returns text.
        sql("delete from xdata_source where json_value(definition, '$.name') in (?, ?)", NET, AUTH);
        sql("delete from xdata_model where json_value(definition, '$.mid') in (?, ?)", "8801", "8802");
        sql("delete from xdata_label where label in (?, ?)", BLACK, VIP);
        sql("delete from xdata_weakness_password where password_sha2 in (?, ?, ?)", WEAK, STRONG_1, STRONG_2);
    }

    /**
     * Opens a fresh connection per statement and binds params in order to the 1-based
     * placeholders.
     */
    private static void sql(String statement, Object... params) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
             PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                prepared.setObject(i + 1, params[i]);
            }
            prepared.executeUpdate();
        }
    }

    private static String sha256(String text) {
        try {
            // Hex of the SHA-256 digest of the UTF-8 text. The checked exception is rethrown
            // unchecked so the method can initialise static fields.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
