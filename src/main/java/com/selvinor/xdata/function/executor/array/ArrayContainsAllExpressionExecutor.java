/*
 * Decides whether a list or array value on the left holds every element named by a constant list
 * or set on the right. The left values are copied into a HashSet on each call. The right value is
 * read once, flattened one level into givenSet, and reused for every later record. A null, empty
 * or non-array, non-list left value gives false, and so does an empty given set.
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

@Function(name = "containsAll", priority = 35)
public class ArrayContainsAllExpressionExecutor extends BoolBinaryExpressionExecutor<List, Set> {

    /**
     * Filled on the first call and never cleared, so it relies on the right side returning the
     * same collection every time.
     */
    private Set givenSet;

    public ArrayContainsAllExpressionExecutor(ExpressionExecutor left, ConstantExpressionExecutor collection) {
        super(left, collection);
        if (!right.getReturnType().equals(VariableType.LIST)
                && !right.getReturnType().equals(VariableType.SET)) {
            throw new RuntimeException("The array 'containsAll' must be type of 'list' or 'set', but actual is '"
                    + collection.getReturnType().getName() + "'");
        }
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        if (leftResult == null) {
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
            givenSet = getGivenSet((Collection) right.execute(record, executionContext));
        }

        if (givenSet.isEmpty()) {
            return false;
        }

        if (leftSet != null) {
            // Example: left [1,2,3,4] and right [[1,2],3] give givenSet {1,2,3}, and every element
            // is present, so the result is true. A right side of [5] gives false.
            for (Object element : givenSet) {
                if (!leftSet.contains(element)) {
                    return false;
                }
            }
        }

        // leftSet is still null here only when the left value was neither an array nor a List, and
        // that case counts as false.
        return leftSet != null;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }

    private Set getGivenSet(Collection collection) {
        Set setValues = Sets.newHashSet();

        for (Object c : collection) {
            // Nested collections are merged in one level deep, and other elements are added as
            // themselves.
            if(c instanceof Collection){
                setValues.addAll((Collection) c);
            }else{
                setValues.add(c);
            }
        }

        return setValues;
    }
}
