/*
 * Models a function call whose parameters may themselves be calls, built either from text like
 * f(a, g(b)) or from JSON-shaped lists and maps. The static parser splits text at top-level commas
 * and recurses into each piece. The two-argument constructor then turns any map holding both
 * function and params keys into another NestedFunction.
 */
package com.selvinor.xdata.engine.entity.definitions.filter;

import com.selvinor.xdata.engine.Element;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@Data
public class NestedFunction implements Element {
    public static Pattern nestedPattern = Pattern.compile("^([a-zA-Z0-9_]+)\\((.*)\\)$");

    @JsonProperty("function")
    private String functionName;
    @JsonProperty("params")
    private List<?> parameters;

    /**
     * 已对参数做 trim 操作
     */
    public static NestedFunction parse(String str) {
        // The text must contain a parenthesis, because otherwise parseParams returns a plain
        // String and this cast fails.
        return (NestedFunction) parseParams(str);
    }

    /**
     * 将传入的字符串解析为嵌套函数
     * @param str 字符串理论应为嵌套函数
     * @return 大致逻辑：字符串中不存在嵌套函数，则直接返回该字符串（String）；存在嵌套函数，则返回嵌套函数
     */
    public static Object parseParams(String str) {
        // if there is no function, this string is a field
        int index = str.indexOf("(");
        if (index == -1) {
            return str.trim();
        }

        // if there is a function, the prefix of the string before left parenthesis is the function name
        String funcName = str.substring(0, index).trim();
        List<Object> params = new ArrayList<>();
        int start = index + 1;
        int end = start;
        // level counts the parentheses opened inside the argument list, so commas within an inner
        // call like g(b,c) are not split, and the outer closing parenthesis drives it to -1.
        int level = 0;
        // scan the rest of the string to extract parameters
        for (; end < str.length(); end++) {
            char c = str.charAt(end);
            if (c == '(') {
                level++;
            } else if (c == ')') {
                level--;
            } else if (c == ',' && level == 0) {
                // Only split commas at the outermost level
                String paramStr = str.substring(start, end);
                params.add(parseParams(paramStr));
                start = end + 1;
            }
        }
        // The loop leaves end at the string length, so end - 1 drops the final closing
        // parenthesis. For f(a, g(b,c)) this yields " g(b,c)", and for f() it yields one
        // empty-string parameter.
        String lastParamStr = str.substring(start, end - 1);
        params.add(parseParams(lastParamStr));

        return new NestedFunction(funcName, params);
    }

    /**
     * Jackson uses this constructor and then fills the fields directly, so nested maps in params
     * stay maps instead of being converted as the two-argument constructor does.
     */
    @JsonCreator
    public NestedFunction() {
    }

    public NestedFunction(String functionName, List<?> parameters) {
        this.functionName = functionName;
        this.parameters = parseParams(parameters);
    }

    private List<?> parseParams(List<?> params) {
        List<Object> parsedParams = Lists.newArrayList();
        for (Object param : params) {
            if (param instanceof List) {
                parsedParams.add(parseParams((List) param));
            } else if (param instanceof Map) {
                Map<?, ?> paramMap = (Map) param;
                if (paramMap.containsKey("function") && paramMap.containsKey("params")) {
                    parsedParams.add(new NestedFunction(paramMap.get("function").toString(), (List) paramMap.get("params")));
                } else {
                    parsedParams.add(param);
                }
            } else {
                parsedParams.add(param);
            }
        }
        return parsedParams;
    }
}
