/*
 * Builds one boolean expression from a list of filter definitions, resolving field names against a
 * source definition. Each filter becomes a unary test or a binary comparison. Its left side is a
 * source field, a built-in nested function call or an extension function call, and its right side
 * is another field or a converted constant. When there are several filters, a logical tree whose
 * leaves are filter ids joins them with AND and OR nodes. At each node, operands are ordered by a
 * priority taken from their operators.
 */
package com.selvinor.xdata.engine.core.parser;

import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.engine.core.parser.opt.LogicalTree;
import com.selvinor.xdata.engine.core.parser.opt.PriorityExpression;
import com.selvinor.xdata.engine.core.parser.opt.TreeType;
import com.selvinor.xdata.engine.entity.definitions.filter.ExtensionFunctionFilterDefinition;
import com.selvinor.xdata.engine.entity.definitions.filter.FilterDefinition;
import com.selvinor.xdata.engine.entity.definitions.filter.NestedFunction;
import com.selvinor.xdata.engine.entity.definitions.filter.NestedFunctionFilterDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.FieldInfo;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.function.FunctionLoader;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.ConstantExpression;
import com.selvinor.xdata.function.expression.Expression;
import com.selvinor.xdata.function.expression.UnaryExpression;
import com.selvinor.xdata.function.expression.VariableExpression;
import com.selvinor.xdata.function.expression.logical.AndExpression;
import com.selvinor.xdata.function.expression.logical.OrExpression;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

public class FilterParser extends UebaParser {

    /**
     * How many filters there are decides whether the tree is used at all.
     */
    public Expression parseFiltersToLogical(SourceDefinition sourceDefinition, List<FilterDefinition> filters, LogicalTree logicalTree) {
        int size = filters.size();
        // With no filters the result is the constant comparison true = true, which always holds.
        if (size == 0) {
            return new BinaryExpression(
                    new ConstantExpression(true, VariableType.BOOL),
                    new ConstantExpression(true, VariableType.BOOL),
                    "=");
        } else if (size == 1) {
            // A single filter is parsed directly and the logical tree is ignored.
            return parseFilter(sourceDefinition, filters.get(0));
        } else {
            return parseFilterTree(sourceDefinition, filters, logicalTree).getExpression();
        }
    }

    /**
     * Walks the tree bottom-up and returns each subtree's expression paired with a priority used
     * to order operands at the parent.
     */
    private PriorityExpression parseFilterTree(SourceDefinition sourceDefinition, List<FilterDefinition> filterDefinitions, LogicalTree tree) {
        TreeType treeType = tree.getNodeType();
        LogicalTree leftNode = tree.getLeftNode();
        LogicalTree rightNode = tree.getRightNode();
        // A leaf's pattern is a filter id. An id with no matching filter throws.
        if (TreeType.FID == treeType) {
            FilterDefinition filterDefinition = findFilterDefinition(tree.getPattern(), filterDefinitions);
            if (null == filterDefinition) {
                throw new RuntimeException("The Filer definition is error, can not find fid of " + tree.getPattern());
            }
            Expression patternExpression;
            try {
                patternExpression = parseFilter(sourceDefinition, filterDefinition);
            } catch (Exception e) {
                // The rethrown error carries the filter definition, to show which filter failed to
                // parse.
                throw new RuntimeException("parse filter failed, filter definition is " + filterDefinition, e);
            }
            int priority;
            // Extension filters get the fixed priority 100; other filters take the priority
            // FunctionLoader gives their operator.
            if (filterDefinition.getType().equals("extension")) {
                priority = 100;
            } else {
                priority = FunctionLoader.getFunctionPriority(filterDefinition.getOp());
            }
            return new PriorityExpression(patternExpression, priority);
        }
        PriorityExpression leftTree = parseFilterTree(sourceDefinition, filterDefinitions, leftNode);
        int leftPriority = leftTree.getPriority();
        PriorityExpression rightTree = parseFilterTree(sourceDefinition, filterDefinitions, rightNode);
        int rightPriority = rightTree.getPriority();
        // The operand with the lower priority value goes first, and the node takes the higher
        // value. For example, left 100 with right 3 gives And(right, left) with priority 100,
        // while equal priorities keep the tree's left-to-right order.
        if (TreeType.AND == treeType) {
            if (leftPriority <= rightPriority) {
                Expression andExpression = new AndExpression(leftTree.getExpression(), rightTree.getExpression());
                return new PriorityExpression(andExpression, rightPriority);
            }
            Expression andExpression = new AndExpression(rightTree.getExpression(), leftTree.getExpression());
            return new PriorityExpression(andExpression, leftPriority);
        }
        // Every node type other than AND is built as OR, with the same operand ordering.
        if (leftPriority <= rightPriority) {
            Expression orExpression = new OrExpression(leftTree.getExpression(), rightTree.getExpression());
            return new PriorityExpression(orExpression, rightPriority);
        }
        Expression orExpression = new OrExpression(rightTree.getExpression(), leftTree.getExpression());
        return new PriorityExpression(orExpression, leftPriority);
    }

