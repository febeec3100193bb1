/*
 * Checks the list operators by building each one as a filter on a LIST field against a HashSet
 * constant, then running it on one-field records. A constant element that is itself a list acts as
 * a group: containsAll flattens the groups into one required set, while containsAny and equalsAny
 * need one whole group to match. The record value may be a List or an Object[]; a null field or a
 * single non-array value answers false.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.function.ExpressionExecutor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static com.selvinor.xdata.definition.VariableType.LIST;
import static com.selvinor.xdata.definition.VariableType.SET;
import static com.selvinor.xdata.function.FunctionTestSupport.filter;
import static com.selvinor.xdata.function.FunctionTestSupport.hit;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A list field against a constant hash set, as FilterParser builds it for the array operators.
 */
class ArrayExecutorsTest {

    private static ExpressionExecutor array(String op, Set<?> value) {
        // The values are copied into a HashSet so the constant takes the form the class comment
        // gives for FilterParser.
        return filter(LIST, op, new HashSet<>(value), SET);
    }

    @Test
    void containsAllNeedsEveryGivenValueAndFlattensNestedOnes() {
        ExpressionExecutor containsAll = array("containsAll", Set.of("a", "b"));
        assertTrue(hit(containsAll, List.of("c", "b", "a")));
        assertTrue(hit(containsAll, new Object[]{"b", "a"}));
        // c does not make up for the missing b.
        assertFalse(hit(containsAll, List.of("a", "c")));
        // An empty list answers false, and so does a null field below.
        assertFalse(hit(containsAll, List.of()));
        assertFalse(hit(containsAll, null));
        // a list field whose record holds a single value instead of an array
        assertFalse(hit(containsAll, "a"));

        // The nested list is flattened, so the field must hold a, b and c.
        ExpressionExecutor nested = array("containsAll", Set.of(List.of("a", "b"), "c"));
        assertTrue(hit(nested, List.of("a", "b", "c")));
        assertFalse(hit(nested, List.of("a", "b")));
    }

    @Test
    void containsAnyNeedsOneWholeGroup() {
        // Groups: "a and x", or "c".
        ExpressionExecutor containsAny = array("containsAny", Set.of(List.of("a", "x"), "c"));
        assertTrue(hit(containsAny, List.of("c")));
        assertTrue(hit(containsAny, List.of("z", "x", "a")));
        // a without x completes no group.
        assertFalse(hit(containsAny, List.of("a", "b")));
        assertFalse(hit(containsAny, List.of()));
    }

    @Test
    void equalsAndEqualsAnyCompareAsSets() {
        ExpressionExecutor equals = array("equals", Set.of("a", "b"));
        // Order and duplicates do not matter: b, a, a as a set is {a, b}.
        assertTrue(hit(equals, List.of("b", "a", "a")));
        assertFalse(hit(equals, List.of("a")));
        // An extra element breaks equality just as a missing one does.
        assertFalse(hit(equals, List.of("a", "b", "c")));

        ExpressionExecutor equalsAny = array("equalsAny", Set.of(List.of("a", "b"), List.of("c")));
        assertTrue(hit(equalsAny, List.of("b", "a")));
        assertTrue(hit(equalsAny, new Object[]{"c"}));
        assertFalse(hit(equalsAny, List.of("a")));
        // a and c together match neither group exactly.
        assertFalse(hit(equalsAny, List.of("a", "c")));
    }

    @Test
    void haveIntersectionAndItsNegation() {
        ExpressionExecutor have = array("haveIntersection", Set.of("a", "b"));
        ExpressionExecutor notHave = array("notHaveIntersection", Set.of("a", "b"));
        assertTrue(hit(have, new Object[]{"x", "b"}));
        assertFalse(hit(notHave, new Object[]{"x", "b"}));
        assertFalse(hit(have, new Object[]{"x"}));
        assertTrue(hit(notHave, new Object[]{"x"}));
        assertFalse(hit(have, null));
        // A null field answers false for both operators, so notHaveIntersection is not the plain
        // negation of haveIntersection here.
        assertFalse(hit(notHave, null));
        // a JSON array in a record is a List
        assertTrue(hit(have, List.of("x", "b")));
        assertTrue(hit(notHave, List.of("x")));

        // An empty constant set answers false for both operators, even though the field shares
        // nothing with it.
        assertFalse(hit(array("haveIntersection", Set.of()), new Object[]{"a"}));
        assertFalse(hit(array("notHaveIntersection", Set.of()), new Object[]{"a"}));
    }
}
