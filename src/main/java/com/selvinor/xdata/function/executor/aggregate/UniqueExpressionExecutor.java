/*
 * Aggregate that counts distinct operand values: each execute evaluates the operand and adds the
 * value to a hash set, getResult returns the set's size, and reset empties it.
 */
package com.selvinor.xdata.function.executor.aggregate;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.annotation.FunctionType;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.UnaryExpressionExecutor;
import com.google.common.collect.Sets;

import java.util.Set;

@Function(name = "unique", priority = 20, type = FunctionType.Aggregate)
public class UniqueExpressionExecutor extends UnaryExpressionExecutor<Object> implements AggregateNumericExpressionExecutor<Integer> {
    /**
     * Duplicates are decided by equals and hashCode; all null results share one slot.
     */
    private Set<Object> collector = Sets.newHashSet();

    public UniqueExpressionExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    public Object execute(Record record, ExecutionContext executionContext) {
        Object result = this.expressionExecutor.execute(record, executionContext);

        // With operand values "a", "b", "a" the set holds two elements, so getResult returns 2.
        collector.add(result);

        // Returns the live set itself, so a caller holding it sees later additions and the clear
        // done by reset.
        return collector;
    }

    @Override
    public Integer getResult() {
        return collector.size();
    }

    @Override
    public void reset() {
        this.collector.clear();
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.INT;
    }

    @Override
    public UniqueExpressionExecutor clone() {
        // The new instance shares the operand executor but gets its own empty set from the field
        // initializer; name, field name and fid are not copied.
        return new UniqueExpressionExecutor(this.expressionExecutor);
    }
}
