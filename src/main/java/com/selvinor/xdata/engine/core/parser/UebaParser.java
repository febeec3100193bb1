/*
 * Converts filter function descriptions into executable Expression trees checked against a
 * SourceDefinition schema. Parameters can be schema field names, constant values or further
 * NestedFunctions. parseNestedFunction recurses through nested calls and builds a unary or binary
 * expression, depending on the class FunctionLoader registers for the function name. Parameters
 * that name schema fields become VariableExpressions, and other values become ConstantExpressions.
 * getNestedFunctionType and getBuiltinFunctionInfo look up a function's typed info by input type,
 * falling back to the OBJECT entry, and that info supplies the right operand's constant type.
 * parseExtensionFunction builds a FunctionExpression for a registered extension function and
 * appends the defaultParams map as one extra MAP constant argument.
 */
package com.selvinor.xdata.engine.core.parser;

import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.engine.entity.definitions.filter.NestedFunction;
import com.selvinor.xdata.engine.entity.definitions.source.FieldInfo;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.function.FunctionLoader;
import com.selvinor.xdata.function.exception.OperationNotSupportedException;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.ConstantExpression;
import com.selvinor.xdata.function.expression.Expression;
import com.selvinor.xdata.function.expression.FunctionExpression;
import com.selvinor.xdata.function.expression.UnaryExpression;
import com.selvinor.xdata.function.expression.VariableExpression;
import com.selvinor.xdata.util.CommonUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds no fields, so a single instance can serve any number of parses; every lookup goes through
 * FunctionLoader's static methods.
 */
public class UebaParser {

    /**
     * 解析扩展函数，并在参数末尾附加defaultParams参数
     */
    public FunctionExpression parseExtensionFunction(SourceDefinition sourceDefinition,
                                                     NestedFunction nestedExtensionFunction, Map<String, Object> defaultParams) {

        List<?> functionParameters = nestedExtensionFunction.getParameters();
        // Slot i receives the i-th parameter, and the extra final slot receives the defaultParams
        // map.
        Expression[] parameters = new Expression[functionParameters.size() + 1];// 扩展函数参数长度会比defaultParam少一位

        // The first parameter is cast to String and becomes the result's field name, so it must be
        // a plain name rather than a nested call.
        String fieldName = (String) functionParameters.get(0);

        // 从扩展函数的集合里拿到需要绑定到此表达式的扩展函数
        String functionName = nestedExtensionFunction.getFunctionName();
        FunctionLoader.ExtensionFunctionInfo extensionFunctionInfo = FunctionLoader.getExtensionFunctionInfo(functionName);

        // Unregistered names fail here, before any parameter is examined.
        if (extensionFunctionInfo == null) {
            throw new RuntimeException("The extension function '" + functionName + "' is not supported.");
        }

        // 为该扩展函数创建变量表达式
        List<VariableType> paramTypes = extensionFunctionInfo.getParamTypes();
        for (int i = 0; i < functionParameters.size(); i++) {
            Object parameter = functionParameters.get(i);
            // paramTypes is read in step with the parameters, so it needs at least as many entries
            // as there are parameters.
            VariableType variableType = paramTypes.get(i);

            // Parameters whose declared type is LIST are not converted in this loop, so their slot
            // is left null.
            if (!VariableType.LIST.equals(variableType)) {
                if (parameter instanceof NestedFunction) {
                    parameters[i] = parseNestedFunction((NestedFunction) parameter, sourceDefinition);
                } else if (sourceDefinition.containsField(parameter.toString())) {
                    // function中包含schema field
                    FieldInfo fieldInfo = sourceDefinition.getFieldInfo(parameter.toString());
                    parameters[i] = createVariableExpression(Objects.requireNonNull(fieldInfo));
                } else {
                    // Values that are neither nested calls nor field names are converted to the
                    // declared parameter type; OBJECT as the element type only comes into play
                    // when that declared type is SET.
                    parameters[i] = createConstantExpression(VariableType.OBJECT, variableType, parameter);
                }
            }

            // 给该扩展函数绑定其需要的config参数,（不同扩展函数需要不同的参数）
            parameters[parameters.length - 1] = new ConstantExpression(defaultParams, VariableType.MAP);
        }

        return new FunctionExpression(fieldName, functionName, null, parameters);
    }

