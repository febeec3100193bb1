/*
 * Compiles rule definitions into filter executors. Each rule's filter patterns are reduced to a
 * logical tree, and FilterParser turns the filters and that tree into one boolean expression over
 * the source fields. ExpressionParser compiles that expression into an executor. An aggregate rule
 * is only flagged on the executor; its aggregators are not built here.
 */
package com.selvinor.xdata.engine.core.parser;

import com.selvinor.xdata.engine.core.parser.opt.LogicalOptimization;
import com.selvinor.xdata.engine.core.parser.opt.LogicalTree;
import com.selvinor.xdata.engine.entity.definitions.filter.FilterDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.AggregateRuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.RuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.entity.executor.FilterExecutor;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.ExpressionParser;
import com.selvinor.xdata.function.expression.Expression;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleParser {

    private static final Logger log = LoggerFactory.getLogger(RuleParser.class);

    private final SourceDefinition sourceDefinition;

    public RuleParser(SourceDefinition sourceDefinition) {
        this.sourceDefinition = sourceDefinition;
    }

    /**
     * Executors keep the order of the definitions, and an exception from any rule stops the whole
     * list.
     */
    public List<FilterExecutor> parseRules(List<RuleDefinition> ruleDefinitions) {
        return ruleDefinitions
                .stream()
                .map(this::parseRule)
                .collect(Collectors.toList());
    }

    public FilterExecutor parseRule(RuleDefinition ruleDefinition) {
        // Only the runtime class of the definition marks a rule as aggregating.
        boolean aggregation = ruleDefinition instanceof AggregateRuleDefinition;
        List<FilterDefinition> filters = ruleDefinition.getFilters();
        List<List<Integer>> filterPatterns = ruleDefinition.getFilterPatterns();
        LogicalTree logicalTree = LogicalOptimization.optimize(filterPatterns, 2);
        FilterParser filterParser = new FilterParser();
        Expression expression = filterParser.parseFiltersToLogical(sourceDefinition, filters, logicalTree);
        ExpressionExecutor executor = ExpressionParser.parseExpression(expression);
        return new FilterExecutor(ruleDefinition.getMid(), ruleDefinition.getRid(), aggregation, executor);
    }

}
