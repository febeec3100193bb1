/*
 * Builds lookup tables of callable functions by scanning for annotated classes, once, when the
 * class is first initialized. The static initializer calls initialize, which creates four empty
 * maps and then loads builtins before extensions. A class marked @Function must be a unary or
 * binary executor and is stored by name and then by operand type. A class marked
 * @ExtensionFunction must be a FunctionExpressionExecutor and is stored by name alone. Both kinds
 * also write the shared name-to-expression-class and name-to-priority maps, and any broken rule
 * throws a RuntimeException, which aborts class initialization.
 */
package com.selvinor.xdata.function;

import com.selvinor.xdata.annotation.ExtensionFunction;
import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.annotation.FunctionType;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.executor.BinaryExpressionExecutor;
import com.selvinor.xdata.function.executor.FunctionExpressionExecutor;
import com.selvinor.xdata.function.executor.UnaryExpressionExecutor;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.Expression;
import com.selvinor.xdata.function.expression.FunctionExpression;
import com.selvinor.xdata.function.expression.UnaryExpression;
import com.selvinor.xdata.util.Reflection;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function loader used to initialize builtin functions and extension functions.
 */
public class FunctionLoader {
    private static final Logger log = LoggerFactory.getLogger(FunctionLoader.class);

    /**
     * Outer key is the function name; the inner key is the unary generic type or the binary left
     * generic type, so one name can have one builtin implementation per operand type.
     */
    private static Map<String, /* functional name*/ Map<VariableType, BuiltinFunctionInfo>> builtinFunctionInfoMap;
    /**
     * One extension class per name; a second class with the same name throws during loading.
     */
    private static Map<String, /* functional name*/ ExtensionFunctionInfo> extensionFunctionInfoMap;
    /**
     * Tells which expression class a call is parsed into: UnaryExpression, BinaryExpression or
     * FunctionExpression, with the last registration for a name winning.
     */
    private static Map<String, /* functional name*/ Class<? extends Expression>> functionNameClassMap;
    /**
     * Priority comes from the annotation; a later registration under the same name replaces the
     * earlier value.
     */
    private static Map<String, /* functional name*/ Integer> functionPriorityMap;

    /**
     * The getters return the live maps themselves, so a caller that mutates the result changes the
     * registry for everyone.
     */
    public static Map<String, Map<VariableType, BuiltinFunctionInfo>> getBuiltinFunctionInfoMap() {
        return builtinFunctionInfoMap;
    }

    public static Map<String, ExtensionFunctionInfo> getExtensionFunctionInfoMap() {
        return extensionFunctionInfoMap;
    }

    public static Map<String, Class<? extends Expression>> getFunctionNameClassMap() {
        return functionNameClassMap;
    }

    public static Map<String, Integer> getFunctionPriorityMap() {
        return functionPriorityMap;
    }

    static {
        // Runs before any static getter can be used; a RuntimeException thrown here surfaces as
        // ExceptionInInitializerError and leaves the class unusable.
        initialize();
    }

    /**
     * Returns null for an unregistered name; otherwise the map is keyed by operand type.
     */
    public static Map<VariableType, BuiltinFunctionInfo> getBuiltinFunctionInfo(String functionName) {
        return builtinFunctionInfoMap.get(functionName);
    }

    public static Class<? extends Expression> getExpressionClass(String functionName) {
        return functionNameClassMap.get(functionName);
    }

    public static ExtensionFunctionInfo getExtensionFunctionInfo(String functionName) {
        return extensionFunctionInfoMap.get(functionName);
    }

    /**
     * Returns null for an unknown name, so unboxing the result straight into an int would throw
     * NullPointerException.
     */
    public static Integer getFunctionPriority(String functionName) {
        return functionPriorityMap.get(functionName);
    }

    /**
     * Initialize build-in and extension functions.
     */
    private static void initialize() {
        // Builtins load first, so an extension that reuses a builtin's name overwrites its
        // priority and expression-class entries, while the builtin's type map stays in place.
        builtinFunctionInfoMap = Maps.newHashMap();
        extensionFunctionInfoMap = Maps.newHashMap();
        functionNameClassMap = Maps.newHashMap();
        functionPriorityMap = Maps.newHashMap();
        initializeBuiltinFunctions();
        initializeExtensionFunctions();
    }

