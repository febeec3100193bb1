/*
 * Adapts a Caffeine cache to AbstractCache under a fixed name. Keys pass straight through, while
 * values go through toStoreValue on the way in and fromStoreValue on the way out.
 */
package com.selvinor.xdata.engine.entity.cache;

import com.github.benmanes.caffeine.cache.LoadingCache;

/**
 * Cache over a Caffeine cache. With a loader, a missing key is loaded on get.
 */
public class CaffeineCache<K, V> extends AbstractCache<K, V> {

    private final String name;
    private final com.github.benmanes.caffeine.cache.Cache<K, V> cache;

    public CaffeineCache(String name, com.github.benmanes.caffeine.cache.Cache<K, V> cache) {
        this.name = name;
        this.cache = cache;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public V get(K key) {
        // The runtime type of the wrapped cache picks the path, so only a LoadingCache turns a
        // miss into a load.
        if (cache instanceof LoadingCache) {
            return fromStoreValue(((LoadingCache<K, V>) cache).get(key));
        }
        return fromStoreValue(cache.getIfPresent(key));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void put(K key, V value) {
        cache.put(key, (V) toStoreValue(value));
    }

    @Override
    public void evict(K key) {
        cache.invalidate(key);
    }

    @Override
    public void clear() {
        cache.invalidateAll();
    }

    @Override
    public V getOrDefault(K key, V value) {
        // A present value wins; otherwise the given value is stored and returned. With a
        // LoadingCache, get has already tried a load, so the given value is used only when that
        // load yields nothing.
        V present = get(key);
        if (present != null) {
            return present;
        }
        put(key, value);
        return value;
    }
}
