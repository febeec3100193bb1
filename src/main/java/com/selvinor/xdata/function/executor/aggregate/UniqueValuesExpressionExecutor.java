/*
 * Aggregate that gathers the distinct operand values in first-seen order: each execute adds the
 * evaluated value to a linked hash set, getResult copies the set into a new list, and reset
 * empties it.
 */
package com.selvinor.xdata.function.executor.aggregate;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.annotation.FunctionType;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.UnaryExpressionExecutor;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

@Function(name = "uniqueValues", priority = 20, type = FunctionType.Aggregate)
public class UniqueValuesExpressionExecutor extends UnaryExpressionExecutor<Object> implements AggregateExpressionExecutor<List> {
    /**
     * A LinkedHashSet keeps first-insertion order, so the values "b", "a", "b" give the list [b,
     * a].
     */
    private Set<Object> collector = Sets.newLinkedHashSet();

    public UniqueValuesExpressionExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    public Object execute(Record record, ExecutionContext executionContext) {
        Object result = this.expressionExecutor.execute(record, executionContext);

        collector.add(result);

        // Returns the live set itself, not a copy, so a caller holding it sees later additions.
        return collector;
    }

    @Override
    public List<Object> getResult() {
        // Copying means a returned list is unaffected by later execute or reset calls on this
        // executor.
        return Lists.newArrayList(this.collector);
    }

    @Override
    public void reset() {
        this.collector.clear();
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.LIST;
    }

    @Override
    public UniqueValuesExpressionExecutor clone() {
        // The new instance shares the operand executor but starts with its own empty set; name,
        // field name and fid are not copied.
        return new UniqueValuesExpressionExecutor(this.expressionExecutor);
    }
}
