/*
 * Reports whether the left long result is strictly greater than the right; null operands yield
 * false.
 */
package com.selvinor.xdata.function.executor.compare.greaterthan;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = ">",priority = 1)
public class LongGreaterThanExpressionExecutor extends CompareExpressionExecutor<Long,Long>{

    public LongGreaterThanExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Operands must be Long: an Integer result fails the cast with ClassCastException rather than
     * widening.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return (Long)leftResult>(Long)rightResult;
    }
}
