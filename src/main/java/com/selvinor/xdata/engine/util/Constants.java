/*
 * Holds a shared empty-string constant for engine code.
 */
package com.selvinor.xdata.engine.util;

public class Constants {

    public static final String EMPTY_STRING = "";
}
