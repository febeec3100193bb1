/*
 * Reports whether the left int result is strictly less than the right, false if either is null.
 */
package com.selvinor.xdata.function.executor.compare.lessthan;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = "<",priority = 1)
public class IntLessThanExpressionExecutor extends CompareExpressionExecutor<Integer,Integer> {

    public IntLessThanExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Equal values give false, e.g. 5 < 5; negatives compare by sign, so -2 < 1 is true.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return ((Integer)leftResult < (Integer)rightResult);
    }

}
