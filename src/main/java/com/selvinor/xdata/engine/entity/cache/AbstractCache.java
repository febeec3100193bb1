/*
 * Base for caches that pass values to and from storage unchanged, except that a null value is
 * rejected with the cache's name.
 */
package com.selvinor.xdata.engine.entity.cache;

/**
 * 抽象缓存类
 * @param <K>
 * @param <V>
 */
public abstract class AbstractCache<K, V> implements Cache<K, V> {

    protected V fromStoreValue(Object storeValue) {
        return (V) storeValue;
    }

    protected Object toStoreValue(V value) {
        if (value == null) {
            throw new IllegalArgumentException("Cache '" + this.getName() + "' not allow null value");
        }
        return value;
    }
}