    /**
     * Initialize build-in functions.
     */
    private static void initializeBuiltinFunctions() {
        int builtinFunctionCount = 0;
        Set<Class<?>> builtinFunctionClasses = Reflection.getTypesAnnotatedWith(Function.class);
        for (Class builtinFunctionClass : builtinFunctionClasses) {
            // The executor type is checked before the annotation is read, so a misplaced @Function
            // fails with a clear message instead of a later cast error.
            if (!UnaryExpressionExecutor.class.isAssignableFrom(builtinFunctionClass)
                    && !BinaryExpressionExecutor.class.isAssignableFrom(builtinFunctionClass)
            ) {
                throw new RuntimeException("The function class '" + builtinFunctionClass.getName() +
                        "' must be extend the abstract class of '" + UnaryExpressionExecutor.class.getName() +
                        "' or '" + BinaryExpressionExecutor.class.getName() + "'.");
            }
            // The raw Class from the scan returns Annotation here, hence the cast.
            Function functionAnno = (Function) builtinFunctionClass.getAnnotation(Function.class);
            String functionName = functionAnno.name();
            if (Strings.isNullOrEmpty(functionName)) {
                throw new RuntimeException("The function name annotated with '@Function' of class '" + builtinFunctionClass.getName() + "' can not be empty.");
            }
            // Priority is recorded before the type-conflict check below, but any conflict aborts
            // the whole initialization anyway.
            functionPriorityMap.put(functionName, functionAnno.priority());
            // computeIfAbsent makes every class with this name share one inner map, which is how
            // overloading by operand type works.
            Map<VariableType, BuiltinFunctionInfo> paramTypeFunctionInfo = builtinFunctionInfoMap.computeIfAbsent(functionName, (k) -> Maps.newHashMap());
            // Unary is tested first, so the binary branch is reached only for classes that are not
            // unary executors.
            if (UnaryExpressionExecutor.class.isAssignableFrom(builtinFunctionClass)) {
                findUnaryFunctionInfo(builtinFunctionClass, paramTypeFunctionInfo, functionAnno);
                functionNameClassMap.put(functionName, UnaryExpression.class);
            } else if (BinaryExpressionExecutor.class.isAssignableFrom(builtinFunctionClass)) {
                findBinaryFunctionInfo(builtinFunctionClass, paramTypeFunctionInfo, functionAnno);
                functionNameClassMap.put(functionName, BinaryExpression.class);
            }
            // Counts classes, not distinct names; three overloads of one name add three.
            ++builtinFunctionCount;
            log.info("Load builtin function [" + functionName + "] with implement class '" + builtinFunctionClass.getSimpleName() + "'.");
        }
        log.info("====== Load [" + builtinFunctionCount + "] builtin functions. ======");
    }

    /**
     * Reads the operand type from the class's generic parameter and rejects a second unary class
     * with the same name and type. It keeps the first declared constructor with exactly one
     * parameter and derives the return type from execute. For example, two classes both named
     * "abs" with the same generic type make the second one throw.
     */
    private static void findUnaryFunctionInfo(Class<UnaryExpressionExecutor> clazz, Map<VariableType, BuiltinFunctionInfo> paramTypeFunctionInfo, Function function) {
        String functionName = function.name();
        FunctionType functionType = function.type();
        VariableType genericType = UnaryExpressionExecutor.getGenericType(clazz);
        BuiltinFunctionInfo existFunctionInfo = paramTypeFunctionInfo.get(genericType);
        if (existFunctionInfo != null) {
            throw new RuntimeException("The builtin unary function named '" + functionName + "' with generic type '" + genericType.getName()
                    + "' in class '" + clazz.getName() + "' is conflict with function class '" + existFunctionInfo.constructor.getDeclaringClass() + "'.");
        }
        // Declared constructors include non-public ones; only the parameter count is checked, not
        // the parameter types, and the first match in reflection order is kept.
        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        if (constructors.length == 0) {
            throw new RuntimeException("The builtin unary function class '" + clazz.getName() + "' must declare a constructor with one parameters.");
        }
        Constructor oneParameterConstructor = null;
        for (Constructor constructor : constructors) {
            if (constructor.getParameterCount() == 1) {
                oneParameterConstructor = constructor;
                break;
            }
        }
        if (oneParameterConstructor == null) {
            throw new RuntimeException("The builtin unary function class '" + clazz.getName() + "' must declare a constructor with one parameters.");
        }
        VariableType returnType = getReturnType(clazz);
        // The info is keyed by the same generic type that was checked above.
        paramTypeFunctionInfo.put(genericType, new BuiltinUnaryFunctionInfo(functionName, functionType, returnType, oneParameterConstructor, genericType));
    }

