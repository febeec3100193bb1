/*
 * Tests a list or array value on the left against groups taken from a constant list or set on the
 * right, and returns true as soon as one group lies wholly inside the left values. Each nested
 * collection on the right forms one group, and each other element forms a one-element group. The
 * groups are built on the first call and reused for later records. A null, empty or unsupported
 * left value gives false, as does a right side with no elements.
 */
package com.selvinor.xdata.function.executor.array;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;
import com.selvinor.xdata.function.executor.ConstantExpressionExecutor;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

@Function(name = "containsAny", priority = 37)
public class ArrayContainsAnyExpressionExecutor extends BoolBinaryExpressionExecutor<List, Set> {

    /**
     * Built once from the right value and never reset.
     */
    private List<Set> givenSetList;

    public ArrayContainsAnyExpressionExecutor(ExpressionExecutor left, ConstantExpressionExecutor collection) {
        super(left, collection);
        if (!right.getReturnType().equals(VariableType.LIST)
                && !right.getReturnType().equals(VariableType.SET)) {
            throw new RuntimeException("The array 'containsAny' must be type of 'list' or 'set', but actual is '"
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
                // The intersection equals the group only when every element of the group is in
                // leftSet. Example: left [1,2,3] and right [[1,4],2] give the groups {1,4} and
                // {2}. {1,4} misses 4, but {2} matches, so the result is true. An empty group
                // always matches.
                if (Sets.intersection(leftSet, givenSet).equals(givenSet)) {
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
            if(c instanceof Collection){
                setList.add(Sets.newHashSet((Collection) c));
            }else{
                // A plain element becomes an immutable one-element set, so a right side of [5]
                // behaves the same as [[5]].
                setList.add(ImmutableSet.of(c));
            }
        }

        return setList;
    }
}
