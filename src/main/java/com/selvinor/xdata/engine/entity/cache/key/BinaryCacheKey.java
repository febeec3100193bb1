/*
 * Holds a two-part cache key. The parts are compared by value, hashed together with Guava's
 * Objects helpers, and written in order into a Guava PrimitiveSink through CacheKey's shared
 * sinkValue routine. Jackson rebuilds the key from the JSON properties value1 and value2.
 */
package com.selvinor.xdata.engine.entity.cache.key;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.hash.PrimitiveSink;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BinaryCacheKey implements CacheKey {
  @JsonProperty("value1")
  private final Object value1;
  @JsonProperty("value2")
  private final Object value2;

  @JsonCreator
  public BinaryCacheKey(
      @JsonProperty("value1") Object value1,
      @JsonProperty("value2") Object value2){
    this.value1 = value1;
    this.value2 = value2;
  }

  @Override
  public void sinkInto(PrimitiveSink sink) {
    this.sinkValue(sink, value1);
    this.sinkValue(sink, value2);
  }

  @Override
  public List<Object> getValues() {
    // A null value is kept in its place, as equals and hashCode allow it.
    return Collections.unmodifiableList(Arrays.asList(value1, value2));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because getClass is compared, a key of another CacheKey class holding the same values never
    // equals this one.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BinaryCacheKey that = (BinaryCacheKey) o;
    return Objects.equal(value1, that.value1)
        && Objects.equal(value2, that.value2);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value1, value2);
  }

  @Override
  public String toString() {
    return "BinaryCacheKey{" +
        "value1=" + value1 +
        ", value2=" + value2 +
        '}';
  }
}
