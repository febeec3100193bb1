/*
 * Key of exactly four values, any of which may be null, compared, hashed and sunk into a hash in
 * the order value1 to value4. The JsonProperty names let Jackson read it from, and write it to, an
 * object with the fields value1 through value4.
 */
package com.selvinor.xdata.engine.entity.cache.key;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.hash.PrimitiveSink;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Four-value key; the order of the values is part of the key.
 */
public class QuaternaryCacheKey implements CacheKey {
  @JsonProperty("value1")
  private final Object value1;
  @JsonProperty("value2")
  private final Object value2;
  @JsonProperty("value3")
  private final Object value3;
  @JsonProperty("value4")
  private final Object value4;

  /**
   * Jackson binds the four named properties through this constructor, and a missing property
   * arrives as null.
   */
  @JsonCreator
  public QuaternaryCacheKey(
      @JsonProperty("value1") Object value1,
      @JsonProperty("value2") Object value2,
      @JsonProperty("value3") Object value3,
      @JsonProperty("value4") Object value4) {
    this.value1 = value1;
    this.value2 = value2;
    this.value3 = value3;
    this.value4 = value4;
  }

  @Override
  public void sinkInto(PrimitiveSink sink) {
    // The sink order matches equals, so swapping two values gives a different hash input as well
    // as an unequal key.
    this.sinkValue(sink, value1);
    this.sinkValue(sink, value2);
    this.sinkValue(sink, value3);
    this.sinkValue(sink, value4);
  }

  @Override
  public List<Object> getValues() {
    return Collections.unmodifiableList(Arrays.asList(value1, value2, value3, value4));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QuaternaryCacheKey that = (QuaternaryCacheKey) o;
    // Null-safe for each value: two nulls in the same slot count as equal.
    return Objects.equal(value1, that.value1)
        && Objects.equal(value2, that.value2)
        && Objects.equal(value3, that.value3)
        && Objects.equal(value4, that.value4);
  }

  @Override
  public int hashCode() {
    // Hashes the four values in the same order equals compares them, so equal keys hash alike.
    return Objects.hashCode(value1, value2, value3, value4);
  }

  @Override
  public String toString() {
    return "QuaternaryCacheKey{" +
        "value1=" + value1 +
        ", value2=" + value2 +
        ", value3=" + value3 +
        ", value4=" + value4 +
        '}';
  }
}
