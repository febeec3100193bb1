/*
 * Returns true when its operand evaluates to null, and on a true result passes fid to the
 * execution context's collectHitFids.
 */
package com.selvinor.xdata.function.executor.object;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.UnaryExpressionExecutor;

@Function(name = "isNull", priority = 0)
public class IsNullExpressionExecutor extends UnaryExpressionExecutor<Object> {

    public IsNullExpressionExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    public Boolean execute(Record record, ExecutionContext executionContext) {
        Object result = expressionExecutor.execute(record, executionContext);
        // The operand is evaluated once and only its nullness matters; its type and value are
        // ignored.
        Boolean ret = result == null;
        // A hit is recorded only when the result is true and both fid and the context are
        // non-null, so a call without a context just returns the boolean.
        if (ret && null != fid && null != executionContext) {
            executionContext.collectHitFids(fid);
        }
        return ret;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
