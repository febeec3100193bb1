package com.selvinor.xdata.engine.entity.cache;

/**
 * 缓存管理
 */
public interface Cache<K, V> {

    /**
     * 返回缓存名字
     *
     * @return
     */
    String getName();

    /**
     * 根据key，返回对象
     *
     * @param key
     * @return
     */
    V get(K key);

    /**
     * 在缓存中存储key和值
     *
     * @param key
     * @param value
     */
    void put(K key, V value);

    /**
     * 从缓存中删除键值对
     *
     * @param key
     */
    void evict(K key);

    /**
     * 清除该缓存
     */
    void clear();

    /**
     * 如果不存在的键值对，则放到缓存中，在读取一次
     *
     * @param key
     * @param value
     * @return
     */
    V getOrDefault(K key, V value);

}
