package com.selvinor.xdata.definition;

import java.io.Serializable;

/**
 * Name and type of a variable read from a record.
 */
public class VariableAttribute implements Serializable {
    private final String name;
    private final VariableType type;

    public VariableAttribute(String name, VariableType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public VariableType getType() {
        return type;
    }
}
