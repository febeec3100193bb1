package com.selvinor.xdata.function.expression;

import java.io.Serializable;

/**
 * 表达式
 */
public interface Expression extends Serializable {

}
