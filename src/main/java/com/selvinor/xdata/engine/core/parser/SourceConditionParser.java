/*
 * Builds the filter condition for a derived source, evaluated against the fields of its meta
 * source. The derived source's filters and patterns go through the same tree optimization and
 * FilterParser path used for rules. The compiled expression is wrapped in an executor named after
 * the derived source.
 */
package com.selvinor.xdata.engine.core.parser;

import com.selvinor.xdata.engine.core.parser.opt.LogicalOptimization;
import com.selvinor.xdata.engine.core.parser.opt.LogicalTree;
import com.selvinor.xdata.engine.entity.definitions.filter.FilterDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.DerivedSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.MetaSourceDefinition;
import com.selvinor.xdata.engine.entity.executor.SourceExecutor;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.ExpressionParser;
import com.selvinor.xdata.function.expression.Expression;

import java.util.List;

public class SourceConditionParser {

    public SourceExecutor parse(MetaSourceDefinition metaSource, DerivedSourceDefinition derivedSource) {
        ExpressionExecutor expressionExecutor = ExpressionParser.parseExpression(parseExpression(metaSource, derivedSource));
        return new SourceExecutor(derivedSource.getName(), expressionExecutor);
    }

    /**
     * Returns the expression before compilation. With no filters it is the always-true comparison
     * from FilterParser.
     */
    public Expression parseExpression(MetaSourceDefinition metaSource, DerivedSourceDefinition derivedSource) {
        List<FilterDefinition> filters = derivedSource.getFilters();
        List<List<Integer>> filterPatterns = derivedSource.getFilterPatterns();
        LogicalTree logicalTree = LogicalOptimization.optimize(filterPatterns, 2);
        FilterParser filterParser = new FilterParser();
        return filterParser.parseFiltersToLogical(metaSource, filters, logicalTree);
    }

}
