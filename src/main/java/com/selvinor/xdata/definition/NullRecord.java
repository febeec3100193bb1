package com.selvinor.xdata.definition;

/**
 * A record with no data, for executors that read only what the execution context holds.
 */
public class NullRecord extends Record {
    public static final NullRecord INSTANCE = new NullRecord();

    private NullRecord() {
        super(new Object[0]);
    }
}
