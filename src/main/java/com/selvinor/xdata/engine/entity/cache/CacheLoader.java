package com.selvinor.xdata.engine.entity.cache;

/**
 * 缓存的主要使用方法
 * @param <K>
 * @param <V>
 */
@FunctionalInterface
public interface CacheLoader<K, V> {
    /**
     * 如果值不在缓存中，则通过函数继续读取
     * @param key
     * @return
     * @throws Exception
     */
    V load(K key) throws Exception;
}
