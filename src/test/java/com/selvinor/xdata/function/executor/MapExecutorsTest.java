/*
 * Checks the get_map_* operators, which read a value from a map field by a JSONPath-style path and
 * convert it to the type the operator names. Most cases run against the fixed RAW map through get,
 * which gives the path as a STRING constant. One test takes the path from a second record slot
 * instead. The last test feeds the extracted values into =, equals and > comparisons.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.ConstantExpression;
import com.selvinor.xdata.function.expression.VariableExpression;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.selvinor.xdata.definition.VariableType.INT;
import static com.selvinor.xdata.definition.VariableType.MAP;
import static com.selvinor.xdata.definition.VariableType.STRING;
import static com.selvinor.xdata.function.FunctionTestSupport.field;
import static com.selvinor.xdata.function.FunctionTestSupport.filter;
import static com.selvinor.xdata.function.FunctionTestSupport.hit;
import static com.selvinor.xdata.function.FunctionTestSupport.parse;
import static com.selvinor.xdata.function.FunctionTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MapExecutorsTest {
    /**
     * Port and ok are held as strings, so the typed getters must convert them. Ratio is a double
     * that is read both as double and as float. User nests two map levels for the path tests.
     */
    private static final Map<String, Object> RAW = Map.of(
            "port", "8080",
            "ok", "true",
            "ratio", 0.5,
            "tags", List.of("x", "y"),
            "user", Map.of("name", "root", "uid", 0, "login", Map.of("ts", 1700000000000L, "ok", false)));

    /**
     * Builds a new executor on each call and runs it on RAW, returning whatever the operator
     * produced, including null.
     */
    private static Object get(String op, String path) {
        return run(filter(MAP, op, path, STRING), RAW);
    }

    @Test
    void topLevelKeysAreReadAndConverted() {
        // The string 8080 comes back as Integer 8080 or Long 8080L depending on the operator, and
        // unchanged as a string from get_map_string.
        assertEquals(8080, get("get_map_int", "$.port"));
        assertEquals(8080L, get("get_map_long", "$.port"));
        assertEquals("8080", get("get_map_string", "$.port"));
        assertEquals(true, get("get_map_boolean", "$.ok"));
        assertEquals(0.5d, get("get_map_double", "$.ratio"));
        assertEquals(0.5f, get("get_map_float", "$.ratio"));
        assertEquals(List.of("x", "y"), get("get_map_list", "$.tags"));
        // An absent key yields null rather than an error.
        assertNull(get("get_map_string", "$.missing"));
    }

    @Test
    void nestedPathsGoThroughJsonPath() {
        assertEquals("root", get("get_map_string", "$.user.name"));
        // uid holds 0, which must come back as the number 0, not as null.
        assertEquals(0, get("get_map_int", "$.user.uid"));
        assertEquals(1700000000000L, get("get_map_long", "$.user.login.ts"));
        assertEquals(false, get("get_map_boolean", "$.user.login.ok"));
        // get_map_map returns the nested map itself, and its ts entry keeps its long value.
        assertEquals(1700000000000L, ((Map<?, ?>) get("get_map_map", "$.user.login")).get("ts"));
        assertEquals("root", get("get_map_object", "$.user.name"));
    }

    @Test
    void pathFromAnotherFieldIsReadPerRecord() {
        // The path comes from record slot 1 through the VariableExpression, so each record can ask
        // for a different path. The record puts the map first and the path second.
        ExpressionExecutor byField = parse(new BinaryExpression(field(MAP), new VariableExpression("path", STRING, 1), "get_map_string"));
        assertEquals("root", byField.execute(new Record(new Object[]{RAW, "$.user.name"}), new ExecutionContext()));
        assertEquals("8080", byField.execute(new Record(new Object[]{RAW, "$.port"}), new ExecutionContext()));
    }

    @Test
    void mapValuesFeedComparisons() {
        // The inner get_map_int result becomes the left operand of =. RAW, whose user.uid is 0,
        // matches; guest, with uid 1000, does not.
        ExpressionExecutor rootUid = parse(new BinaryExpression(
                new BinaryExpression(field(MAP), new ConstantExpression("$.user.uid", STRING), "get_map_int"),
                new ConstantExpression(0, INT), "="));
        ExpressionExecutor rootName = parse(new BinaryExpression(
                new BinaryExpression(field(MAP), new ConstantExpression("$.user.name", STRING), "get_map_string"),
                new ConstantExpression("root", STRING), "equals"));
        assertTrue(hit(rootUid, RAW));
        assertTrue(hit(rootName, RAW));
        Map<String, Object> guest = Map.of("user", Map.of("name", "guest", "uid", 1000));
        assertFalse(hit(rootUid, guest));
        assertFalse(hit(rootName, guest));

        // A missing top-level key reads as null, so the comparison answers false.
        ExpressionExecutor portSet = parse(new BinaryExpression(
                new BinaryExpression(field(MAP), new ConstantExpression("$.port", STRING), "get_map_int"),
                new ConstantExpression(0, INT), ">"));
        // RAW's port is the string 8080, which is converted to 8080 before the > 0 test. Guest has
        // no port key at all.
        assertTrue(hit(portSet, RAW));
        assertFalse(hit(portSet, guest));
    }
}
