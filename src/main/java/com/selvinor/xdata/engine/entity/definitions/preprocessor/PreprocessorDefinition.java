/*
 * Holds a named preprocessor's configuration as a raw parameter map and offers typed getters over
 * it. Each getter looks the parameter up and checks it with makeSureParamCorrectlyDefined, which
 * requires it to be present and of the expected container kind. It then converts each value with
 * getTypedValue, which parses the value's toString form. A missing or mistyped parameter raises a
 * RuntimeException naming both the parameter and this definition's name. getOptional is the only
 * lookup that skips these checks.
 */
package com.selvinor.xdata.engine.entity.definitions.preprocessor;

import com.selvinor.xdata.engine.Element;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import lombok.Data;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

@Data
public class PreprocessorDefinition implements Element {

    @JsonProperty("name")
    private String name;

    @JsonProperty("params")
    private Map<String, Object> params;

    @JsonCreator
    public PreprocessorDefinition(
            @JsonProperty("name") String name, @JsonProperty("params") Map<String, Object> params) {
        this.name = name;
        this.params = params;
    }

    /**
     * Any non-null value passes the Object check, so a number such as 5 is accepted and becomes
     * the string "5".
     */
    public String getString(String paramName) {
        Object paramValue = params.get(paramName);
        makeSureParamCorrectlyDefined(paramName, paramValue, Object.class);
        return getTypedValue(paramValue, String.class);
    }

    /**
     * Parsing goes through the string form, so the string "7" and the number 7 both give 7, while
     * 7.5 fails with NumberFormatException.
     */
    public Integer getInteger(String paramName) {
        Object paramValue = params.get(paramName);
        makeSureParamCorrectlyDefined(paramName, paramValue, Object.class);
        return getTypedValue(paramValue, Integer.class);
    }

    /**
     * A Double such as 3.0 prints as "3.0" and so fails Long parsing, even though the value is
     * whole.
     */
    public Long getLong(String paramName) {
        Object paramValue = params.get(paramName);
        makeSureParamCorrectlyDefined(paramName, paramValue, Object.class);
        return getTypedValue(paramValue, Long.class);
    }

    public Double getDouble(String paramName) {
        Object paramValue = params.get(paramName);
        makeSureParamCorrectlyDefined(paramName, paramValue, Object.class);
        return getTypedValue(paramValue, Double.class);
    }

    /**
     * Boolean.valueOf gives true only for text equal to "true", ignoring case. Any other value,
     * such as "yes" or 1, becomes false instead of failing.
     */
    public Boolean getBoolean(String paramName) {
        Object paramValue = params.get(paramName);
        makeSureParamCorrectlyDefined(paramName, paramValue, Object.class);
        return getTypedValue(paramValue, Boolean.class);
    }

    /**
     * The parameter must be a Collection. Each element is converted in order with getTypedValue,
     * so an element type outside the supported set throws. The returned list cannot be modified.
     */
    public <T> List<T> getList(String paramName, Class<T> type) {
        Object paramValue = params.get(paramName);
        makeSureParamCorrectlyDefined(paramName, paramValue, Collection.class);
        List<T> valueList = Lists.newArrayList();
        for (Object v : (Collection) paramValue) {
            valueList.add(getTypedValue(v, type));
        }
        return Collections.unmodifiableList(valueList);
    }

    /**
     * Works like getList, except that values which are equal after conversion collapse: [1, "1"]
     * read as Integer gives a one-element set. Element order is not kept.
     */
    public <T> Set<T> getSet(String paramName, Class<T> type) {
        Object paramValue = params.get(paramName);
        makeSureParamCorrectlyDefined(paramName, paramValue, Collection.class);
        Set<T> valueSet = Sets.newHashSet();
        for (Object v : (Collection) paramValue) {
            valueSet.add(getTypedValue(v, type));
        }
        return Collections.unmodifiableSet(valueSet);
    }

    public <T> Map<String, T> getMap(String paramName, Class<T> type) {
        Object paramValue = params.get(paramName);
        makeSureParamCorrectlyDefined(paramName, paramValue, Map.class);
        Map<String, T> valueMap = Maps.newHashMap();
        // Keys become strings through toString, so keys that print the same overwrite one another,
        // and the later entry in iteration order wins.
        Set<Map.Entry> entrySet = ((Map) paramValue).entrySet();
        for (Map.Entry entry : entrySet) {
            valueMap.put(entry.getKey().toString(), getTypedValue(entry.getValue(), type));
        }
        return Collections.unmodifiableMap(valueMap);
    }

    /**
     * Unlike the scalar getters, this one requires an actual String, so a number is rejected
     * before compiling. An invalid regex throws PatternSyntaxException.
     */
    public Pattern getPattern(String paramName) {
        Object paramValue = params.get(paramName);
        makeSureParamCorrectlyDefined(paramName, paramValue, String.class);
        return getTypedValue(paramValue, Pattern.class);
    }

    public List<Pattern> getPatternList(String paramName) {
        Object paramValue = params.get(paramName);
        makeSureParamCorrectlyDefined(paramName, paramValue, Collection.class);
        List<Pattern> valueList = Lists.newArrayList();
        for (Object v : (Collection) paramValue) {
            valueList.add(getTypedValue(v, Pattern.class));
        }
        return Collections.unmodifiableList(valueList);
    }


    /**
     * Returns null when the parameter is absent, and does no type check or conversion.
     */
    public Object getOptional(String paramName) {
        return params.get(paramName);
    }


    /**
     * Dispatches on the class name. Only these six types are supported, and every branch works
     * from value.toString().
     */
    private <T> T getTypedValue(Object value, Class<T> type) {
        switch (type.getName()) {
            case "java.lang.String":
                return (T) value.toString();
            case "java.lang.Integer":
                return (T) Integer.valueOf(value.toString());
            case "java.lang.Long":
                return (T) Long.valueOf(value.toString());
            case "java.lang.Double":
                return (T) Double.valueOf(value.toString());
            case "java.lang.Boolean":
                return (T) Boolean.valueOf(value.toString());
            case "java.util.regex.Pattern":
                return (T) Pattern.compile(value.toString());
            default:
                throw new RuntimeException("Unsupported type '" + type.getName() + "' in preprocessor: " + name);
        }
    }

    /**
     * The presence check runs first, so a missing parameter is reported as undefined rather than
     * as mistyped.
     */
    private void makeSureParamCorrectlyDefined(String paramName, Object paramValue, Class<?> clazz) {
        if (paramValue == null) {
            throw new RuntimeException("The parameter named '" + paramName + "' is not defined in preprocessor: " + name);
        }
        if (!clazz.isInstance(paramValue)) {
            throw new RuntimeException(
                    "The type of parameter named '" + paramName + "' defined in preprocessor '" + name +
                            "' must be: " + clazz.getSimpleName());
        }
    }

}
