/*
 * Base for two-operand predicates: subclasses compute the boolean in doExecute, and this class
 * records the executor's fid as a hit in the execution context whenever the result is true.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

public abstract class BoolBinaryExpressionExecutor<LT, RT> extends BinaryExpressionExecutor<LT, RT> {

    public BoolBinaryExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
    }

    @Override
    public Boolean execute(Record record, ExecutionContext executionContext) {
        // The result must not be null, because the condition below unboxes it.
        Boolean ret = doExecute(record, executionContext);
        // A hit is recorded only when the result is true, an fid was assigned and a context was
        // passed.
        if(ret && null != this.fid && null != executionContext){
            executionContext.collectHitFids(this.fid);
        }
        return ret;
    }

    protected abstract Boolean doExecute(Record record, ExecutionContext executionContext);

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
