/*
 * Turns expression trees into executor trees by walking them recursively. parseExpression
 * dispatches on the expression's class: logical nodes and leaves map to fixed executor classes.
 * Unary, binary and aggregation nodes get their executor constructor from FunctionLoader's builtin
 * table, keyed by operator and operand type. Function nodes get their executor class from its
 * extension table, keyed by name. Operand executors are built before the node that holds them, and
 * the parser keeps no fields, so each call builds a fresh tree.
 */
package com.selvinor.xdata.function;

import com.selvinor.xdata.definition.VariableAttribute;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.exception.OperationNotSupportedException;
import com.selvinor.xdata.function.executor.ArrayExpressionExecutor;
import com.selvinor.xdata.function.executor.BinaryExpressionExecutor;
import com.selvinor.xdata.function.executor.ConstantExpressionExecutor;
import com.selvinor.xdata.function.executor.FunctionExpressionExecutor;
import com.selvinor.xdata.function.executor.NoneExpressionExecutor;
import com.selvinor.xdata.function.executor.SupplierExpressionExecutor;
import com.selvinor.xdata.function.executor.UnaryExpressionExecutor;
import com.selvinor.xdata.function.executor.VariableExpressionExecutor;
import com.selvinor.xdata.function.executor.aggregate.AggregateExpressionExecutor;
import com.selvinor.xdata.function.executor.logical.AndExpressionExecutor;
import com.selvinor.xdata.function.executor.logical.NotExpressionExecutor;
import com.selvinor.xdata.function.executor.logical.OrExpressionExecutor;
import com.selvinor.xdata.function.expression.AggregationExpression;
import com.selvinor.xdata.function.expression.ArrayExpression;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.ConstantExpression;
import com.selvinor.xdata.function.expression.Expression;
import com.selvinor.xdata.function.expression.FunctionExpression;
import com.selvinor.xdata.function.expression.NoneExpression;
import com.selvinor.xdata.function.expression.SupplierExpression;
import com.selvinor.xdata.function.expression.TypeExpression;
import com.selvinor.xdata.function.expression.UnaryExpression;
import com.selvinor.xdata.function.expression.VariableExpression;
import com.selvinor.xdata.function.expression.logical.AndExpression;
import com.selvinor.xdata.function.expression.logical.NotExpression;
import com.selvinor.xdata.function.expression.logical.OrExpression;
import com.google.common.base.Strings;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 表达式解析器
 * 解析为相应的执行器
 */
public class ExpressionParser {

    /**
     * Folds the list into a right-nested AND chain. For [a, b, c, d] it starts with And(c, d),
     * then builds And(b, And(c, d)), then And(a, And(b, And(c, d))).
     */
    public static ExpressionExecutor parseExpressionsToAnd(List<Expression> expressions) {

        int size = expressions.size();

        // One expression needs no AND node and is parsed as it is.
        if(size == 1){
            return parseExpression(expressions.get(0));
        }

        // An empty list reaches get(-2) and throws IndexOutOfBoundsException, so callers must pass
        // at least one expression.
        Expression expression = new AndExpression(expressions.get(size - 2), expressions.get(size - 1));

        if(size > 2){
            // Walks backwards from the third-to-last element so that the first list element ends
            // up as the outermost left operand.
            for (int i=size - 3; i>=0; i--) {
                expression = new AndExpression(expressions.get(i), expression);
            }
        }

        return parseExpression(expression);
    }

    /**
     * Same right-nested folding as parseExpressionsToAnd, using OR nodes; [a, b, c] becomes Or(a,
     * Or(b, c)).
     */
    public static ExpressionExecutor parseExpressionsToOr(List<Expression> expressions) {

        int size = expressions.size();

        if(size == 1){
            return parseExpression(expressions.get(0));
        }

        Expression expression = new OrExpression(expressions.get(size - 2), expressions.get(size - 1));

        if(size > 2){
            for (int i=size - 3; i>=0; i--) {
                expression = new OrExpression(expressions.get(i), expression);
            }
        }

        return parseExpression(expression);
    }

