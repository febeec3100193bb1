/*
 * Wraps a single value, which may be null. Equality, hashing and the hash sink depend on that
 * value alone, and Jackson binds it from an object with one "value" property.
 */
package com.selvinor.xdata.engine.entity.cache.key;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.hash.PrimitiveSink;

import java.util.Collections;
import java.util.List;

/**
 * One-value key, also bound from a query row whose column is labelled "value".
 */
public class UnaryCacheKey implements CacheKey {
  @JsonProperty("value")
  private final Object value;

  @JsonCreator
  public UnaryCacheKey(@JsonProperty("value") Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public void sinkInto(PrimitiveSink sink) {
    this.sinkValue(sink, value);
  }

  @Override
  public List<Object> getValues() {
    // singletonList is read-only, so callers cannot swap the key's value through it.
    return Collections.singletonList(value);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Only another UnaryCacheKey can be equal, and the values are compared with a null-safe
    // equals.
    return Objects.equal(value, ((UnaryCacheKey) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return "UnaryCacheKey{" +
        "value=" + value +
        '}';
  }
}