    /**
     * 将function表达式转为AST的表达式树
     */
    public Expression parseNestedFunction(NestedFunction nestedFunction, SourceDefinition sourceDefinition) {

        String functionName = nestedFunction.getFunctionName();
        List<?> functionParameters = nestedFunction.getParameters();

        // 可能存在几个functions组合在一起的情况，类似于(gte(trim(ip), add(aa, 1))的情况
        List<Object> parsedFunctionParams = new ArrayList<>();
        // Nested parameters are parsed depth-first before this call inspects its own parameters,
        // so for gte(trim(ip), add(aa, 1)) both trim(ip) and add(aa, 1) are built first; all other
        // values are copied through unchanged.
        for (int i = 0; i < functionParameters.size(); i++) {
            Object functionParameter = functionParameters.get(i);

            // NestedFuntion也需要进行转换成为FunctionExpression成为可执行表达式
            if (functionParameter instanceof NestedFunction) {
                Expression expression = parseNestedFunction((NestedFunction) functionParameter, sourceDefinition);
                parsedFunctionParams.add(expression);
            } else {
                parsedFunctionParams.add(functionParameter);
            }
        }

        // An empty parameter list throws IndexOutOfBoundsException here.
        Object firstParameter = functionParameters.get(0);
        Expression expression;
        VariableType type;
        // The first parameter fixes both the left operand and the input type used to look up the
        // function's typed info; a first parameter that is neither a String nor a nested call is
        // rejected.
        if (firstParameter instanceof NestedFunction) {
            // log(abs(ip))
            expression = (Expression) parsedFunctionParams.get(0);
            type = getNestedFunctionType((NestedFunction) firstParameter, sourceDefinition);
        } else if (firstParameter instanceof String) {
            // gte(ip, 1)
            FieldInfo fieldInfo = sourceDefinition.getFieldInfo((String) firstParameter);
            expression = createVariableExpression(Objects.requireNonNull(fieldInfo));
            type = VariableType.convertToVariableType(fieldInfo.getType());
        } else {
            throw new OperationNotSupportedException("The operator '" + functionName + "'is not supported.");
        }

        // The registered class decides the arity: only UnaryExpression and BinaryExpression are
        // built, and any other class reaches the exception at the end.
        Class<? extends Expression> expressionClass = FunctionLoader.getExpressionClass(functionName);
        if (expressionClass == null) {
            throw new OperationNotSupportedException("The operator '" + functionName + "' is not supported.");
        }

        if (UnaryExpression.class.equals(expressionClass)) {
            // Parameters after the first are ignored for unary operators.
            return new UnaryExpression(expression, functionName);
        }

        if (BinaryExpression.class.equals(expressionClass)) {
            // This lookup runs for every binary operator, so an unsupported left type fails even
            // when the right side is a field or a nested call.
            FunctionLoader.BuiltinBinaryFunctionInfo builtinFunctionInfo =
                (FunctionLoader.BuiltinBinaryFunctionInfo) getBuiltinFunctionInfo(functionName, type);

            // A binary operator needs at least two parameters, otherwise get(1) throws
            // IndexOutOfBoundsException.
            Object secondParameter = functionParameters.get(1);
            if (secondParameter instanceof NestedFunction) {
                // the second argument is itself a function, parsed above. eg. gte(trim(ip), add(aa, 1))
                return new BinaryExpression(expression, (Expression) parsedFunctionParams.get(1), functionName);
            }
            // Any value whose string form names a schema field is read as that field, not as a
            // literal.
            if (secondParameter != null && sourceDefinition.containsField(String.valueOf(secondParameter))) {
                // two argument both are a field. eg. gte(\"ip\" > \"ip2\")
                FieldInfo rightFieldInfo = sourceDefinition.getFieldInfo(String.valueOf(secondParameter));
                VariableExpression rightExpression = createVariableExpression(Objects.requireNonNull(rightFieldInfo));
                return new BinaryExpression(expression, rightExpression, functionName);
            }

            // Any other value, null included, becomes a constant of the registered right type, and
            // type is applied to each element when that right type is a LIST or SET.
            ConstantExpression constantExpression = createConstantExpression(type,
                builtinFunctionInfo.getRightGenericType(), secondParameter);
            return new BinaryExpression(expression, constantExpression, functionName);
        }

        throw new OperationNotSupportedException(
            "The operator '" + functionName + "'" + " of filter parameters size great than 2.");
    }

