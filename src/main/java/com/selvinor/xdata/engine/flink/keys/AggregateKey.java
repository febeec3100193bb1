/*
 * Key made of two ints and a value; @Data gives equals and hashCode over all three fields, so keys
 * match by value.
 */
package com.selvinor.xdata.engine.flink.keys;

import lombok.Data;

@Data
public class AggregateKey {
    private int mid;
    private int rid;
    private Object keyedValue;

    public AggregateKey(int mid, int rid, Object keyedValue) {
        this.mid = mid;
        this.rid = rid;
        this.keyedValue = keyedValue;
    }
}
