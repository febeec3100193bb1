/*
 * Builds aggregation executors through ExpressionParser, feeds them one-field records, and reads
 * getResult() before and after reset(). Each executor keeps running state across execute() calls,
 * so in every test the order of feeding, reading and resetting decides the expected value. The
 * tests cover count, sum for each field type, counting and listing distinct values, and a trigger
 * whose supplier reads a count's live result.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.ExpressionParser;
import com.selvinor.xdata.function.executor.aggregate.AggregateExpressionExecutor;
import com.selvinor.xdata.function.expression.AggregationExpression;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.ConstantExpression;
import com.selvinor.xdata.function.expression.SupplierExpression;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.selvinor.xdata.definition.VariableType.DOUBLE;
import static com.selvinor.xdata.definition.VariableType.INT;
import static com.selvinor.xdata.definition.VariableType.LONG;
import static com.selvinor.xdata.definition.VariableType.STRING;
import static com.selvinor.xdata.function.FunctionTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Aggregations as AggregateRuleParser builds them: an operator over a record field, or over
 * nothing for count.
 */
class AggregateExecutorsTest {

    private static AggregateExpressionExecutor<?> aggregate(AggregationExpression expression) {
        // The cast assumes that parsing an AggregationExpression yields an
        // AggregateExpressionExecutor.
        return (AggregateExpressionExecutor<?>) ExpressionParser.parseExpression(expression);
    }

    private static AggregateExpressionExecutor<?> aggregate(String op, VariableType fieldType) {
        // The field sits at index 0, matching the one-value records that feed() builds.
        return aggregate(new AggregationExpression(op, field(fieldType)));
    }

    private static void feed(AggregateExpressionExecutor<?> executor, Object... values) {
        for (Object value : values) {
            // Each value becomes a one-field record. The context is thrown away, so only the
            // executor's own state carries over.
            executor.execute(new Record(new Object[]{value}), new ExecutionContext());
        }
    }

    @Test
    void countCountsEveryRecordUntilReset() {
        AggregateExpressionExecutor<?> count = aggregate(new AggregationExpression("count"));
        // count takes every record, the null included, so three records give 3.
        feed(count, "a", null, "a");
        assertEquals(3, count.getResult());
        // reset() brings the count back to 0, and counting then starts over.
        count.reset();
        assertEquals(0, count.getResult());
        feed(count, "b");
        assertEquals(1, count.getResult());
    }

    @Test
    void sumKeepsTheFieldTypeAndSkipsNulls() {
        AggregateExpressionExecutor<?> ints = aggregate("sum", INT);
        // The null is skipped, giving 5 + 7 = 12, kept as an int.
        feed(ints, 5, null, 7);
        assertEquals(12, ints.getResult());
        ints.reset();
        feed(ints, 1);
        assertEquals(1, ints.getResult());

        AggregateExpressionExecutor<?> longs = aggregate("sum", LONG);
        // Both values lie beyond the int range, and their sum 7000000001 stays exact as a long.
        feed(longs, 3_000_000_000L, null, 4_000_000_001L);
        assertEquals(7_000_000_001L, longs.getResult());
        longs.reset();
        // A reset long sum reads 0L, a Long, so it does not equal an int zero.
        assertEquals(0L, longs.getResult());

        AggregateExpressionExecutor<?> doubles = aggregate("sum", DOUBLE);
        feed(doubles, 0.5d, 0.25d, null);
        // 0.5 + 0.25 is exact in binary, so the double compares equal without a tolerance.
        assertEquals(0.75d, doubles.getResult());
        doubles.reset();
        feed(doubles, 2.5d);
        assertEquals(2.5d, doubles.getResult());
    }

    @Test
    void uniqueCountsAndUniqueValuesListDistinctValues() {
        AggregateExpressionExecutor<?> unique = aggregate("unique", STRING);
        // new String("a") equals "a", so it adds nothing new, and the two nulls count once. a, b
        // and null make 3.
        feed(unique, "a", "b", new String("a"), null, null);
        assertEquals(3, unique.getResult());
        unique.reset();
        assertEquals(0, unique.getResult());
        feed(unique, "a");
        assertEquals(1, unique.getResult());

        AggregateExpressionExecutor<?> values = aggregate("uniqueValues", STRING);
        feed(values, "b", "a", new String("b"));
        // Values keep the order they were first seen in: b, then a, and the second b is dropped.
        assertEquals(List.of("b", "a"), values.getResult());
        values.reset();
        assertEquals(List.of(), values.getResult());
        feed(values, "c");
        assertEquals(List.of("c"), values.getResult());
    }

    @Test
    void triggerReadsTheLiveResultAndRecordsIt() {
        // "count >= 3", built the way AggregateRuleParser builds a trigger.
        AggregateExpressionExecutor<?> count = aggregate(new AggregationExpression("count"));
        // The supplier reads count's result each time the trigger runs, so the trigger sees the
        // live value. "cnt" is the name that value is recorded under.
        ExpressionExecutor trigger = ExpressionParser.parseExpressionsToAnd(List.of(new BinaryExpression(
                new SupplierExpression(() -> count.getResult(), count.getReturnType(), "cnt"),
                new ConstantExpression(3, INT), ">=")));

        feed(count, "a", "b");
        // The trigger reads no record, so null is passed. Two records give 2, which is below 3.
        assertEquals(false, trigger.execute(null, new ExecutionContext()));
        feed(count, "c");
        ExecutionContext context = new ExecutionContext();
        assertEquals(true, trigger.execute(null, context));
        // A true comparison records the supplier's value under its name in the context.
        assertEquals(Map.of("cnt", 3), context.getHitValues());
        count.reset();
        // After reset() the supplier reads 0 again, so the trigger answers false.
        assertEquals(false, trigger.execute(null, new ExecutionContext()));
    }
}
