/*
 * Runtime-visible class annotation giving a function's name and priority, plus an optional
 * description and a kind that defaults to Scalar.
 */
package com.selvinor.xdata.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface Function {
    String name();
    int priority();
    String desc() default "";
    FunctionType type() default FunctionType.Scalar;
}
