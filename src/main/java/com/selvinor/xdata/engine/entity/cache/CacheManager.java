/*
 * A contract for managers that create and look up named caches. getOrCreateCache layers
 * double-checked locking on the manager over getCache and createCache, so two threads racing on
 * one name do not both create it, provided createCache registers the cache where getCache finds
 * it.
 */
package com.selvinor.xdata.engine.entity.cache;

import java.util.Collection;

/**
 * 缓存管理器，不同的缓存技术，通过cacheManager与具体的cache产生
 * manager方便维护出来的cache.
 */
public interface CacheManager {
    /**
     * 通过名字来获取存在的缓存
     *
     * @param name
     * @return
     */
    <K, V> Cache<K, V> getCache(String name);

    /**
     * 获取当前所有的缓存名字
     *
     * @return
     */
    Collection<String> getCacheNames();

    /**
     * 根据配置创建一个缓存
     *
     * @param cacheProperties
     * @return
     */
    <K, V> Cache<K, V> createCache(CacheProperties<K, V> cacheProperties);

    /**
     * 当缓存不存在时，则创建一个缓存，否则返回当前缓存
     *
     * @param cacheProperties
     * @return
     */
    default <K, V> Cache<K, V> getOrCreateCache(CacheProperties<K, V> cacheProperties) {
        Cache<K, V> cache = this.getCache(cacheProperties.getCacheName());
        if (cache == null) {
            synchronized (this) {
                // The name is read again under the lock because another thread may have created
                // the cache between the first check and acquiring the lock.
                cache = this.getCache(cacheProperties.getCacheName());
                if (cache == null) {
                    cache = createCache(cacheProperties);
                }
            }
        }
        return cache;
    }
}
