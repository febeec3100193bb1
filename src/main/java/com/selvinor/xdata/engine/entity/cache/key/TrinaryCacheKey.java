/*
 * Holds a three-part cache key with value equality over all three parts and a combined Guava hash.
 * The parts are written in order into a PrimitiveSink through CacheKey.sinkValue. Jackson builds
 * the key through the annotated constructor from value1, value2 and value3.
 */
package com.selvinor.xdata.engine.entity.cache.key;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.hash.PrimitiveSink;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TrinaryCacheKey implements CacheKey {
  @JsonProperty("value1")
  private final Object value1;
  @JsonProperty("value2")
  private final Object value2;
  @JsonProperty("value3")
  private final Object value3;

  /**
   * Jackson passes each JSON property to the matching parameter. A property missing from the JSON
   * becomes null, and sinkInto then writes nothing for it.
   */
  @JsonCreator
  public TrinaryCacheKey(
      @JsonProperty("value1") Object value1,
      @JsonProperty("value2") Object value2,
      @JsonProperty("value3") Object value3) {
    this.value1 = value1;
    this.value2 = value2;
    this.value3 = value3;
  }

  @Override
  public void sinkInto(PrimitiveSink sink) {
    this.sinkValue(sink, value1);
    this.sinkValue(sink, value2);
    this.sinkValue(sink, value3);
  }

  @Override
  public List<Object> getValues() {
    // A null value is kept in its place, as equals and hashCode allow it.
    return Collections.unmodifiableList(Arrays.asList(value1, value2, value3));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Only another TrinaryCacheKey can match, so a BinaryCacheKey whose values equal the first two
    // parts never does.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TrinaryCacheKey that = (TrinaryCacheKey) o;
    return Objects.equal(value1, that.value1)
        && Objects.equal(value2, that.value2)
        && Objects.equal(value3, that.value3);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value1, value2, value3);
  }

  @Override
  public String toString() {
    return "TrinaryCacheKey{" +
        "value1=" + value1 +
        ", value2=" + value2 +
        ", value3=" + value3 +
        '}';
  }
}
