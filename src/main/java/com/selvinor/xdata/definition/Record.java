/*
 * Positional row backed by an Object array. Typed getters convert the element through CommonUtil,
 * and getString returns "" for a negative index.
 */
package com.selvinor.xdata.definition;

import com.selvinor.xdata.util.CommonUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Arrays;

public class Record implements Serializable {
    private Object[] data;

    /**
     * Leaves data null, so size, the getters and setValue throw NullPointerException until setData
     * supplies an array.
     */
    @VisibleForTesting
    public Record() {

    }

    public Record(final Object[] data) {
        this.data = data;
    }

    public Object getValue(final int index) {
        return this.data[index];
    }

    public void setValue(final int index, final Object value) {
        this.data[index] = value;
    }

    public Integer getInt(final int index) {
        return CommonUtil.parseInt(this.data[index]);
    }
    
    public Long getLong(final int index) {
        return CommonUtil.parseLong(this.data[index]);
    }

    public Double getDouble(final int index) {
        return CommonUtil.parseDouble(this.data[index]);
    }

    /**
     * A negative index returns "" instead of throwing, while a null element returns null; e.g.
     * getString(-1) is "" and a null at index 0 gives null.
     */
    public String getString(final int index) {
        if (index < 0) {
            return "";
        }
        final Object value = this.data[index];
        return value == null ? null : value.toString();
    }

    public int size() {
        return this.data.length;
    }

    @Override
    public String toString() {
        // A null or empty array prints "" rather than the Record{...} form. For data {1, null} the
        // result is Record{data="1, null"}.
        if (this.data == null || this.data.length == 0) {
            return "";
        }

        return "Record{" +
                "data=\"" +
                Joiner.on(", ").join(Arrays.stream(this.data).map(e -> e == null ? "null" : e.toString()).toArray()) +
                "\"}";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Record record = (Record) o;
        // Arrays compare by reference under equals, so only records sharing the same array
        // instance are equal.
        return Objects.equal(this.data, record.data);
    }

    @Override
    public int hashCode() {
        // Guava's hashCode is varargs, so the array itself becomes the argument list and is hashed
        // by content.
        return Objects.hashCode(this.data);
    }

    public Object[] getData() {
        return data;
    }

    public void setData(Object[] data) {
        this.data = data;
    }
}
