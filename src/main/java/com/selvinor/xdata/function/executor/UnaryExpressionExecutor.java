/*
 * Base for one-operand executors: it holds the operand executor plus an optional name, field name
 * and numeric id, and offers a reflection helper that maps a subclass's single generic type
 * argument to a VariableType.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

public abstract class UnaryExpressionExecutor<T> implements ExpressionExecutor {
    private String name;
    /**
     * Protected so that subclasses can evaluate the operand and pass it on to their clones.
     */
    protected ExpressionExecutor expressionExecutor;
    private String fieldName;
    /**
     * Protected so that subclasses can read it directly; it stays null unless setFid is called.
     */
    protected Integer fid;

    public UnaryExpressionExecutor(ExpressionExecutor expressionExecutor) {
        Objects.requireNonNull(expressionExecutor);
        this.expressionExecutor = expressionExecutor;
    }

    /**
     * Looks only at the direct superclass, so CountExpressionExecutor, declared with
     * UnaryExpressionExecutor<Object>, passes Object.class to the conversion. A deeper subclass,
     * or a type argument that is not a plain class, fails with an exception.
     */
    public static VariableType getGenericType(Class<? extends UnaryExpressionExecutor> clazz) {
        Type type = clazz.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) clazz.getGenericSuperclass();
            Class<?> genericClazz = (Class) parameterizedType.getActualTypeArguments()[0];
            return VariableType.convertToVariableType(genericClazz);
        } else {
            throw new RuntimeException(clazz.getName()+" must be specify the generic type.");
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFieldName(String fieldName){
        this.fieldName=fieldName;
    }

    public Integer getFid() {
        return fid;
    }

    public void setFid(Integer fid) {
        this.fid = fid;
    }
}
