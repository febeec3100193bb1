/*
 * Checks that CacheKeyFactory builds keys from one to five values that compare by value and by
 * position. values() makes fresh but equal inputs on every call, and byArity() picks the
 * fixed-arity overload that matches the array length. The first test compares those keys with each
 * other, with the key from the array overload, and with keys built from a changed last value or
 * from swapped values. The second test checks that a key still returns its values when one of them
 * is null.
 */
package com.selvinor.xdata.engine.entity.cache.key;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class CacheKeyFactoryTest {

    /**
     * Equal but distinct values: a String built at run time, a boxed Long outside the box cache.
     */
    private static Object[] values(int n, String last) {
        Object[] values = new Object[n];
        for (int i = 0; i < n; i++) {
            // Even slots get a new String and odd slots get a Long above 100000. For n = 3 this
            // gives "v0", 100001L and "v2", and the last of these is then replaced below.
            values[i] = i % 2 == 0 ? new String("v" + i) : Long.valueOf(100_000L + i);
        }
        // The last slot always holds the given text, so two calls that differ only in last differ
        // only at the final position. For n = 1 it replaces the only value.
        values[n - 1] = new String(last);
        return values;
    }

    private static CacheKey byArity(Object[] v) {
        switch (v.length) {
            case 1: return CacheKeyFactory.createCacheKey(v[0]);
            case 2: return CacheKeyFactory.createCacheKey(v[0], v[1]);
            case 3: return CacheKeyFactory.createCacheKey(v[0], v[1], v[2]);
            case 4: return CacheKeyFactory.createCacheKey(v[0], v[1], v[2], v[3]);
            // Every length of five or more takes the five-value overload; the tests pass at most
            // five values.
            default: return CacheKeyFactory.createCacheKey(v[0], v[1], v[2], v[3], v[4]);
        }
    }

    @Test
    void equalValuesGiveEqualKeysAndOtherValuesOrOrderDoNot() {
        for (int n = 1; n <= 5; n++) {
            CacheKey key = byArity(values(n, "x"));
            CacheKey same = byArity(values(n, "x"));
            // Passing the Object[] whole reaches the overload that takes an array, and its key
            // must equal the fixed-arity key in both equals and hashCode.
            CacheKey fromArray = CacheKeyFactory.createCacheKey(values(n, "x"));

            assertEquals(key, same, "arity " + n);
            assertEquals(key.hashCode(), same.hashCode(), "arity " + n);
            assertEquals(key, fromArray, "array of " + n);
            assertEquals(key.hashCode(), fromArray.hashCode(), "array of " + n);
            assertEquals(Arrays.asList(values(n, "x")), key.getValues(), "arity " + n);
            // Only the final value differs, "x" against "y".
            assertNotEquals(key, byArity(values(n, "y")), "arity " + n);
            // A single value has nothing to swap with. For n = 2 the swap turns "v0", "x" into
            // "x", "v0".
            if (n > 1) {
                Object[] swapped = values(n, "x");
                Object first = swapped[0];
                swapped[0] = swapped[n - 1];
                swapped[n - 1] = first;
                assertNotEquals(key, byArity(swapped), "order, arity " + n);
            }
        }
    }

    @Test
    void aKeyHoldingANullValueStillGivesItsValues() {
        for (int n = 1; n <= 5; n++) {
            Object[] v = values(n, "x");
            // The null goes in the first slot, which for n = 1 is also the last.
            v[0] = null;
            assertEquals(Arrays.asList(v), byArity(v).getValues(), "arity " + n);
        }
    }
}
