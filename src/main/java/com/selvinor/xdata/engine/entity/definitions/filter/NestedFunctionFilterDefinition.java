/*
 * Filter definition whose condition is a nested function call, read from the flat JSON keys
 * function and params beside the common filter keys. Jackson's creator passes the common fields to
 * FilterDefinition and wraps the function spec in a NestedFunction.
 */
package com.selvinor.xdata.engine.entity.definitions.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * Lombok's toString here prints only nestedFunction, while equality also compares the superclass
 * fields.
 */
@ToString
@EqualsAndHashCode(callSuper = true)
public class NestedFunctionFilterDefinition extends FilterDefinition {
    @Getter
    @Setter
    private NestedFunction nestedFunction;

    @JsonCreator
    public NestedFunctionFilterDefinition(@JsonProperty("fid") Integer fid,
                                          @JsonProperty("type") String type,
                                          @JsonProperty("name") String name,
                                          @JsonProperty("op") String op,
                                          @JsonProperty("value") String value,
                                          @JsonProperty("function") String functionName,
                                          @JsonProperty("params") List<?> params) {
        super(fid, type, name, op, value);

        nestedFunction = new NestedFunction(functionName, params);
    }
}