    /**
     * Branches are tested top to bottom and the first matching instanceof wins, so reordering them
     * can change which executor a subclass receives.
     */
    public static ExpressionExecutor parseExpression(Expression expression){

        if(expression instanceof AndExpression){
            // Both sides are parsed recursively before the AND executor is built, so the whole
            // subtree is compiled bottom-up.
            return new AndExpressionExecutor(parseExpression(((AndExpression) expression).getLeft()), parseExpression(((AndExpression) expression).getRight()));
        }

        else if(expression instanceof OrExpression){
            return new OrExpressionExecutor(parseExpression(((OrExpression) expression).getLeft()), parseExpression(((OrExpression) expression).getRight()));
        }

        else if(expression instanceof NotExpression){
            return new NotExpressionExecutor(parseExpression(((NotExpression) expression).getExpression()));
        }

        else if(expression instanceof NoneExpression){
            return new NoneExpressionExecutor();
        }

        else if(expression instanceof SupplierExpression){
            // The supplier, its declared type and the field name are passed through unchanged.
            return new SupplierExpressionExecutor(((SupplierExpression)expression).getSupplier(), ((SupplierExpression)expression).getType(), ((SupplierExpression) expression).getFieldName());
        }

        else if(expression instanceof ConstantExpression){
            return new ConstantExpressionExecutor(((ConstantExpression)expression).getValue(), ((ConstantExpression)expression).getType());
        }

        else if(expression instanceof VariableExpression){
            // Name and type are packed into a VariableAttribute; the expression's index is handed
            // to the executor alongside it.
            return new VariableExpressionExecutor(new VariableAttribute(((VariableExpression) expression).getName(), ((VariableExpression) expression).getType()), ((VariableExpression) expression).getIndex());
        }

        else if(expression instanceof ArrayExpression){
            // Each element is parsed in array order, and the executor array keeps that order.
            return new ArrayExpressionExecutor(Arrays.stream(((ArrayExpression) expression).getExpressions())
                    .map(ExpressionParser::parseExpression).collect(Collectors.toList()).toArray(new ExpressionExecutor[0]));
        }

        else if(expression instanceof AggregationExpression){
            // Checked before the unary and binary branches.
            return parseAggregationExpression((AggregationExpression)expression);
        }

        else if(expression instanceof UnaryExpression){
            return parseUnaryExpression((UnaryExpression)expression);
        }

        else if(expression instanceof BinaryExpression){
            return parseBinaryExpression((BinaryExpression)expression);
        }

        else if(expression instanceof FunctionExpression){
            // Function nodes here are plain extension calls; function nodes inside an aggregation
            // are handled by parseAggregationExpression.
            return parseExtensionFunctionExpression((FunctionExpression) expression);
        }

        else{
            // A null expression fails every instanceof test and reaches this line, where toString
            // throws NullPointerException.
            throw new OperationNotSupportedException("Not supported expression of: "+expression.toString());
        }

    }

    /**
     * 聚合函数解析
     * 内部表达式为函数，则是标准扩展函数
     * 其他内部表达式，按内置聚合函数解析
     */
    private static AggregateExpressionExecutor parseAggregationExpression(AggregationExpression expression){

        // The extension path is taken only when the extension's executor is itself an aggregate
        // executor; any other result is rejected.
        if (isAggregateFunctionExpression(expression)) {

            ExpressionExecutor expressionExecutor = parseExtensionFunctionExpression(((FunctionExpression) expression.getExpression()));
            if (expressionExecutor instanceof AggregateExpressionExecutor) {
                return (AggregateExpressionExecutor) expressionExecutor;
            } else {
                throw new OperationNotSupportedException("Not supported agg expression of: " + expression.toString());
            }
        }

        // For aggregations, the constructor is chosen by the aggregation's own declared type, not
        // by the inner expression's type.
        Constructor oneParameterConstructor = getExpressionExecutorConstructor(expression);

        try {
            // The inner expression is parsed inside the try, so its failures surface wrapped in
            // the RuntimeException below. A wrong executor class also fails here, as a
            // ClassCastException.
            return (AggregateExpressionExecutor) oneParameterConstructor.newInstance(parseExpression(expression.getExpression()));
        } catch (Exception e) {
            throw new RuntimeException("Can not create instance of expression: "+expression, e);
        }

    }