    /**
     * Works like the unary case, but the conflict key is only the left generic type. For example,
     * "plus" with Int,Int and "plus" with Int,String collide, because the right type is stored but
     * is not part of the key.
     */
    private static void findBinaryFunctionInfo(Class<BinaryExpressionExecutor> clazz, Map<VariableType, BuiltinFunctionInfo> paramTypeFunctionInfo, Function function) {
        String functionName = function.name();
        FunctionType functionType = function.type();
        VariableType leftGenericType = BinaryExpressionExecutor.getLeftGenericType(clazz);
        VariableType rightGenericType = BinaryExpressionExecutor.getRightGenericType(clazz);
        // The lookup uses the same inner map as unary functions, so a unary and a binary function
        // with the same name and matching left/generic type also collide.
        BuiltinFunctionInfo existFunctionInfo = paramTypeFunctionInfo.get(leftGenericType);
        if (existFunctionInfo != null) {
            throw new RuntimeException("The builtin binary function named '" + functionName + "' with left generic type '" + leftGenericType.getName()
                    + "' in class '" + clazz.getName() + "' is conflict with function class '" + existFunctionInfo.constructor.getDeclaringClass() + "'.");
        }
        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        if (constructors.length == 0) {
            throw new RuntimeException("The builtin binary function class '" + clazz.getName() + "' must declare a constructor with two parameters.");
        }
        Constructor twoParameterConstructor = null;
        for (Constructor constructor : constructors) {
            if (constructor.getParameterCount() == 2) {
                twoParameterConstructor = constructor;
                break;
            }
        }
        if (twoParameterConstructor == null) {
            throw new RuntimeException("The builtin binary function class '" + clazz.getName() + "' must declare a constructor with two parameters.");
        }
        // A binary executor must also expose execute(Record, ExecutionContext) for its return type
        // to be found.
        VariableType returnType = getReturnType(clazz);
        paramTypeFunctionInfo.put(leftGenericType, new BuiltinBinaryFunctionInfo(functionName, functionType, returnType, twoParameterConstructor, leftGenericType,
                rightGenericType));
    }

    /**
     * Initialize extension functions.
     */
    private static void initializeExtensionFunctions() {
        Set<Class<?>> extensionFunctionClasses = Reflection.getTypesAnnotatedWith(ExtensionFunction.class);
        for (Class extensionFunctionClass : extensionFunctionClasses) {
            // Unlike builtins, extensions are not split by arity; their parameters come from the
            // annotation.
            if (!FunctionExpressionExecutor.class.isAssignableFrom(extensionFunctionClass)) {
                throw new RuntimeException("The function class '" + extensionFunctionClass.getName() +
                        "' must be implemented the interface of '" + FunctionExpressionExecutor.class.getName() + "'.");
            }
            ExtensionFunction anno = (ExtensionFunction) extensionFunctionClass.getAnnotation(ExtensionFunction.class);
            String functionName = anno.name();
            if (Strings.isNullOrEmpty(functionName)) {
                throw new RuntimeException("The function name annotated with '@ExtensionFunction' of class '" + extensionFunctionClass.getName() + "' can not be empty.");
            }
            ExtensionFunction.Parameter[] parameters = anno.parameters();
            // An extension must declare at least one parameter, so paramTypes is never empty.
            if (parameters.length < 1) {
                throw new RuntimeException("The function annotated with '@ExtensionFunction' of class '" + extensionFunctionClass.getName() + "' must be specify at" +
                        " least one parameter.");
            }
            // Duplicates are checked only among extensions; a clash with a builtin name is not
            // detected here.
            ExtensionFunctionInfo existFunctionInfo = extensionFunctionInfoMap.get(functionName);
            if (existFunctionInfo != null) {
                throw new RuntimeException("The function annotated with '@ExtensionFunction' of class '" + extensionFunctionClass.getName()
                        + "' with name '" + functionName + "' already registered by class '" + existFunctionInfo.clazz.getName() + "'.");
            }
            // Parameter types keep the order in which they appear in the annotation, which is the
            // positional order of the arguments.
            List<VariableType> paramTypes = Arrays.stream(parameters).map(ExtensionFunction.Parameter::type).collect(Collectors.toList());
            functionPriorityMap.put(functionName, anno.priority());
            functionNameClassMap.put(functionName, FunctionExpression.class);
            // The return type comes from the annotation rather than from the execute signature,
            // and the class itself is stored instead of a constructor.
            extensionFunctionInfoMap.put(functionName, new ExtensionFunctionInfo(functionName, anno.returnType(), extensionFunctionClass, paramTypes));
        }
    }

