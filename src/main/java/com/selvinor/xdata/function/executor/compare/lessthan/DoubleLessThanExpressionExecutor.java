/*
 * Reports whether the left double result is strictly less than the right; null operands yield
 * false.
 */
package com.selvinor.xdata.function.executor.compare.lessthan;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.compare.CompareExpressionExecutor;

@Function(name = "<",priority = 1)
public class DoubleLessThanExpressionExecutor extends CompareExpressionExecutor<Double,Double> {

    public DoubleLessThanExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    /**
     * Any NaN operand makes this false, as it does for >, so < and > can both be false for one
     * pair.
     */
    @Override
    protected Boolean compare(Object leftResult, Object rightResult) {
        return (Double) leftResult < (Double) rightResult;
    }

}