    /**
     * Builds the builtin executor for the operator and the operand's type through its one-argument
     * constructor, then copies optional metadata onto it.
     */
    private static UnaryExpressionExecutor parseUnaryExpression(UnaryExpression expression){

        Constructor oneParameterConstructor = getExpressionExecutorConstructor(expression);

        try {
            UnaryExpressionExecutor expressionExecutor = (UnaryExpressionExecutor) oneParameterConstructor.newInstance(parseExpression(expression.getExpression()));

            // Name and fid are copied only when present, so otherwise the executor keeps its own
            // defaults.
            if(expression.getName() != null) {
                expressionExecutor.setName(expression.getName());
            }

            if(expression.getFid() != null) {
                expressionExecutor.setFid(expression.getFid());
            }

            return expressionExecutor;
        } catch (Exception e) {
            throw new RuntimeException("Can not create instance of expression: "+expression, e);
        }
    }

    /**
     * The constructor is picked by the left operand's type alone; the right operand's type is not
     * consulted.
     */
    private static BinaryExpressionExecutor parseBinaryExpression(BinaryExpression expression){

        Constructor twoParameterConstructor = getExpressionExecutorConstructor(expression);

        try {
            // Both operands are parsed before the constructor is invoked, and all errors are
            // wrapped as below.
            BinaryExpressionExecutor expressionExecutor = (BinaryExpressionExecutor) twoParameterConstructor.newInstance(parseExpression(expression.getLeft()), parseExpression(expression.getRight()));
            if(expression.getFid() != null) {
                expressionExecutor.setFid(expression.getFid());
            }
            return expressionExecutor;
        } catch (Exception e) {
            throw new RuntimeException("Can not create instance of expression: "+expression, e);
        }
    }

