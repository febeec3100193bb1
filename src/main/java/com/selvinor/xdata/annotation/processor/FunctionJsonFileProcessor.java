/*
 * Annotation processor that, in each round, reads the builtin function registry from
 * FunctionLoader and writes it to function_info.json as pretty-printed JSON. Entries are split
 * into a scalar map and an aggregate map, then grouped by the registry's VariableType key name,
 * then by function name. Each entry records whether the function is unary or binary, its operand
 * types and its return type. The output comes from the registry alone rather than from the round's
 * annotated elements, and the processor claims "*" yet returns false.
 */
package com.selvinor.xdata.annotation.processor;

import com.selvinor.xdata.annotation.FunctionType;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.FunctionLoader;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes("*")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class FunctionJsonFileProcessor extends AbstractProcessor{

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Map<VariableType, FunctionLoader.BuiltinFunctionInfo>> functionInfoMap = FunctionLoader.getBuiltinFunctionInfoMap();
        FunctionInfoDO functionInfoDO = new FunctionInfoDO();
        for(Map.Entry<String, Map<VariableType, FunctionLoader.BuiltinFunctionInfo>> entry: functionInfoMap.entrySet()){
            Map<VariableType, FunctionLoader.BuiltinFunctionInfo> value = entry.getValue();
            for(Map.Entry<VariableType, FunctionLoader.BuiltinFunctionInfo> functionInfoEntry: value.entrySet()){
                FunctionLoader.BuiltinFunctionInfo functionInfo = functionInfoEntry.getValue();
                Map<String, Map<String, Object>> variablesMap;
                // Only entries whose type equals Aggregate go to the aggregate map; any other
                // value, including null, falls into the scalar map.
                if(FunctionType.Aggregate.equals(functionInfo.getFunctionType())){
                    variablesMap = functionInfoDO.getAggregateMap();
                }else {
                    variablesMap = functionInfoDO.getScalarMap();
                }
                // Groups by the VariableType's lowercase name, e.g. "string", creating the inner
                // map on first use so that later functions under the same type share it.
                Map<String, Object> map = variablesMap.computeIfAbsent(functionInfoEntry.getKey().getName(), k-> Maps.newHashMap());
                Map<String, Object> specifiedFunction = Maps.newHashMap();
                specifiedFunction.put("type", getType(functionInfo));

                // Anything that is not a unary info is cast to the binary type, so an info of any
                // third subtype would throw ClassCastException here.
                if(functionInfo instanceof FunctionLoader.BuiltinUnaryFunctionInfo){
                    specifiedFunction.put("leftType", ((FunctionLoader.BuiltinUnaryFunctionInfo) functionInfo).getGenericType().getName());
                }else {
                    specifiedFunction.put("leftType", ((FunctionLoader.BuiltinBinaryFunctionInfo) functionInfo).getLeftGenericType().getName());
                    specifiedFunction.put("rightType", ((FunctionLoader.BuiltinBinaryFunctionInfo) functionInfo).getRightGenericType().getName());
                }

                specifiedFunction.put("returnType", functionInfo.getReturnType().getName());
                // A later entry with the same function name under the same kind and type
                // overwrites the earlier one.
                map.put(functionInfo.getFunctionName(), specifiedFunction);
            }
        }
        try {
            // The relative path resolves against the working directory of the process running the
            // compiler, and the file is rewritten on every round.
            JsonGenerator jsonGenerator = objectMapper.getFactory().createGenerator(new File("function_info.json"), JsonEncoding.UTF8);
            jsonGenerator.useDefaultPrettyPrinter();
            objectMapper.writeValue(jsonGenerator, functionInfoDO);
            jsonGenerator.close();
        }catch (IOException e){
            // The IOException is wrapped as unchecked so that it can escape process, whose
            // signature allows none.
            throw new RuntimeException(e);
        }
        // Returning false leaves the annotations unclaimed, so other processors still receive
        // them.
        return false;
    }

    /**
     * Returns "unary" only for BuiltinUnaryFunctionInfo and "binary" for every other info,
     * matching the cast branches in process.
     */
    public String getType(FunctionLoader.BuiltinFunctionInfo builtinFunctionInfo){
        if(builtinFunctionInfo instanceof FunctionLoader.BuiltinUnaryFunctionInfo){
            return "unary";
        }else {
            return "binary";
        }
    }


    public static class FunctionInfoDO{

        @JsonProperty("scalar")
        private Map<String, Map<String, Object>> scalarMap;
        @JsonProperty("aggregate")
        private Map<String, Map<String, Object>> aggregateMap;

        {
            this.scalarMap = new HashMap<>();
            this.aggregateMap = new HashMap<>();
        }

        public Map<String, Map<String, Object>> getScalarMap() {
            return scalarMap;
        }

        public void setScalarMap(Map<String, Map<String, Object>> scalarMap) {
            this.scalarMap = scalarMap;
        }

        public Map<String, Map<String, Object>> getAggregateMap() {
            return aggregateMap;
        }

        public void setAggregateMap(Map<String, Map<String, Object>> aggregateMap) {
            this.aggregateMap = aggregateMap;
        }
    }
}
