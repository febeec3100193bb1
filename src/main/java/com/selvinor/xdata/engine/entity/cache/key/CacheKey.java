/*
 * Defines cache keys that are Serializable, expose their parts as a list, and write those parts
 * into a Guava PrimitiveSink. sinkValue is the shared per-value encoder that the key classes call
 * from sinkInto.
 */
package com.selvinor.xdata.engine.entity.cache.key;

import com.google.common.hash.PrimitiveSink;

import java.io.Serializable;
import java.util.List;

public interface CacheKey extends Serializable {
  void sinkInto(PrimitiveSink sink);

  List<Object> getValues();

  default void sinkValue(PrimitiveSink sink, Object value) {
    // A null part writes nothing, so the keys (null, "a") and ("a", null) put the same bytes into
    // the sink.
    if (value == null) {
      return;
    }
    if (value instanceof String) {
      // A String contributes only its 4-byte hashCode, not its characters.
      sink.putInt(value.hashCode());
    } else if (value instanceof Integer) {
      sink.putInt((int)value);
    } else if (value instanceof Long) {
      sink.putLong((long) value);
    } else if (value instanceof Double) {
      sink.putDouble((double) value);
    } else if (value instanceof Float) {
      sink.putFloat((float) value);
    } else if (value instanceof Boolean) {
      sink.putBoolean((boolean) value);
    } else if (value instanceof Byte) {
      sink.putByte((byte) value);
    } else if (value instanceof Character) {
      sink.putChar((char) value);
    } else if (value instanceof byte[]) {
      sink.putBytes((byte[]) value);
    } else {
      // Types not matched above, such as Short, are written as the characters of their toString
      // text.
      sink.putUnencodedChars(value.toString());
    }
  }
}
