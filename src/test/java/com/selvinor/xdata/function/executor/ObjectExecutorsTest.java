/*
 * Checks set membership with in and notIn, in both directions, and the null tests isNull and
 * isNotNull. Membership executors are built either from a constant set, or from a SET field tested
 * against a constant member. The tests also check that a list argument does not count as a set.
 * The null tests share one ExecutionContext across two executors to check which fids are recorded
 * as hits.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.ConstantExpression;
import com.selvinor.xdata.function.expression.UnaryExpression;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static com.selvinor.xdata.definition.VariableType.INT;
import static com.selvinor.xdata.definition.VariableType.SET;
import static com.selvinor.xdata.definition.VariableType.STRING;
import static com.selvinor.xdata.function.FunctionTestSupport.field;
import static com.selvinor.xdata.function.FunctionTestSupport.filter;
import static com.selvinor.xdata.function.FunctionTestSupport.hit;
import static com.selvinor.xdata.function.FunctionTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObjectExecutorsTest {

    @Test
    void inAndNotInAgainstAConstantSet() {
        // Each executor gets its own mutable HashSet copy of the members.
        ExpressionExecutor in = filter(STRING, "in", new HashSet<>(Set.of("a", "b")), SET);
        ExpressionExecutor notIn = filter(STRING, "notIn", new HashSet<>(Set.of("a", "b")), SET);
        assertTrue(hit(in, "b"));
        assertFalse(hit(notIn, "b"));
        assertFalse(hit(in, "c"));
        assertTrue(hit(notIn, "c"));
        // Null is neither in nor out: both operators answer false.
        assertFalse(hit(in, null));
        assertFalse(hit(notIn, null));

        // Values are matched by equality, not identity.
        ExpressionExecutor ports = filter(INT, "in", new HashSet<>(Set.of(8080, 8443)), SET);
        assertTrue(hit(ports, Integer.valueOf(8443)));
        assertFalse(hit(ports, 443));
    }

    @Test
    void inLooksIntoASetFieldAndNeedsASet() {
        // Here the set is the record field and the constant is the member looked for, the reverse
        // of the filter cases above.
        ExpressionExecutor hasAdmin = parse(new BinaryExpression(
                field(SET), new ConstantExpression("admin", STRING), "in"));
        assertTrue(hit(hasAdmin, Set.of("admin", "ops")));
        assertFalse(hit(hasAdmin, Set.of("ops")));

        // A list is not a set: neither operator answers true.
        assertFalse(hit(filter(STRING, "in", List.of("a"), SET), "a"));
        // notIn also answers false for a value absent from the list, so it does not invert in when
        // the argument is not a set.
        assertFalse(hit(filter(STRING, "notIn", List.of("a"), SET), "b"));
    }

    @Test
    void isNullAndIsNotNullReportTheirFidOnlyWhenTrue() {
        // The last constructor argument is the fid: 7 for isNull and 8 for isNotNull. The context
        // records it when that executor answers true.
        ExpressionExecutor isNull = parse(new UnaryExpression(field(STRING), "isNull", 7));
        ExpressionExecutor isNotNull = parse(new UnaryExpression(field(STRING), "isNotNull", 8));

        ExecutionContext context = new ExecutionContext();
        assertEquals(true, isNull.execute(new Record(new Object[]{null}), context));
        assertEquals(false, isNotNull.execute(new Record(new Object[]{null}), context));
        // Only the executor that returned true added its fid, so a null value leaves exactly [7].
        assertEquals(List.of(7), context.getHitFids());

        context = new ExecutionContext();
        // An empty string counts as not null, so this time only fid 8 is recorded in the new
        // context.
        assertEquals(false, isNull.execute(new Record(new Object[]{""}), context));
        assertEquals(true, isNotNull.execute(new Record(new Object[]{""}), context));
        assertEquals(List.of(8), context.getHitFids());
    }
}
