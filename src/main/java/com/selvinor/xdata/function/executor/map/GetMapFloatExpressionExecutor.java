/*
 * Reads a float from the map returned by the left operand, at a JSON path given by the right
 * operand, converting the found value with CommonUtil.convertValue. A constant right operand is
 * compiled once in the constructor and reused on every record; a non-constant one is evaluated per
 * record and read through JsonPathUtil. On both routes, a path whose only dot follows the dollar
 * sign is served by a direct key lookup instead of JSON path evaluation.
 */
package com.selvinor.xdata.function.executor.map;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BinaryExpressionExecutor;
import com.selvinor.xdata.function.executor.ConstantExpressionExecutor;
import com.selvinor.xdata.util.CommonUtil;
import com.selvinor.xdata.util.JsonPathUtil;
import com.jayway.jsonpath.JsonPath;

import java.util.Map;

/**
 * Execute 'get_map_float()' expression
 */
@Function(name = "get_map_float", priority = 40)
public class GetMapFloatExpressionExecutor extends BinaryExpressionExecutor<Map, String> {

    /**
     * True only when the right operand is a constant.
     */
    private boolean fastGet;
    private String jsonPathStr;
    private volatile JsonPath jsonPath;

    public GetMapFloatExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);
        if (right instanceof ConstantExpressionExecutor) {
            fastGet = true;
            jsonPathStr = (String) ((ConstantExpressionExecutor) right).getValue();
            jsonPath = JsonPath.compile(jsonPathStr);
        }
    }

    @Override
    public Float execute(Record record, ExecutionContext executionContext) {
        Map<?, ?> raw = (Map<?, ?>) left.execute(record, executionContext);
        // Check jsonPath
        if (fastGet) {
            // Compiles the path on demand if nothing is cached; the volatile field publishes the
            // compiled path to other threads.
            if (jsonPath == null) {
                jsonPath = JsonPath.compile(jsonPathStr);
            }
            // Example: "$.ratio" has its last dot at index 1 and reads raw.get("ratio");
            // "$.stats.ratio" has its last dot at index 7 and goes through jsonPath.read.
            if (jsonPathStr.startsWith("$.") && jsonPathStr.lastIndexOf('.') == 1) {
                // Equivalent to json mapping
                return (Float) CommonUtil.convertValue(VariableType.FLOAT, raw.get(jsonPathStr.substring(2)));
            }
            // General json path access
            return (Float) CommonUtil.convertValue(VariableType.FLOAT, jsonPath.read(raw));
        } else {
            String path = (String) right.execute(record, executionContext);
            if (path.startsWith("$.") && path.lastIndexOf('.') == 1) {
                // Equivalent to json mapping
                return (Float) CommonUtil.convertValue(VariableType.FLOAT, raw.get(path.substring(2)));
            }
            // General json path access
            return (Float) CommonUtil.convertValue(VariableType.FLOAT, JsonPathUtil.read(raw, path));
        }
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.FLOAT;
    }

}
