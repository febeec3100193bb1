/*
 * Enum of variable types, each carrying a lowercase name. It offers two lookups, one from a Java
 * class and one from a name string. Both fall back to OBJECT for anything unmatched, so neither
 * returns null for a non-null input.
 */
package com.selvinor.xdata.definition;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum VariableType implements Serializable {
    //  类型定义
    STRING("string"), INT("int"), LONG("long"), FLOAT("float"), DOUBLE("double"),
    BOOL("boolean"), LIST("list"), SET("set"), MAP("map"), OBJECT("object");

    private final String name;

    VariableType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Boxed types match exactly, so int.class maps to OBJECT. List is tested before Set, which is
     * tested before any other Collection. So ArrayList gives LIST, HashSet gives SET, and a
     * Collection that is neither, such as ArrayDeque, also gives LIST. A null class throws
     * NullPointerException.
     */
    public static VariableType convertToVariableType(Class<?> clazz) {
        if (clazz.equals(Boolean.class)) {
            return VariableType.BOOL;
        } else if (clazz.equals(Integer.class)) {
            return VariableType.INT;
        } else if (clazz.equals(Long.class)) {
            return VariableType.LONG;
        } else if (clazz.equals(Float.class)) {
            return VariableType.FLOAT;
        } else if (clazz.equals(Double.class)) {
            return VariableType.DOUBLE;
        } else if (clazz.equals(String.class)) {
            return VariableType.STRING;
        } else if (List.class.isAssignableFrom(clazz)) {
            return VariableType.LIST;
        } else if (Set.class.isAssignableFrom(clazz)) {
            return VariableType.SET;
        } else if (Collection.class.isAssignableFrom(clazz)) {
            return VariableType.LIST;
        } else if (Map.class.isAssignableFrom(clazz)) {
            return VariableType.MAP;
        } else {
            return VariableType.OBJECT;
        }
    }

    /**
     * Matching is exact and case-sensitive against the enum names: "boolean" gives BOOL, while
     * "bool", "Boolean" or null give OBJECT. "object" itself is reached through the final else.
     */
    public static VariableType convertToVariableType(String type) {
        if (BOOL.getName().equals(type)) {
            return VariableType.BOOL;
        } else if (INT.getName().equals(type)) {
            return VariableType.INT;
        } else if (LONG.getName().equals(type)) {
            return VariableType.LONG;
        } else if (FLOAT.getName().equals(type)) {
            return VariableType.FLOAT;
        } else if (DOUBLE.getName().equals(type)) {
            return VariableType.DOUBLE;
        } else if (STRING.getName().equals(type)) {
            return VariableType.STRING;
        } else if (LIST.getName().equals(type)) {
            return VariableType.LIST;
        } else if (SET.getName().equals(type)) {
            return VariableType.SET;
        } else if (MAP.getName().equals(type)) {
            return VariableType.MAP;
        } else {
            return VariableType.OBJECT;
        }
    }
}
