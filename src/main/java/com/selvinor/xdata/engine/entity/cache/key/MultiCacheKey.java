/*
 * Compares, hashes and feeds a hash sink element by element over the varargs array, so keys with
 * the same values in the same order are equal.
 */
package com.selvinor.xdata.engine.entity.cache.key;

import com.google.common.hash.PrimitiveSink;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Key of any number of values; the order of the values is part of the key.
 */
public class MultiCacheKey implements CacheKey {
  private final Object[] values;

  public MultiCacheKey(Object... values) {
    this.values = values;
  }

  @Override
  public void sinkInto(PrimitiveSink sink) {
    for (Object value : values) {
      this.sinkValue(sink, value);
    }
  }

  @Override
  public List<Object> getValues() {
    // Returns a read-only view of a copy, so callers cannot change the key's values through it.
    return Collections.unmodifiableList(Arrays.asList(values.clone()));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The class check means a MultiCacheKey of one value never equals a UnaryCacheKey of that
    // value.
    return Arrays.equals(values, ((MultiCacheKey) o).values);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(values);
  }

  @Override
  public String toString() {
    return "MultiCacheKey{" +
        "values=" + Arrays.toString(values) +
        '}';
  }
}
