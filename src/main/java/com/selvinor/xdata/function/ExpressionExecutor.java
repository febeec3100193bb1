/*
 * Contract for a compiled expression node, which evaluates one record in a context and reports its
 * result type. It is Serializable, so executor trees built by ExpressionParser can be serialized.
 */
package com.selvinor.xdata.function;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;

import java.io.Serializable;

public interface ExpressionExecutor extends Serializable {

    /**
     * 表达式执行器执行
     */
    Object execute(Record record, ExecutionContext context);

    /**
     * 获取执行器最终返回值类型
     */
    VariableType getReturnType();
}
