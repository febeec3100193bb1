/*
 * Returns true when at least one element of a list or array on the left also appears in the list
 * or set produced by the right expression. The right value is fetched fresh on every call and
 * searched with its own contains, so a Set is searched by hash and a List is scanned in full for
 * each left element. A left value that is neither a List nor an Object[] fails its cast with
 * ClassCastException.
 */
package com.selvinor.xdata.function.executor.array;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;
import com.selvinor.xdata.function.executor.ConstantExpressionExecutor;

import java.util.Collection;
import java.util.List;
import java.util.Set;

@Function(name = "haveIntersection", priority = 32)
public class HaveIntersectionExpressionExecutor extends BoolBinaryExpressionExecutor<List, Set> {

    public HaveIntersectionExpressionExecutor(ExpressionExecutor left, ConstantExpressionExecutor collection) {
        super(left, collection);
        if (!right.getReturnType().equals(VariableType.LIST)
                && !right.getReturnType().equals(VariableType.SET)) {
            throw new RuntimeException("The string 'haveIntersection' must be type of 'list' or 'set', but actual is '"
                    + collection.getReturnType().getName() + "'");
        }
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);

        if (leftResult == null) {
            return false;
        }

        // The left value is an array or a List.
        Object[] leftArray = leftResult instanceof List ? ((List) leftResult).toArray() : (Object[]) leftResult;
        Collection collection = (Collection) right.execute(record, executionContext);

        // If either side is empty, no element can be shared, so the result is false.
        if (leftArray.length == 0 || collection.isEmpty()) {
            return false;
        }

        for (Object element : leftArray) {
            // Example: left [4,5] and right [1,5]. 4 is absent and 5 is found, so the result is
            // true.
            if (collection.contains(element)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