    /**
     * The filter type picks the left side: a source field for 'default', a built-in call for
     * 'nested', and an extension call for every other type. The operator's registered expression
     * class then picks a unary test or a binary comparison.
     */
    public Expression parseFilter(SourceDefinition sourceDefinition, FilterDefinition filterDefinition) {
        Class<? extends Expression> opExpressionClass = FunctionLoader.getExpressionClass(filterDefinition.getOp());
        // Binary operators need a right-hand value, so a null value fails here with
        // NullPointerException before any field lookup.
        if (BinaryExpression.class.equals(opExpressionClass)) {
            Preconditions.checkNotNull(filterDefinition.getValue(), "filter value can not be null with binary function");
        }
        String type = filterDefinition.getType();
        if ("default".equals(type)) {
            FieldInfo leftFieldInfo = sourceDefinition.getFieldInfo(filterDefinition.getName());
            if (leftFieldInfo == null) {
                throw new IllegalArgumentException("field " + filterDefinition.getName() + " not found");
            }
            VariableExpression leftExpression = createVariableExpression(leftFieldInfo);
            if (UnaryExpression.class.equals(opExpressionClass)) {
                return new UnaryExpression(leftExpression, filterDefinition.getOp());
            } else if (BinaryExpression.class.equals(opExpressionClass)) {
                // The operator's built-in info is looked up for the left field's type and gives
                // the type the right-hand constant is converted to.
                FunctionLoader.BuiltinBinaryFunctionInfo builtinFunctionInfo =
                        (FunctionLoader.BuiltinBinaryFunctionInfo) getBuiltinFunctionInfo(filterDefinition.getOp(), VariableType.convertToVariableType(leftFieldInfo.getType()));
                // If the value's string form names a field of the source, two fields are compared;
                // otherwise the value is a literal. A value equal to some field name is therefore
                // always read as that field.
                if (filterDefinition.getValue() != null && sourceDefinition.containsField(String.valueOf(filterDefinition.getValue()))) {
                    FieldInfo rightFieldInfo = sourceDefinition.getFieldInfo(String.valueOf(filterDefinition.getValue()));
                    VariableExpression rightExpression = createVariableExpression(Objects.requireNonNull(rightFieldInfo));
                    return new BinaryExpression(leftExpression, rightExpression, filterDefinition.getOp(), filterDefinition.getFid());
                } else {
                    ConstantExpression constantExpression = createConstantExpression(leftExpression.getType(), builtinFunctionInfo.getRightGenericType(), filterDefinition.getValue());
                    return new BinaryExpression(leftExpression, constantExpression, filterDefinition.getOp(), filterDefinition.getFid());
                }
            }
        } else if ("nested".equals(type)) {
            NestedFunctionFilterDefinition nestedFunctionFilterDefinition = (NestedFunctionFilterDefinition) filterDefinition;
            // The first parameter of the nested call sets its argument type. A nested call is
            // typed recursively, while anything else is read as a field name, and requireNonNull
            // throws if the source lacks it.
            Object firstField = nestedFunctionFilterDefinition.getNestedFunction().getParameters().get(0);
            VariableType variableType;
            if (firstField instanceof NestedFunction) {
                variableType = getNestedFunctionType((NestedFunction) firstField, sourceDefinition);
            } else {
                FieldInfo fieldInfo = Objects.requireNonNull(sourceDefinition.getFieldInfo(firstField.toString()));
                variableType = VariableType.convertToVariableType(fieldInfo.getType());
            }
            Expression nestedExpression = parseNestedFunction(nestedFunctionFilterDefinition.getNestedFunction(), sourceDefinition);
            if (UnaryExpression.class.equals(opExpressionClass)) {
                return new UnaryExpression(nestedExpression, filterDefinition.getOp());
            } else if (BinaryExpression.class.equals(opExpressionClass)) {
                // The compared type is the nested function's return type for that argument type.
                // The operator info and the constant conversion use this return type, not the raw
                // field type.
                VariableType nestedFunctionReturnType = getBuiltinFunctionInfo(nestedFunctionFilterDefinition.getNestedFunction().getFunctionName(), variableType).getReturnType();
                FunctionLoader.BuiltinBinaryFunctionInfo builtinFunctionInfo =
                        (FunctionLoader.BuiltinBinaryFunctionInfo) getBuiltinFunctionInfo(filterDefinition.getOp(), nestedFunctionReturnType);
                if (filterDefinition.getValue() != null && sourceDefinition.containsField(String.valueOf(filterDefinition.getValue()))) {
                    FieldInfo rightFieldInfo = sourceDefinition.getFieldInfo(String.valueOf(filterDefinition.getValue()));
                    VariableExpression rightExpression = createVariableExpression(Objects.requireNonNull(rightFieldInfo));
                    return new BinaryExpression(nestedExpression, rightExpression, filterDefinition.getOp(), filterDefinition.getFid());
                } else {
                    ConstantExpression constantExpression = createConstantExpression(nestedFunctionReturnType, builtinFunctionInfo.getRightGenericType(), filterDefinition.getValue());
                    return new BinaryExpression(nestedExpression, constantExpression, filterDefinition.getOp(), filterDefinition.getFid());
                }
            }
        } else {
            // Every type other than 'default' and 'nested' is cast here, so a definition of
            // another class throws ClassCastException.
            ExtensionFunctionFilterDefinition extensionFunctionFilterDefinition = (ExtensionFunctionFilterDefinition) filterDefinition;
            Expression extensionExpression = parseExtensionFunction(sourceDefinition, extensionFunctionFilterDefinition.getNestedFunction(), extensionFunctionFilterDefinition.getDefaultParams());
            if (UnaryExpression.class.equals(opExpressionClass)) {
                return new UnaryExpression(extensionExpression, filterDefinition.getOp());
            } else if (BinaryExpression.class.equals(opExpressionClass)) {
                // The extension function's registered return type drives the operator lookup and
                // the constant conversion.
                VariableType returnType = FunctionLoader.getExtensionFunctionInfo(extensionFunctionFilterDefinition.getNestedFunction().getFunctionName()).getReturnType();
                FunctionLoader.BuiltinBinaryFunctionInfo builtinFunctionInfo =
                        (FunctionLoader.BuiltinBinaryFunctionInfo) getBuiltinFunctionInfo(filterDefinition.getOp(), returnType);
                if (filterDefinition.getValue() != null && sourceDefinition.containsField(String.valueOf(filterDefinition.getValue()))) {
                    FieldInfo rightFieldInfo = sourceDefinition.getFieldInfo(String.valueOf(filterDefinition.getValue()));
                    VariableExpression rightExpression = createVariableExpression(Objects.requireNonNull(rightFieldInfo));
                    return new BinaryExpression(extensionExpression, rightExpression, filterDefinition.getOp(), filterDefinition.getFid());
                } else {
                    ConstantExpression constantExpression = createConstantExpression(returnType, builtinFunctionInfo.getRightGenericType(), filterDefinition.getValue());
                    return new BinaryExpression(extensionExpression, constantExpression, filterDefinition.getOp(), filterDefinition.getFid());
                }
            }
        }
        // Reached when the operator's expression class is neither unary nor binary; the caller
        // then receives null.
        return null;
    }

    /**
     * Linear scan that returns the first filter with a matching fid, so with duplicate ids the
     * earlier one wins; returns null when there is no match.
     */
    private FilterDefinition findFilterDefinition(int fid, List<FilterDefinition> filterDefinitions) {
        for (FilterDefinition filterDefinition : filterDefinitions) {
            if (fid == filterDefinition.getFid()) {
                return filterDefinition;
            }
        }
        return null;
    }

}
