/*
 * Reports whether the left long result is greater than or equal to the right; a null on either
 * side yields false.
 */
package com.selvinor.xdata.function.executor.compare.greaterthanequal;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = ">=",priority = 1)
public class LongGreaterThanEqualExpressionExecutor extends CompareExpressionExecutor<Long,Long>{

    public LongGreaterThanEqualExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Long values are compared after unboxing, e.g. 10L >= 9L gives true.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return (Long)leftResult >= (Long)rightResult;
    }

}
