/*
 * Builds the grouping key for an aggregate rule from one record. It looks up each keyBy field of
 * the rule's trigger in the source definition and collects the record's values in keyBy order.
 */
package com.selvinor.xdata.engine.util;

import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.entity.definitions.rule.AggregateRuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聚合规则定义辅助类
 * 包括聚合规则定义字段值解析
 */
public class AggregateRuleDefinitionHelper {



    private static final Logger log = LoggerFactory.getLogger(AggregateRuleDefinitionHelper.class);


    /**
     * 获取聚合时分组字段值
     */
    public static Object getKeyedValue(SourceDefinition sourceDefinition, AggregateRuleDefinition ruleDefinition, Record record) {

        // The order of this list sets the order of values in the key, so [a, b] and [b, a] give
        // different keys.
        List<String> keyByFields = ruleDefinition.getRuleTriggerDefinition().getKeyBy();

        // An empty keyBy list skips the loop and yields an empty key, so all records fall into one
        // group.
        List<Object> keyedValue = Lists.newArrayListWithExpectedSize(keyByFields.size());

        for (String keyByField : keyByFields) {

            int index = sourceDefinition.getFieldIndex(keyByField);
            // A field missing from the source gives -1; the whole key is dropped rather than built
            // from part of the fields.
            if (index == -1) {
                log.warn("key by field not found! field: {}.", keyByField);
                return null;
            }
            // For example, with keyBy [a, b] where a sits at index 0 and b at index 2, the key is
            // [value0, value2].
            keyedValue.add(record.getValue(index));
        }

        // An ArrayList compares and hashes element by element, so records with equal key values
        // produce equal keys.
        return keyedValue;
    }
}
