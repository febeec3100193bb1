/*
 * Wraps another Record together with a model id, a rule id and a key value, and forwards getValue,
 * setValue, the typed getters and size to that record. The superclass gets an empty value array,
 * so the wrapper's own Record storage holds nothing and the data lives in the wrapped record.
 */
package com.selvinor.xdata.engine.entity.definitions;

import com.selvinor.xdata.definition.Record;

import java.util.Objects;

public class FilteredKeyedRecord extends Record {
    private int modelId;
    private int ruleId;
    private Object keyedValue;
    private Record record;

    /**
     * Leaves record null, so setRecord must be called before any forwarding method; otherwise that
     * method throws NullPointerException.
     */
    public FilteredKeyedRecord() {
        super(new Object[0]);
    }

    public FilteredKeyedRecord(int modelId, int ruleId, Object keyedValue, Record record) {
        super(new Object[0]);
        this.modelId = modelId;
        this.ruleId = ruleId;
        this.keyedValue = keyedValue;
        this.record = record;
    }

    public Object getValue(int index) {
        return record.getValue(index);
    }

    public void setValue(int index, Object value) {
        record.setValue(index, value);
    }

    public Integer getInt(int index) {
        return record.getInt(index);
    }

    public Long getLong(int index) {
        return record.getLong(index);
    }

    public Double getDouble(int index) {
        return record.getDouble(index);
    }

    public String getString(int index) {
        return record.getString(index);
    }

    public int size() {
        return record.size();
    }

    /**
     * Equality requires exactly the same class, equal model ids, rule ids and key values, and then
     * defers to Record's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilteredKeyedRecord other = (FilteredKeyedRecord) o;
        return modelId == other.getModelId() && (
                ruleId == other.getRuleId()) && (
                Objects.equals(keyedValue, other.getKeyedValue())) && super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the two ids, the key value and the wrapped record together through Objects.hash.
        return Objects.hash(modelId, ruleId, keyedValue, record);
    }

    public int getModelId() {
        return modelId;
    }

    public int getRuleId() {
        return ruleId;
    }

    public Object getKeyedValue() {
        return keyedValue;
    }

    public Record getRecord() {
        return record;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    public void setKeyedValue(Object keyedValue) {
        this.keyedValue = keyedValue;
    }

    public void setRecord(Record record) {
        this.record = record;
    }
}
