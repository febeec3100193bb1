/*
 * Base for extension functions: initExecutor stores the argument executors and an optional filter,
 * then hands the arguments to the subclass's init. On each record, execute consults the filter,
 * evaluates every argument in order, and passes the resulting array to the subclass's protected
 * execute overload. initExecutor must run before the first execute, because the argument array is
 * unset until then.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.google.common.base.Preconditions;

public abstract class FunctionExpressionExecutor implements ExpressionExecutor {
    private ExpressionExecutor[] parameterExecutors;
    private ExpressionExecutor filterExecutor;
    private int parameterLength;
    protected String fieldName;

    public void initExecutor(ExpressionExecutor[] parameterExecutors, ExpressionExecutor filterExecutor){
        // A null array fails with NullPointerException on length; an empty one fails this check
        // with IllegalArgumentException.
        Preconditions.checkArgument(parameterExecutors.length > 0, "The parameter length of extension function '" + this.getClass().getName() + "' must be greater than 0.");

        this.parameterExecutors = parameterExecutors;
        this.parameterLength = parameterExecutors.length;
        this.filterExecutor = filterExecutor;
        // Called after the fields are set, so a subclass's init sees a fully configured instance.
        this.init(parameterExecutors);
    }

    protected abstract void init(ExpressionExecutor[] parameterExecutors);

    @Override
    public Object execute(Record record, ExecutionContext executionContext) {
        if(this.filterExecutor != null){
            Object result = this.filterExecutor.execute(record, executionContext);
            // Only an explicit Boolean.FALSE skips the record; a null or non-Boolean filter result
            // lets evaluation go on.
            if(Boolean.FALSE.equals(result)){
                return null;
            }
        }

        // A fresh array per record, sized from the stored length, keeps one record's arguments
        // apart from the next.
        Object[] parameterData = new Object[this.parameterLength];
        for(int i = 0; i < this.parameterLength; i++){
            parameterData[i] = this.parameterExecutors[i].execute(record, executionContext);
        }

        return this.execute(parameterData, executionContext);
    }

    protected abstract Object execute(Object[] parameterData, ExecutionContext executionContext);

    public void setFieldName(String fieldName){
        this.fieldName = fieldName;
    }
}
