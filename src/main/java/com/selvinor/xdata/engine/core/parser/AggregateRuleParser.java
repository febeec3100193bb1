/*
 * Turns an aggregate rule into an executor that pairs aggregate executors with a trigger condition
 * over their results. One aggregate executor is built for each aggregator in the rule's trigger
 * definition. Comparisons that read those executors' current results are then built and joined by
 * AND or OR. Executors and comparisons are matched by position, so both steps must walk the same
 * aggregator list in the same order.
 */
package com.selvinor.xdata.engine.core.parser;

import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.engine.core.ExtensionFunctionManager;
import com.selvinor.xdata.engine.entity.definitions.filter.NestedFunction;
import com.selvinor.xdata.engine.entity.definitions.rule.AggregateRuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.RuleAggregatorDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.RuleTriggerDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.FieldInfo;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.entity.executor.AggregateFilterExecutor;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.ExpressionParser;
import com.selvinor.xdata.function.executor.aggregate.AggregateExpressionExecutor;
import com.selvinor.xdata.function.expression.AggregationExpression;
import com.selvinor.xdata.function.expression.BinaryExpression;
import com.selvinor.xdata.function.expression.ConstantExpression;
import com.selvinor.xdata.function.expression.Expression;
import com.selvinor.xdata.function.expression.SupplierExpression;
import com.selvinor.xdata.function.expression.VariableExpression;
import com.selvinor.xdata.util.CommonUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;

public class AggregateRuleParser extends UebaParser {

    /**
     * Field names in aggregators are resolved here; a name missing from this source makes parsing
     * fail.
     */
    private final SourceDefinition sourceDefinition;

    /**
     * Used only for aggregator types written as a function call, to fetch that function's
     * parameters.
     */
    private final ExtensionFunctionManager extensionFunctionManager;

    public AggregateRuleParser(SourceDefinition sourceDefinition, ExtensionFunctionManager extensionFunctionManager) {
        this.sourceDefinition = sourceDefinition;
        this.extensionFunctionManager = extensionFunctionManager;
    }

    /**
     * Aggregate executors must exist before the trigger is built, because each trigger comparison
     * wraps the executor at the same position.
     */
    public AggregateFilterExecutor parseRule(AggregateRuleDefinition ruleDefinition) {
        List<AggregateExpressionExecutor<?>> aggregateExecutors = buildAggregateExecutors(ruleDefinition);
        ExpressionExecutor triggerExecutor = buildTriggerExecutor(ruleDefinition, aggregateExecutors);
        return new AggregateFilterExecutor(
                ruleDefinition.getMid(),
                ruleDefinition.getRid(),
                ruleDefinition.getRuleTriggerDefinition(),
                triggerExecutor,
                aggregateExecutors);
    }

    List<AggregateExpressionExecutor<?>> buildAggregateExecutors(AggregateRuleDefinition ruleDefinition) {
        // Each parsed expression is cast to an aggregate executor, so a parse result of another
        // kind throws ClassCastException. Stream order is kept, which buildTriggerExpression
        // relies on.
        return buildAggregateExpression(ruleDefinition)
                .stream()
                .map(e -> (AggregateExpressionExecutor<?>)ExpressionParser.parseExpression(e))
                .collect(Collectors.toList());
    }

    List<Expression> buildAggregateExpression(AggregateRuleDefinition ruleDefinition) {
        List<RuleAggregatorDefinition> aggs = ruleDefinition.getRuleTriggerDefinition().getAggs();
        return aggs.stream().map(e -> parseAggregator(e, ruleDefinition)).collect(Collectors.toList());
    }

