/*
 * Builds, in init, a map from each extension function name that FunctionLoader reports to a small
 * map holding that name under "name" and, when the classpath JSON resource has an entry for that
 * name, the entry under "params". init must run before the getters, which otherwise see an empty
 * map. A later init puts the same names again, replacing their entries.
 */
package com.selvinor.xdata.engine.core;

import com.selvinor.xdata.engine.util.Utils;
import com.selvinor.xdata.function.FunctionLoader;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * The extension functions that FunctionLoader found, each with the default params that
 * extension_function.json gives it.
 */
@Singleton
public class ExtensionFunctionManager implements Serializable {
    public static final String SETTINGS_FILE = "extension_function.json";

    private final Map<String, Map<String, Object>> extensionOperatorMap = Maps.newHashMap();

    public void init() {
        Map<String, Map<String, Object>> defaultParams;
        try (InputStream settings = getClass().getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            // A read error is rethrown unchecked, so init stops before any function is registered.
            defaultParams = Utils.jsonMapper.readValue(settings, new TypeReference<Map<String, Map<String, Object>>>() {});
        } catch (IOException e) {
            throw new RuntimeException("load " + SETTINGS_FILE + " failed", e);
        }
        for (String name : FunctionLoader.getExtensionFunctionInfoMap().keySet()) {
            Map<String, Object> extensionFunction = Maps.newHashMap();
            extensionFunction.put("name", name);
            // Names without an entry in the resource get no "params" key, and resource entries for
            // names FunctionLoader does not report are dropped.
            if (defaultParams.containsKey(name)) {
                extensionFunction.put("params", defaultParams.get(name));
            }
            extensionOperatorMap.put(name, extensionFunction);
        }
    }

    public Map<String, Map<String, Object>> getExtensionOperatorMap() {
        return extensionOperatorMap;
    }

    public Map<String, Object> getExtensionFunction(String name) {
        return extensionOperatorMap.get(name);
    }

    /**
     * The function's default params, empty when it has none, and null for an unregistered name.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getExtensionFunctionParams(String name) {
        Map<String, Object> extensionFunction = extensionOperatorMap.get(name);
        if (extensionFunction == null) {
            return null;
        }
        // A function without params gets a new empty map on each call, so writes to it are lost;
        // the cast relies on the resource giving each entry as a JSON object.
        return (Map<String, Object>) extensionFunction.getOrDefault("params", Maps.newHashMap());
    }
}
