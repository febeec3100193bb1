/*
 * Returns true when the distinct values of a list or array on the left equal, as a set, one of the
 * collections listed in a constant list or set on the right. The left value is turned into a
 * HashSet on each call. The right collections are turned into sets on the first call and kept.
 * Order and duplicates never matter. A null, empty or unsupported left value gives false, as does
 * a right side with no elements.
 */
package com.selvinor.xdata.function.executor.array;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;
import com.selvinor.xdata.function.executor.ConstantExpressionExecutor;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

@Function(name = "equalsAny", priority = 36)
public class ArrayEqualsAnyExpressionExecutor extends BoolBinaryExpressionExecutor<List, Set> {

    private List<Set> givenSetList;

    public ArrayEqualsAnyExpressionExecutor(ExpressionExecutor left, ConstantExpressionExecutor collection) {
        super(left, collection);
        if (!right.getReturnType().equals(VariableType.LIST)
                && !right.getReturnType().equals(VariableType.SET)) {
            throw new RuntimeException("The array 'equalsAny' must be type of 'list' or 'set', but actual is '"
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

        if (givenSetList == null) {
            givenSetList = getGivenSetList((Collection) right.execute(record, executionContext));
        }

        if (leftSet != null) {
            for (Set givenSet : givenSetList) {
                // Example: left [2,1,1] becomes {1,2}, and right [[1,2],[3]] yields {1,2} and {3}.
                // The first equals leftSet, so the result is true.
                if (leftSet.equals(givenSet)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }

    private List<Set> getGivenSetList(Collection collection) {
        List<Set> setList = Lists.newArrayList();

        for (Object c : collection) {
            // Every element of the right value must itself be a collection. A plain element fails
            // this cast with ClassCastException, whereas containsAny wraps such an element in a
            // one-element set.
            setList.add(Sets.newHashSet((Collection) c));
        }

        return setList;
    }
}
