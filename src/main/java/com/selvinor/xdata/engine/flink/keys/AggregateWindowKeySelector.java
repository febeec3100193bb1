/*
 * Keys filtered records by model id, rule id and keyed value, so Flink groups records that share
 * all three.
 */
package com.selvinor.xdata.engine.flink.keys;

import com.selvinor.xdata.engine.entity.definitions.FilteredKeyedRecord;

import org.apache.flink.api.java.functions.KeySelector;

public class AggregateWindowKeySelector implements KeySelector<FilteredKeyedRecord, AggregateKey> {
    @Override
    public AggregateKey getKey(FilteredKeyedRecord value) {
        // A null keyed value still gives a valid key, so all such records of one model and rule
        // share a single group.
        if (value.getKeyedValue() != null) {
            return new AggregateKey(value.getModelId(), value.getRuleId(), value.getKeyedValue());
        } else {
            return new AggregateKey(value.getModelId(), value.getRuleId(), null);
        }
    }
}