    /**
     * Get return type of function executor.
     *
     * @param executorClass functon executor class.
     * @return return type.
     * @throws RuntimeException function class does not declare the execute method
     */
    private static VariableType getReturnType(Class<? extends ExpressionExecutor> executorClass) {
        try {
            // getMethod finds only public methods, including inherited ones, and needs the exact
            // parameter classes Record and ExecutionContext.
            Method executeMethod = executorClass.getMethod("execute", Record.class, ExecutionContext.class);
            Class<?> returnType = executeMethod.getReturnType();
            // The mapping from a Java class to VariableType is left entirely to VariableType.
            return VariableType.convertToVariableType(returnType);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The class '" + executorClass.getName() + " must be implement the method "
                    + "'execute(Record record)'.");
        }
    }

    /**
     * Records the single operand type, which duplicates the inner-map key it is stored under.
     */
    public static class BuiltinUnaryFunctionInfo extends BuiltinFunctionInfo {
        private VariableType genericType;

        public BuiltinUnaryFunctionInfo(String functionName, FunctionType functionType, VariableType returnType, Constructor constructor, VariableType genericType) {
            super(functionName, functionType, returnType, constructor);
            this.genericType = genericType;
        }

        public VariableType getGenericType() {
            return genericType;
        }
    }

    public static class BuiltinBinaryFunctionInfo extends BuiltinFunctionInfo {
        /**
         * The left type is the key under which this info is stored in the per-name map.
         */
        private VariableType leftGenericType;

        /**
         * Kept for callers; it plays no part in conflict detection.
         */
        private VariableType rightGenericType;

        public BuiltinBinaryFunctionInfo(String functionName, FunctionType functionType, VariableType returnType, Constructor constructor, VariableType leftGenericType,
                                         VariableType rightGenericType) {
            super(functionName, functionType, returnType, constructor);
            this.leftGenericType = leftGenericType;
            this.rightGenericType = rightGenericType;
        }

        public VariableType getLeftGenericType() {
            return leftGenericType;
        }

        public VariableType getRightGenericType() {
            return rightGenericType;
        }
    }

    /**
     * The fields are package-private so the loader can read constructor directly when naming the
     * conflicting class in error messages.
     */
    public static class BuiltinFunctionInfo {
        String functionName;

        FunctionType functionType;

        VariableType returnType;

        /**
         * A one-parameter constructor for unary executors and a two-parameter constructor for
         * binary ones, as selected by the loader; it may be non-public.
         */
        Constructor constructor;

        /**
         * The constructor is package-private, so only code in this package can create these
         * records.
         */
        BuiltinFunctionInfo(String functionName, FunctionType functionType, VariableType returnType, Constructor constructor) {
            this.functionName = functionName;
            this.functionType = functionType;
            this.returnType = returnType;
            this.constructor = constructor;
        }

        public String getFunctionName() {
            return functionName;
        }

        public VariableType getReturnType() {
            return returnType;
        }

        public Constructor getConstructor() {
            return constructor;
        }

        public FunctionType getFunctionType() {
            return functionType;
        }
    }

    /**
     * Describes an extension function using the annotation's declared return and parameter types
     * plus its executor class.
     */
    public static class ExtensionFunctionInfo {
        private String functionName;

        private VariableType returnType;

        private Class<? extends FunctionExpressionExecutor> clazz;

        /**
         * The list built by the loader is stored as given, in annotation order.
         */
        private List<VariableType> paramTypes;

        ExtensionFunctionInfo(String functionName,
                              VariableType returnType,
                              Class<? extends FunctionExpressionExecutor> clazz,
                              List<VariableType> paramTypes
        ) {
            this.functionName = functionName;
            this.returnType = returnType;
            this.clazz = clazz;
            this.paramTypes = paramTypes;
        }

        public String getFunctionName() {
            return functionName;
        }

        public VariableType getReturnType() {
            return returnType;
        }

        public Class<? extends FunctionExpressionExecutor> getClazz() {
            return clazz;
        }

        public List<VariableType> getParamTypes() {
            return paramTypes;
        }
    }

}
