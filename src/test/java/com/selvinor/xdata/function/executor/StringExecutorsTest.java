/*
 * Checks the string operators. Each executor is built once, with a single STRING constant through
 * text or a LIST of candidates through anyOf, then tested against sample values with hit. Cases
 * cover exact and case-insensitive equality, substring, prefix and suffix tests, and their any/all
 * list forms, including empty lists. Regex search and the length operator feeding a comparison are
 * also covered. Many operators, negated ones included, are checked to answer false on null.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.ConstantExpression;
import com.selvinor.xdata.function.expression.UnaryExpression;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.selvinor.xdata.definition.VariableType.INT;
import static com.selvinor.xdata.definition.VariableType.LIST;
import static com.selvinor.xdata.definition.VariableType.STRING;
import static com.selvinor.xdata.function.FunctionTestSupport.field;
import static com.selvinor.xdata.function.FunctionTestSupport.filter;
import static com.selvinor.xdata.function.FunctionTestSupport.hit;
import static com.selvinor.xdata.function.FunctionTestSupport.parse;
import static com.selvinor.xdata.function.FunctionTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringExecutorsTest {

    private static ExpressionExecutor text(String op, String value) {
        return filter(STRING, op, value, STRING);
    }

    private static ExpressionExecutor anyOf(String op, String... values) {
        return filter(STRING, op, List.of(values), LIST);
    }

    @Test
    void equalsNotEqualsAndEqualIgnoreCase() {
        ExpressionExecutor equals = text("equals", "Root");
        // new String makes a distinct object, so a match shows that equals compares content. The
        // next line shows that the comparison is case-sensitive.
        assertTrue(hit(equals, new String("Root")));
        assertFalse(hit(equals, "root"));
        assertFalse(hit(equals, null));

        ExpressionExecutor notEquals = text("notEquals", "Root");
        assertTrue(hit(notEquals, "root"));
        assertFalse(hit(notEquals, new String("Root")));
        // Null answers false even for notEquals, so notEquals is not the plain inverse of equals.
        assertFalse(hit(notEquals, null));

        ExpressionExecutor ignoreCase = text("equalIgnoreCase", "Root");
        assertTrue(hit(ignoreCase, "rOOT"));
        // Roo is missing one letter, so equalIgnoreCase needs the whole string to match, not just
        // a prefix.
        assertFalse(hit(ignoreCase, "Roo"));
        assertFalse(hit(ignoreCase, null));
    }

    @Test
    void containsStartsWithAndEndsWith() {
        assertTrue(hit(text("contains", "-pa"), "order-paid"));
        assertFalse(hit(text("contains", "refund"), "order-paid"));
        // Even the empty substring, which every string contains, does not match a null value.
        assertFalse(hit(text("contains", ""), null));

        assertTrue(hit(text("notContains", "refund"), "order-paid"));
        assertFalse(hit(text("notContains", "paid"), "order-paid"));
        assertFalse(hit(text("notContains", "refund"), null));

        assertTrue(hit(text("startsWith", "order"), "order-paid"));
        assertFalse(hit(text("startsWith", "paid"), "order-paid"));

        assertTrue(hit(text("endsWith", "paid"), "order-paid"));
        assertFalse(hit(text("endsWith", "order"), "order-paid"));
    }

    @Test
    void containsAnyAllAndNotContainsAny() {
        ExpressionExecutor containsAny = anyOf("containsAny", "refund", "paid");
        assertTrue(hit(containsAny, "order-paid"));
        assertFalse(hit(containsAny, "order-open"));
        // With an empty candidate list no entry can match, so containsAny is false.
        assertFalse(hit(anyOf("containsAny"), "order-paid"));

        ExpressionExecutor containsAll = anyOf("containsAll", "order", "paid");
        // The words appear in reverse order, so containsAll checks each candidate on its own
        // rather than as a sequence.
        assertTrue(hit(containsAll, "paid order"));
        assertFalse(hit(containsAll, "order-open"));
        // An empty list makes containsAll false rather than vacuously true.
        assertFalse(hit(anyOf("containsAll"), "order-paid"));

        ExpressionExecutor notContainsAny = anyOf("notContainsAny", "refund", "void");
        assertTrue(hit(notContainsAny, "order-paid"));
        assertFalse(hit(notContainsAny, "order-void"));
        assertFalse(hit(notContainsAny, null));
        // Likewise, an empty list makes notContainsAny false, even though the value contains none
        // of the list's entries.
        assertFalse(hit(anyOf("notContainsAny"), "order-paid"));
    }

    @Test
    void startsWithAnyAndEndsWithAnyWithTheirNegations() {
        assertTrue(hit(anyOf("startsWithAny", "img_", "doc_"), "doc_1"));
        // tmp_doc_1 contains doc_ but not at the start, so it fails startsWithAny and passes the
        // negation.
        assertFalse(hit(anyOf("startsWithAny", "img_", "doc_"), "tmp_doc_1"));
        assertTrue(hit(anyOf("notStartsWithAny", "img_", "doc_"), "tmp_doc_1"));
        assertFalse(hit(anyOf("notStartsWithAny", "img_", "doc_"), "img_2"));
        assertFalse(hit(anyOf("notStartsWithAny", "img_"), null));

        assertTrue(hit(anyOf("endsWithAny", ".csv", ".txt"), "a.txt"));
        // a.txt.log contains .txt but ends with .log, so it fails endsWithAny and passes
        // notEndsWithAny.
        assertFalse(hit(anyOf("endsWithAny", ".csv", ".txt"), "a.txt.log"));
        assertTrue(hit(anyOf("notEndsWithAny", ".csv", ".txt"), "a.txt.log"));
        assertFalse(hit(anyOf("notEndsWithAny", ".csv", ".txt"), "a.csv"));
        assertFalse(hit(anyOf("notEndsWithAny"), "a.log"));
    }

    @Test
    void regexFindsAnywhereUnlessAnchored() {
        // The pattern is found inside the value: admin7 matches adm, the optional in, and one
        // digit. In admin; no digit follows either adm or admin.
        assertTrue(hit(text("regex", "adm(in)?\\d"), "user=admin7;"));
        assertFalse(hit(text("regex", "adm(in)?\\d"), "user=admin;"));
        // With anchors the whole value must match, so the leading x makes it fail.
        assertFalse(hit(text("regex", "^admin\\d$"), "xadmin7"));
        assertFalse(hit(text("regex", "."), null));
        // A blank pattern is rejected when the executor is built.
        assertThrows(RuntimeException.class, () -> text("regex", "  "));
    }

    @Test
    void lengthFeedsAComparison() {
        ExpressionExecutor length = parse(new UnaryExpression(field(STRING), "length"));
        assertEquals(5, run(length, "hello"));
        // Null counts as length 0 rather than null.
        assertEquals(0, run(length, null));

        ExpressionExecutor longerThanFour = parse(new BinaryExpression(
                new UnaryExpression(field(STRING), "length"), new ConstantExpression(4, INT), ">"));
        // hello has length 5 and hell has length 4, so only the first passes > 4.
        assertTrue(hit(longerThanFour, "hello"));
        assertFalse(hit(longerThanFour, "hell"));
    }
}
