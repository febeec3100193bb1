/*
 * Computes the length of whatever the wrapped expression yields for a record, and reports the
 * result to the expression engine as an INT.
 */
package com.selvinor.xdata.function.executor.string;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.UnaryExpressionExecutor;

/**
 * <p>
 * 获取字符串的长度
 */
@Function(name = "length", priority = 2)
public class StringLengthExpressionExecutor extends UnaryExpressionExecutor<String> {

    public StringLengthExpressionExecutor(ExpressionExecutor expressionExecutor) {
        super(expressionExecutor);
    }

    @Override
    public Integer execute(Record record, ExecutionContext executionContext) {
        Object result = expressionExecutor.execute(record, executionContext);
        // A null operand yields 0 rather than null, and any non-null value is measured by its
        // toString(), so the number 1234 gives 4.
        return null == result ? 0 : result.toString().length();
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.INT;
    }
}
