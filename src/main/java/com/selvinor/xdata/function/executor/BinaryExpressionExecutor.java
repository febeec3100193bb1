/*
 * Base for two-operand executors: it holds the left and right operand executors plus an optional
 * field name and numeric id, and offers reflection helpers that map a subclass's declared generic
 * operand types to VariableType values.
 */
package com.selvinor.xdata.function.executor;

import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

public abstract class BinaryExpressionExecutor<LT, RT> implements ExpressionExecutor {
    protected ExpressionExecutor left;
    protected ExpressionExecutor right;
    protected String fieldName;
    protected Integer fid;

    public BinaryExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        Objects.requireNonNull(left);
        Objects.requireNonNull(right);
        this.left = left;
        this.right = right;
    }

    /**
     * Reads only the direct superclass's type arguments, so a class declared as extends
     * BoolBinaryExpressionExecutor<Integer, String> yields the VariableType for Integer here; a
     * class extending such a subclass sees a non-parameterized superclass and gets the
     * RuntimeException.
     */
    public static VariableType getLeftGenericType(Class<? extends BinaryExpressionExecutor> clazz) {
        Type type = clazz.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) clazz.getGenericSuperclass();
            // The cast needs the argument to be a plain class; a type variable or a parameterized
            // argument such as List<String> throws ClassCastException.
            Class<?> genericClazz = (Class) parameterizedType.getActualTypeArguments()[0];
            return VariableType.convertToVariableType(genericClazz);
        } else {
            throw new RuntimeException(clazz.getName()+" must be specify the left generic type.");
        }
    }

    public static VariableType getRightGenericType(Class<? extends BinaryExpressionExecutor> clazz) {
        Type type = clazz.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) clazz.getGenericSuperclass();
            // Index 1 is the second type argument, so the String from <Integer, String> is
            // converted here.
            Class<?> genericClazz = (Class) parameterizedType.getActualTypeArguments()[1];
            return VariableType.convertToVariableType(genericClazz);
        } else {
            throw new RuntimeException(clazz.getName()+" must be specify the right generic type.");
        }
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
