/*
 * Mutable fluent settings for one cache: a name fixed at construction, a size bound, write and
 * access expiry each with its own unit, an optional loader, a flag for scheduled expiry and a
 * removal listener. CaffeineCacheManager treats a zero size or zero expiry time as unset and skips
 * the matching builder call. Every setter returns the same object, so settings can be chained and
 * read back later through the getters.
 */
package com.selvinor.xdata.engine.entity.cache;

import com.github.benmanes.caffeine.cache.RemovalListener;

import java.util.concurrent.TimeUnit;

public class CacheProperties<K, V> {
    /**
     * 缓存名字
     */
    private final String cacheName;
    /**
     * 最大缓存多少
     */
    private long maximumSize;
    /**
     * 访问后多久过期
     */
    private long accessExpireTime;
    /**
     * 写后多久过期
     */
    private long writeExpireTime;
    /**
     * 时间单元（写后过期）
     */
    private TimeUnit timeUnit;
    /**
     * 访问后过期的时间单元
     */
    private TimeUnit accessTimeUnit;
    /**
     * 数据读取器
     */
    private CacheLoader<K, V> cacheLoader;
    /**
     * 监听缓存过期，过期时，会执行对应的删除通知
     */
    private boolean autoExpired = false;
    /**
     * 不同通道下的通知，可以指定不同的监听函数
     */
    private RemovalListener<K, V> removalListener;

    public CacheProperties(String cacheName) {
        this.cacheName = cacheName;
    }

    /**
     * The default 0 leaves the cache unbounded, not limited to zero entries.
     */
    public CacheProperties<K, V> maximumSize(long maximumSize) {
        this.maximumSize = maximumSize;
        return this;
    }

    /**
     * Each expiry setter keeps its own time unit.
     */
    public CacheProperties<K, V> expireAfterWrite(long expireTime, TimeUnit timeUnit) {
        // A non-zero time given with a null unit is passed to the Caffeine builder unchanged.
        this.writeExpireTime = expireTime;
        this.timeUnit = timeUnit;
        return this;
    }

    public CacheProperties<K, V> expireAfterAccess(long expireTime, TimeUnit timeUnit) {
        this.accessExpireTime = expireTime;
        this.accessTimeUnit = timeUnit;
        return this;
    }

    public CacheProperties<K, V> cacheLoader(CacheLoader<K, V> cacheLoader) {
        this.cacheLoader = cacheLoader;
        return this;
    }

    /**
     * When true, CaffeineCacheManager attaches its shared daemon scheduler, so expired entries are
     * removed promptly instead of only during later cache activity.
     */
    public CacheProperties<K, V> autoExpired(boolean autoExpired) {
        this.autoExpired = autoExpired;
        return this;
    }

    /**
     * The listener is Caffeine's own type, so it is handed straight to the builder.
     */
    public CacheProperties<K, V> removalListener(RemovalListener<K, V> removalListener) {
        this.removalListener = removalListener;
        return this;
    }

    /**
     * 获取缓存名字
     *
     * @return
     */
    public String getCacheName() {
        return cacheName;
    }

    public long getMaximumSize() {
        return maximumSize;
    }

    public long getWriteExpireTime() {
        return writeExpireTime;
    }

    public long getAccessExpireTime() {
        return accessExpireTime;
    }

    public TimeUnit getTimeUnit() { return timeUnit; }

    public TimeUnit getAccessTimeUnit() { return accessTimeUnit; }

    public CacheLoader<K, V> getCacheLoader() {
        return cacheLoader;
    }

    public boolean getAutoExpired() {
        return this.autoExpired;
    }

    public RemovalListener<K, V> getRemovalListener() { return this.removalListener; }
}
