/*
 * Checks whether a list or array value on the left holds exactly the same distinct elements as a
 * constant list or set on the right. Both sides become HashSets, so order and duplicates are
 * ignored. The right set is built on the first call and reused for later records. The constructor
 * rejects a right side not typed as a list or set.
 */
package com.selvinor.xdata.function.executor.array;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;
import com.selvinor.xdata.function.executor.ConstantExpressionExecutor;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

@Function(name = "equals", priority = 34)
public class ArrayEqualsExpressionExecutor extends BoolBinaryExpressionExecutor<List, Set> {

    private Set givenSet;

    public ArrayEqualsExpressionExecutor(ExpressionExecutor left, ConstantExpressionExecutor collection) {
        super(left, collection);
        if (!right.getReturnType().equals(VariableType.LIST)
                && !right.getReturnType().equals(VariableType.SET)) {
            throw new RuntimeException("The array 'equals' must be type of 'list' or 'set', but actual is '"
                    + collection.getReturnType().getName() + "'");
        }
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        if (leftResult == null) {
            // A null, empty or non-array, non-list left value gives false, even when the right
            // collection is also empty.
            return false;
        }

        Set leftSet = null;

        if (leftResult instanceof Object[]) {
            if (((Object[]) leftResult).length == 0) {
                return false;
            }
            leftSet = Sets.newHashSet((Object[]) leftResult);
        } else if (leftResult instanceof List) {
            if (((List) leftResult).size() == 0) {
                return false;
            }
            leftSet = Sets.newHashSet((List) leftResult);
        }

        if (givenSet == null) {
            // The right value is not flattened: a nested collection on the right stays a single
            // element and can only match an equal collection on the left.
            givenSet = Sets.newHashSet((Collection) right.execute(record, executionContext));
        }

        // Example: left [3,1,3] gives {1,3} and right [1,3] gives {1,3}, so the result is true. A
        // right side of [1,3,4] gives false.
        return leftSet != null && leftSet.equals(givenSet);
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
