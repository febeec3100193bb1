/*
 * Checks the number and boolean comparison filters by building "field op constant" for each type
 * and operator, then running it on values just below, equal to and just above the constant.
 * EXPECTED gives the three answers for each operator, numbers() supplies the values for each type
 * together with the operators that type has, and copy() makes the equal case compare two distinct
 * boxes. A null field is checked as well and must answer false.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static com.selvinor.xdata.definition.VariableType.BOOL;
import static com.selvinor.xdata.definition.VariableType.DOUBLE;
import static com.selvinor.xdata.definition.VariableType.FLOAT;
import static com.selvinor.xdata.definition.VariableType.INT;
import static com.selvinor.xdata.definition.VariableType.LONG;
import static com.selvinor.xdata.function.FunctionTestSupport.filter;
import static com.selvinor.xdata.function.FunctionTestSupport.hit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class CompareExecutorsTest {
    /**
     * Answers for a field just below, equal to and just above the constant.
     */
    private static final Map<String, List<Boolean>> EXPECTED = Map.of(
            "=", List.of(false, true, false),
            "!=", List.of(true, false, true),
            ">", List.of(false, false, true),
            ">=", List.of(false, true, true),
            "<", List.of(true, false, false),
            "<=", List.of(true, true, false));

    static Stream<Arguments> numbers() {
        // Boxed values above the Integer/Long cache, so the field and the constant are different
        // objects with equal values.
        return Stream.of(
                Arguments.of(INT, 999, 1000, 1001, List.of("=", "!=", ">", ">=", "<", "<=")),
                Arguments.of(LONG, 4_999_999_999L, 5_000_000_000L, 5_000_000_001L, List.of("=", "!=", ">", ">=", "<", "<=")),
                Arguments.of(FLOAT, 0.4f, 0.5f, 0.6f, List.of("=", "!=", ">", ">=", "<", "<=")),
                // There is no "!=" for double.
                Arguments.of(DOUBLE, -0.25d, 1000.5d, 1000.75d, List.of("=", ">", ">=", "<", "<=")));
    }

    @ParameterizedTest
    @MethodSource("numbers")
    void numericOperatorsAtTheBoundary(VariableType type, Object below, Object equal, Object above, List<String> ops) {
        for (String op : ops) {
            // In every case the field and the constant have the same type.
            ExpressionExecutor executor = filter(type, op, equal, type);
            // copy(equal) makes a new box, so = must compare values rather than identity. For INT,
            // 999, a new 1000 and 1001 give one answer each.
            List<Boolean> actual = List.of(hit(executor, below), hit(executor, copy(equal)), hit(executor, above));
            assertEquals(EXPECTED.get(op), actual, type + " " + op);
            // A null field answers false for every operator, != included.
            assertFalse(hit(executor, null), type + " " + op + " with a null field");
        }
    }

    @Test
    void booleanEqualsAndNotEquals() {
        ExpressionExecutor isTrue = filter(BOOL, "=", true, BOOL);
        ExpressionExecutor isNotTrue = filter(BOOL, "!=", true, BOOL);
        // For a null field both "= true" and "!= true" answer false.
        assertEquals(List.of(true, false, false), List.of(hit(isTrue, true), hit(isTrue, false), hit(isTrue, null)));
        assertEquals(List.of(false, true, false), List.of(hit(isNotTrue, true), hit(isNotTrue, false), hit(isNotTrue, null)));
    }

    /**
     * A new box holding the same value.
     */
    @SuppressWarnings({"deprecation", "removal"})
    private static Object copy(Object value) {
        // Only the four boxed number types are expected here; any other value falls through to the
        // Double cast.
        if (value instanceof Integer) {
            // The deprecated constructors always allocate a new object, unlike valueOf, which may
            // return a cached one.
            return new Integer((Integer) value);
        } else if (value instanceof Long) {
            return new Long((Long) value);
        } else if (value instanceof Float) {
            return new Float((Float) value);
        }
        return new Double((Double) value);
    }
}
