/*
 * Kinds a function can take; the JSON processor files Aggregate entries apart from Scalar ones.
 */
package com.selvinor.xdata.annotation;

public enum FunctionType {
    Scalar,
    Aggregate;
}
