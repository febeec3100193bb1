/*
 * Supplies the comparison for the "equals" function to CompareExpressionExecutor.
 */
package com.selvinor.xdata.function.executor.string;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = "equals", priority = 3)
public class StringEqualExpressionExecutor extends CompareExpressionExecutor<String, String> {

    public StringEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        // This uses the left value's own equals, so values of different types are unequal; "1"
        // against the number 1 gives false.
        return leftResult.equals(rightResult);
    }
}