    /**
     * 获取函数的类型
     */
    public VariableType getNestedFunctionType(NestedFunction nestedFunction, SourceDefinition sourceDefinition) {

        String functionName = nestedFunction.getFunctionName();

        // Types resolve from the innermost field outward. For log(abs(ip)), ip's field type
        // selects abs's return type, and that selects log's. The lookup is that of
        // getBuiltinFunctionInfo: the input type, else the OBJECT entry.
        Object firstParameter = nestedFunction.getParameters().get(0);
        if (firstParameter instanceof NestedFunction) {
            return getBuiltinFunctionInfo(functionName, getNestedFunctionType((NestedFunction) firstParameter, sourceDefinition)).getReturnType();
        } else {
            return getBuiltinFunctionInfo(functionName, VariableType.convertToVariableType(
                Objects.requireNonNull(sourceDefinition.getFieldInfo(firstParameter.toString())).getType())).getReturnType();
        }
    }

    /**
     * 以FieldInfo中抽取信息，创建变量表达式
     */
    public VariableExpression createVariableExpression(FieldInfo fieldInfo) {
        // The expression carries the field's schema index together with its name and converted
        // type.
        return new VariableExpression(fieldInfo.getName(), VariableType.convertToVariableType(fieldInfo.getType()),
            fieldInfo.getIndex());
    }

    /**
     * 获取内置函数的信息
     */
    public FunctionLoader.BuiltinFunctionInfo getBuiltinFunctionInfo(String functionName, VariableType type) {
        Map<VariableType, FunctionLoader.BuiltinFunctionInfo> builtinFunctionInfoMap =
            FunctionLoader.getBuiltinFunctionInfo(functionName);
        if (builtinFunctionInfoMap == null) {
            throw new OperationNotSupportedException("The operator '" + functionName + "' is not supported.");
        }

        // An exact type match wins; otherwise the OBJECT entry acts as a catch-all, so a map
        // holding only an OBJECT entry accepts every input type.
        FunctionLoader.BuiltinFunctionInfo builtinFunctionInfo = builtinFunctionInfoMap.get(type);
        if (builtinFunctionInfo == null) {
            builtinFunctionInfo = builtinFunctionInfoMap.get(VariableType.OBJECT);
        }

        if (builtinFunctionInfo == null) {
            throw new OperationNotSupportedException("The filter not supported type of '" + type.getName() + "'.");
        }
        return builtinFunctionInfo;
    }

    /**
     * 获取常量表达式
     *
     * @param leftType  集合元素转换的类型
     * @param rightType 常量的类型
     * @param value     常量值
     * @return 常量表达式
     */
    public ConstantExpression createConstantExpression(VariableType leftType, VariableType rightType, Object value) {

        // For container types the value must be a Collection, and each element is converted to
        // leftType, because rightType names the container rather than the elements.
        if (VariableType.LIST.equals(rightType) || VariableType.SET.equals(rightType)) {
            if (!(value instanceof Collection)) {
                throw new RuntimeException("The value of [" + value + "] must be a collection.");
            }

            List<Object> listValues = Lists.newArrayList();
            Collection<Object> collection = listValues;
            for (Object v : (Collection<?>) value) {
                listValues.add(CommonUtil.convertValue(leftType, v));
            }

            if (VariableType.SET.equals(rightType)) {
                // For SET, elements that convert to equal values are kept once, and iteration
                // follows HashSet order rather than input order.
                collection = Sets.newHashSet(listValues);
            }

            return new ConstantExpression(collection, rightType);
        } else {
            // Scalars are converted to rightType itself; leftType is unused in this branch.
            return new ConstantExpression(CommonUtil.convertValue(rightType, value), rightType);
        }
    }

}
