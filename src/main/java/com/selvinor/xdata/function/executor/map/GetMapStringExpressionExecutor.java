/*
 * Reads one value out of the map produced by the left operand, using a JSON path taken from the
 * right operand, and converts it to a string. When the path operand is a constant, the path is
 * compiled once in the constructor and reused for every record. Otherwise the path is evaluated
 * for each record and read through JsonPathUtil. In both cases a path of the form "$.key" skips
 * JSON-path evaluation and reads the key from the map directly.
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

@SuppressWarnings("rawtypes")
@Function(name = "get_map_string", priority = 40)
public class GetMapStringExpressionExecutor extends BinaryExpressionExecutor<Map, String> {

    /**
     * True only when the path operand is a constant; it selects the precompiled branch in execute.
     */
    private boolean fastGet;
    private String jsonPathStr;
    /**
     * Volatile, so a path compiled lazily on one thread is visible to the others.
     */
    private volatile JsonPath jsonPath;

    public GetMapStringExpressionExecutor(ExpressionExecutor left, ExpressionExecutor right) {
        super(left, right);

        if (right instanceof ConstantExpressionExecutor) {
            fastGet = true;
            jsonPathStr = (String) ((ConstantExpressionExecutor)right).getValue();
            jsonPath = JsonPath.compile(jsonPathStr);
        }
    }

    @Override
    public String execute(Record record, ExecutionContext executionContext) {
        Map<?, ?> raw = (Map) left.execute(record, executionContext);
        if (fastGet) {
            // Compiles from jsonPathStr again if the compiled path is absent.
            if (jsonPath == null) {
                jsonPath = JsonPath.compile(jsonPathStr);
            }
            // a single top-level key ("$.key") is read directly from the map
            if (jsonPathStr.startsWith("$.") && jsonPathStr.lastIndexOf('.') == 1) {
                // For example, "$.name" has its only dot at index 1, so substring(2) yields the
                // map key "name".
                return (String)CommonUtil.convertValue(VariableType.STRING, raw.get(jsonPathStr.substring(2)));
            }
            return (String)CommonUtil.convertValue(VariableType.STRING, jsonPath.read(raw));
        }

        // The path is evaluated per record, so the single-key shortcut is checked on every call;
        // "$.a.b" has its last dot at index 3, so it falls through to JsonPathUtil.read.
        String path = (String) right.execute(record, executionContext);
        if (path.startsWith("$.") && path.lastIndexOf('.') == 1) {
            return (String)CommonUtil.convertValue(VariableType.STRING, raw.get(path.substring(2)));
        }
        return (String)CommonUtil.convertValue(VariableType.STRING, JsonPathUtil.read(raw, path));
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.STRING;
    }
}
