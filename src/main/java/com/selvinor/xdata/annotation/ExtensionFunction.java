/*
 * Runtime-visible annotation placed on classes that declares a function's name, return type,
 * scalar or aggregate kind, typed parameters and priority, with the nested Parameter annotation
 * describing each argument.
 */
package com.selvinor.xdata.annotation;

import com.selvinor.xdata.definition.VariableType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.TYPE})
@Retention(value= RetentionPolicy.RUNTIME)
public @interface ExtensionFunction {
    String name();
    VariableType returnType();
    FunctionType type() default FunctionType.Scalar;
    Parameter[] parameters();
    int priority();
    String desc() default "";

    @interface Parameter {
        String name();
        VariableType type();
        String desc() default "";
    }
}