    private AggregationExpression parseAggregator(RuleAggregatorDefinition aggregator, AggregateRuleDefinition ruleDefinition) {
        String type = aggregator.getType();
        // A type such as name(arg) counts as an extension call: it needs a '(' anywhere and a ')'
        // at the very end. Any other type goes to the field-based branch below.
        if (type.contains("(") && type.endsWith(")")) {
            NestedFunction nestedFunction = NestedFunction.parse(type);
            Map<String, Object> params = extensionFunctionManager.getExtensionFunctionParams(nestedFunction.getFunctionName());
            // An extension function the manager does not know stops parsing, with the rule's mid
            // and rid in the message.
            if (params == null) {
                throw new RuntimeException("Not found extension function '" + nestedFunction.getFunctionName() + "' in rule :" + ruleDefinition.getMid() + "-" + ruleDefinition.getRid());
            }
            Expression expression = parseExtensionFunction(sourceDefinition, nestedFunction, params);
            // The whole type string, call included, stays the aggregation type, and the parsed
            // call becomes its argument.
            return new AggregationExpression(type, expression);
        }
        String field = aggregator.getField();
        if (field == null) {
            return new AggregationExpression(type);
        } else {
            FieldInfo fieldInfo = sourceDefinition.getFieldInfo(field);
            // An unknown field throws NullPointerException naming the field, the rule and the
            // source.
            Preconditions.checkNotNull(fieldInfo, "field " + field + " define in rule" + ruleDefinition.getMid() + "-" + ruleDefinition.getRid() + " not found in source " + sourceDefinition.getName());
            return new AggregationExpression(type, new VariableExpression(field, VariableType.convertToVariableType(fieldInfo.getType()), fieldInfo.getIndex()));
        }
    }

    ExpressionExecutor buildTriggerExecutor(AggregateRuleDefinition ruleDefinition, List<AggregateExpressionExecutor<?>> aggregateExecutors) {
        RuleTriggerDefinition trigger = ruleDefinition.getRuleTriggerDefinition();
        List<Expression> expressions = buildTriggerExpression(ruleDefinition, aggregateExecutors);
        // Matching is exact and case-sensitive; any value other than 'and' or 'or' throws and
        // lists the allowed values.
        switch (trigger.getType()) {
            case "and":
                return ExpressionParser.parseExpressionsToAnd(expressions);
            case "or":
                return ExpressionParser.parseExpressionsToOr(expressions);
            default:
                throw new RuntimeException("Not supported trigger type '" + trigger.getType() + "' in rule :" + ruleDefinition.getMid() + "-" + ruleDefinition.getRid() + ". The trigger type must be in values of ['and', 'or'].");
        }
    }

    List<Expression> buildTriggerExpression(AggregateRuleDefinition ruleDefinition, List<AggregateExpressionExecutor<?>> aggregateExecutors) {
        RuleTriggerDefinition trigger = ruleDefinition.getRuleTriggerDefinition();
        List<RuleAggregatorDefinition> aggs = trigger.getAggs();
        List<Expression> expressions = Lists.newArrayList();
        // Index i pairs each aggregator definition with the executor built from it. Through
        // parseRule both lists come from the same getAggs list, so their sizes match.
        for (int i = 0; i < aggs.size(); i++) {
            RuleAggregatorDefinition ruleAggregatorDefinition = aggs.get(i);
            AggregateExpressionExecutor<?> aggregateExpressionExecutor = aggregateExecutors.get(i);
            VariableType aggReturnType = aggregateExpressionExecutor.getReturnType();
            // Builds 'aggregate result op threshold'. The supplier calls getResult only when the
            // comparison is evaluated, so it sees the value accumulated so far rather than one
            // captured at parse time. The threshold is converted to the aggregator's return type
            // so that both sides share one type.
            BinaryExpression expression = new BinaryExpression(
                    new SupplierExpression(new Supplier<Object>() {
                        @Override
                        public Object get() {
                            return aggregateExpressionExecutor.getResult();
                        }
                    }, aggReturnType, ruleAggregatorDefinition.getField()),
                    new ConstantExpression(CommonUtil.convertValue(aggReturnType, ruleAggregatorDefinition.getValue()), aggReturnType),
                    ruleAggregatorDefinition.getOp());
            expressions.add(expression);
        }
        return expressions;
    }
}
