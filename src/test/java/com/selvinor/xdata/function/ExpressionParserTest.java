/*
 * Builds expression trees by hand from record-slot variables and constants, turns them into
 * executors with ExpressionParser, and runs them over Records, each with a new ExecutionContext.
 * The four variables fix the row layout that run() relies on: user, port, bytes, admin. The tests
 * cover an and/or/not filter and the fids it leaves in the context, folding a list of conditions
 * into and or or, and the exceptions for an unknown operator or wrong operand types. They also
 * cover value equality of expressions and FunctionLoader's table of built-in operators keyed by
 * left operand type.
 */
package com.selvinor.xdata.function;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.exception.OperationNotSupportedException;
import com.selvinor.xdata.function.expression.AggregationExpression;
import com.selvinor.xdata.function.expression.ArrayExpression;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.ConstantExpression;
import com.selvinor.xdata.function.expression.Expression;
import com.selvinor.xdata.function.expression.UnaryExpression;
import com.selvinor.xdata.function.expression.VariableExpression;
import com.selvinor.xdata.function.expression.logical.AndExpression;
import com.selvinor.xdata.function.expression.logical.NotExpression;
import com.selvinor.xdata.function.expression.logical.OrExpression;

import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.selvinor.xdata.definition.VariableType.BOOL;
import static com.selvinor.xdata.definition.VariableType.DOUBLE;
import static com.selvinor.xdata.definition.VariableType.FLOAT;
import static com.selvinor.xdata.definition.VariableType.INT;
import static com.selvinor.xdata.definition.VariableType.LIST;
import static com.selvinor.xdata.definition.VariableType.LONG;
import static com.selvinor.xdata.definition.VariableType.OBJECT;
import static com.selvinor.xdata.definition.VariableType.SET;
import static com.selvinor.xdata.definition.VariableType.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExpressionParserTest {
    /**
     * The last argument is the variable's slot in the record's value array: 0 to 3.
     */
    private static final VariableExpression USER = new VariableExpression("user", STRING, 0);
    private static final VariableExpression PORT = new VariableExpression("port", INT, 1);
    private static final VariableExpression BYTES = new VariableExpression("bytes", LONG, 2);
    private static final VariableExpression ADMIN = new VariableExpression("admin", BOOL, 3);

    /**
     * The cast to Boolean holds only for executors whose return type is BOOL.
     */
    private static Boolean run(ExpressionExecutor executor, Object... row) {
        return (Boolean) executor.execute(new Record(row), new ExecutionContext());
    }

    @Test
    void filterOfAndOrNotAnswersEachRecordAndCollectsHitFids() {
        // (user equals "root" and port > 1024) or not (bytes <= 100)
        Expression rootOnHighPort = new AndExpression(
                new BinaryExpression(USER, new ConstantExpression("root", STRING), "equals", 1),
                new BinaryExpression(PORT, new ConstantExpression(1024, INT), ">", 2));
        // The trailing 1, 2 and 3 on the comparisons are fids, which the context collects when a
        // comparison answers true.
        Expression bigTransfer = new NotExpression(
                new BinaryExpression(BYTES, new ConstantExpression(100L, LONG), "<=", 3));
        ExpressionExecutor filter = ExpressionParser.parseExpression(new OrExpression(rootOnHighPort, bigTransfer));

        assertEquals(BOOL, filter.getReturnType());
        assertEquals(true, run(filter, "root", 2048, 10L, false));
        // 1024 is not > 1024, and bytes 100 is <= 100, so not gives false and both branches fail.
        assertEquals(false, run(filter, "root", 1024, 100L, false));
        assertEquals(false, run(filter, "guest", 2048, 100L, false));
        // 101 > 100 makes the inner comparison false, so not turns it true.
        assertEquals(true, run(filter, "guest", 80, 101L, false));
        // A null user fails equals, and bytes 50 keeps the right branch false.
        assertEquals(false, run(filter, null, 2048, 50L, false));
        // a missing boolean field is not TRUE, so "not" of it is
        assertEquals(true, run(ExpressionParser.parseExpression(new NotExpression(ADMIN)), "root", 80, 0L, null));

        // Only comparisons that answer true report their fid; a true left branch of "or" ends the
        // evaluation, so the right branch reports nothing.
        ExecutionContext context = new ExecutionContext();
        assertEquals(true, filter.execute(new Record(new Object[]{"root", 2048, 50L, false}), context));
        // root and 2048 make fids 1 and 2 true, so or stops before reaching fid 3.
        assertEquals(List.of(1, 2), context.getHitFids());
        context = new ExecutionContext();
        assertEquals(true, filter.execute(new Record(new Object[]{"root", 80, 500L, false}), context));
        // Fid 1 stays in the list even though its and fails on port 80. The right branch then
        // runs, but 500 <= 100 is false, so fid 3 is not added and not alone makes the answer
        // true.
        assertEquals(List.of(1), context.getHitFids());
    }

    @Test
    void triggerListsFoldIntoAndOr() {
        // These comparisons carry no fid argument.
        List<Expression> conditions = List.of(
                new BinaryExpression(PORT, new ConstantExpression(1024, INT), ">"),
                new BinaryExpression(USER, new ConstantExpression("root", STRING), "equals"),
                new BinaryExpression(ADMIN, new ConstantExpression(true, BOOL), "="));
        ExpressionExecutor all = ExpressionParser.parseExpressionsToAnd(conditions);
        ExpressionExecutor any = ExpressionParser.parseExpressionsToOr(conditions);

        // all needs port > 1024, user equal to root, and admin true.
        assertEquals(true, run(all, "root", 2048, 0L, true));
        assertEquals(false, run(all, "root", 2048, 0L, false));
        assertEquals(false, run(all, "guest", 2048, 0L, true));
        assertEquals(true, run(any, "guest", 80, 0L, true));
        assertEquals(true, run(any, "root", 80, 0L, false));
        // any answers false only when all three conditions fail.
        assertEquals(false, run(any, "guest", 80, 0L, false));

        // A list with one condition works too; subList(2, 3) holds only admin = true.
        ExpressionExecutor single = ExpressionParser.parseExpressionsToAnd(conditions.subList(2, 3));
        assertEquals(true, run(single, "guest", 80, 0L, true));
        assertEquals(false, run(single, "root", 2048, 0L, false));
    }

    @Test
    void unknownOperatorsUnsupportedTypesAndNonBooleanLogicFail() {
        // "~~" matches no built-in operator.
        assertThrows(OperationNotSupportedException.class, () -> ExpressionParser.parseExpression(
                new BinaryExpression(PORT, new ConstantExpression(1, INT), "~~")));
        // "=" has no string overload: strings compare with "equals".
        assertThrows(OperationNotSupportedException.class, () -> ExpressionParser.parseExpression(
                new BinaryExpression(USER, new ConstantExpression("root", STRING), "=")));
        // and rejects an operand that is not boolean, here the length of user.
        assertThrows(OperationNotSupportedException.class, () -> ExpressionParser.parseExpression(
                new AndExpression(new UnaryExpression(USER, "length"), new BinaryExpression(ADMIN, new ConstantExpression(true, BOOL), "="))));
    }

    @Test
    void expressionsBuiltAlikeAreEqual() {
        // Equality goes by content: two distinct arrays with equal elements give equal
        // expressions.
        assertEquals(new ArrayExpression(new Expression[]{new ConstantExpression("a", STRING), USER}),
                new ArrayExpression(new Expression[]{new ConstantExpression("a", STRING), USER}));
        // count() has no operand
        assertEquals(new AggregationExpression("count"), new AggregationExpression("count"));
        // Equal aggregation expressions also give equal hash codes.
        assertEquals(new AggregationExpression("count").hashCode(), new AggregationExpression("count").hashCode());
    }

    @Test
    void loaderFindsAnnotatedBuiltinsByOperandType() {
        // "=" is defined for the four number types and BOOL only, which is why the STRING case
        // above throws.
        assertEquals(EnumSet.of(INT, LONG, FLOAT, DOUBLE, BOOL), FunctionLoader.getBuiltinFunctionInfo("=").keySet());
        // Each entry in the table is keyed by the left operand's type and gives that overload's
        // return type.
        assertEquals(BOOL, FunctionLoader.getBuiltinFunctionInfo("=").get(LONG).getReturnType());
        assertEquals(BinaryExpression.class, FunctionLoader.getExpressionClass("="));
        assertEquals(UnaryExpression.class, FunctionLoader.getExpressionClass("isNull"));
        // An unknown operator gives null here instead of throwing.
        assertNull(FunctionLoader.getBuiltinFunctionInfo("~~"));

        // One name serves two families, told apart by the left operand's type.
        assertEquals(EnumSet.of(STRING, LIST), FunctionLoader.getBuiltinFunctionInfo("containsAll").keySet());
        // FilterParser converts a filter's value to the right operand type found here.
        assertEquals(SET, rightType("in", OBJECT));
        // With a STRING left side containsAny takes a LIST on the right; with a LIST left side it
        // takes a SET.
        assertEquals(LIST, rightType("containsAny", STRING));
        assertEquals(SET, rightType("containsAny", LIST));
        assertEquals(LIST, rightType("isInSubnets", STRING));
    }

    private static VariableType rightType(String op, VariableType leftType) {
        // The cast assumes that op is a binary operator defined for leftType, since binary entries
        // carry the right operand's type.
        return ((FunctionLoader.BuiltinBinaryFunctionInfo) FunctionLoader.getBuiltinFunctionInfo(op).get(leftType)).getRightGenericType();
    }
}
