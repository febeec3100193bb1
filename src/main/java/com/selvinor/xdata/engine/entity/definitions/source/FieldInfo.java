package com.selvinor.xdata.engine.entity.definitions.source;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A field's name, type name and position in its source.
 */
@Data
@AllArgsConstructor
public class FieldInfo {
    private String name;
    private String type;
    private int index;
}
