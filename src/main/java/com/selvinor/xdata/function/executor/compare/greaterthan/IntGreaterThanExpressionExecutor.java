/*
 * Reports whether the left int result is strictly greater than the right, false if either is null.
 */
package com.selvinor.xdata.function.executor.compare.greaterthan;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = ">",priority = 1)
public class IntGreaterThanExpressionExecutor extends CompareExpressionExecutor<Integer,Integer>{

    public IntGreaterThanExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * The relational operator unboxes both Integers, so values are compared; 3 > 3 gives false.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return (Integer)leftResult>(Integer)rightResult;
    }
}