    /**
     * Resolves the executor constructor in two steps: work out the operand's type, then look up
     * operator and type in the builtin table.
     */
    private static Constructor getExpressionExecutorConstructor(Expression expression) {

        // 取决定参数类型的表达式：聚合取自身，一元取内部表达式，二元取左表达式
        Expression theExpression = (expression instanceof AggregationExpression)? expression : ((expression instanceof UnaryExpression)? ((UnaryExpression)expression).getExpression() : ((BinaryExpression) expression).getLeft());

        // A nested unary or binary operand is fully parsed here only to read its return type. The
        // executor is then discarded, and the caller parses that operand again.
        VariableType parameterType;
        if(theExpression instanceof TypeExpression){
            parameterType = ((TypeExpression) theExpression).getType();
        }else if(theExpression instanceof AggregationExpression){
            parameterType = ((AggregationExpression) theExpression).getType();
        }else if(theExpression instanceof FunctionExpression){
            // A function operand's type comes from the registered return type of the extension,
            // without building it.
            String functionName = ((FunctionExpression) theExpression).getFunctionName();
            FunctionLoader.ExtensionFunctionInfo extensionFunctionInfo = FunctionLoader.getExtensionFunctionInfo(functionName);
            if(extensionFunctionInfo == null){
                throw new RuntimeException("Can not find extension function named '"+functionName+"'.");
            }
            parameterType = extensionFunctionInfo.getReturnType();
        }else if(theExpression instanceof UnaryExpression){
            UnaryExpressionExecutor unaryExecutor = parseUnaryExpression(((UnaryExpression) theExpression));
            parameterType = unaryExecutor.getReturnType();
        }else{
            // BinaryExpression
            BinaryExpressionExecutor binaryExpressionExecutor = parseBinaryExpression(((BinaryExpression) theExpression));
            parameterType = binaryExpressionExecutor.getReturnType();
        }

        // Any expression that is neither an aggregation nor unary is cast to BinaryExpression, so
        // only those three kinds may be passed in.
        String operator = (expression instanceof AggregationExpression)? ((AggregationExpression)expression).getOperator() : ((expression instanceof UnaryExpression)? ((UnaryExpression)expression).getOperator() :((BinaryExpression) expression).getOperator());

        // A null or empty operator is rejected before the table lookup.
        if(Strings.isNullOrEmpty(operator)){
            throw new RuntimeException("The operator name of expression ["+expression+"] can not be null or empty.");
        }

        // Null means the operator has no builtin entries at all, which differs from an operator
        // that lacks this operand type.
        Map<VariableType, FunctionLoader.BuiltinFunctionInfo> builtinFunctionInfoMap = FunctionLoader.getBuiltinFunctionInfo(operator);
        if(builtinFunctionInfoMap == null){
            throw new OperationNotSupportedException("The operator '"+operator+"' of expression ["+expression+"] is not supported.");
        }

        // find bound
        FunctionLoader.BuiltinFunctionInfo builtinFunctionInfo = builtinFunctionInfoMap.get(parameterType);
        // Falls back to the OBJECT entry. With a left operand typed T and entries only for OBJECT,
        // the OBJECT constructor is returned; with neither entry, the next check throws.
        if(builtinFunctionInfo == null){
            builtinFunctionInfo = builtinFunctionInfoMap.get(VariableType.OBJECT);
        }

        if(builtinFunctionInfo == null){
            throw new OperationNotSupportedException("The expression ["+expression+"] not supported type of '"+parameterType.getName()+"'.");
        }

        return builtinFunctionInfo.getConstructor();
    }

    /**
     * Instantiates the extension's executor class through its no-argument constructor, then
     * initialises it with the compiled parameters and optional filter.
     */
    private static ExpressionExecutor parseExtensionFunctionExpression(FunctionExpression expression){

        String functionName = expression.getFunctionName();
        FunctionLoader.ExtensionFunctionInfo extensionFunctionInfo = FunctionLoader.getExtensionFunctionInfo(functionName);
        if(extensionFunctionInfo == null){
            throw new RuntimeException("Can not find extension function named '"+functionName+"'.");
        }

        // Parameters are parsed in declared order before the try, so their errors propagate
        // unwrapped, unlike those from instantiation below.
        Expression[] parameters = expression.getParameters();

        ExpressionExecutor[] paramExecutors = new ExpressionExecutor[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            paramExecutors[i] = parseExpression(parameters[i]);
        }

        // Stays null when the expression has no filter, and null is what initExecutor receives in
        // that case.
        ExpressionExecutor filterExecutor = null;
        Expression filter = expression.getFilter();
        if(filter != null) {
            filterExecutor = parseExpression(filter);
        }

        try {
            // A fresh instance is created for every expression, so executors built from the same
            // function share no instance state.
            FunctionExpressionExecutor expressionExecutor = extensionFunctionInfo.getClazz().newInstance();
            // initExecutor runs before setFieldName; any failure in either step is wrapped in the
            // RuntimeException below.
            expressionExecutor.initExecutor(paramExecutors, filterExecutor);
            expressionExecutor.setFieldName(expression.getFieldName());
            return expressionExecutor;
        }catch (Exception e){
            throw new RuntimeException("Can not create instance of expression: "+expression, e);
        }
    }

    /**
     * Decides between the extension path and the builtin constructor path in
     * parseAggregationExpression.
     */
    private static boolean isAggregateFunctionExpression(AggregationExpression expression) {
        return expression.getExpression() instanceof FunctionExpression;
    }

}
