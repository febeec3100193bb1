/*
 * Picks the CacheKey class by the number of values: one to four values get the fixed-size key
 * classes. The varargs form does the same by array length and sends any other length to
 * MultiCacheKey.
 */
package com.selvinor.xdata.engine.entity.cache.key;

public class CacheKeyFactory {
  public static CacheKey createCacheKey(Object value) {
    return new UnaryCacheKey(value);
  }

  public static CacheKey createCacheKey(Object value1, Object value2) {
    return new BinaryCacheKey(value1, value2);
  }

  public static CacheKey createCacheKey(Object value1, Object value2, Object value3) {
    return new TrinaryCacheKey(value1, value2, value3);
  }

  public static CacheKey createCacheKey(Object value1, Object value2, Object value3, Object value4) {
    return new QuaternaryCacheKey(value1, value2, value3, value4);
  }

  /**
   * Java prefers the fixed-arity overloads for one to four plain arguments, so this method runs
   * for zero or five or more arguments, or for an explicit Object array. A null array throws
   * NullPointerException at values.length.
   */
  public static CacheKey createCacheKey(Object... values) {
    if (values.length == 1) {
      return new UnaryCacheKey(values[0]);
    }
    if (values.length == 2) {
      return new BinaryCacheKey(values[0], values[1]);
    }
    if (values.length == 3) {
      return new TrinaryCacheKey(values[0], values[1], values[2]);
    }
    if (values.length == 4) {
      return new QuaternaryCacheKey(values[0], values[1], values[2], values[3]);
    }
    return new MultiCacheKey(values);
  }
}
