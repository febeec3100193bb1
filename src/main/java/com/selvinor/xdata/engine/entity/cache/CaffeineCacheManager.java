/*
 * Builds Caffeine caches from CacheProperties, wraps each one in CaffeineCache and keeps one per
 * name in a concurrent map. A property is applied only when it is set: a non-zero size or expiry
 * time, a true autoExpired flag, or a non-null listener or loader. createCache keeps the first
 * registration for a name, so a second call with different properties returns the earlier cache
 * and drops the one it just built. The scheduler is static and created lazily, so every manager
 * shares one daemon thread.
 */
package com.selvinor.xdata.engine.entity.cache;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Scheduler;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;

@Singleton
public class CaffeineCacheManager implements CacheManager {

    public static final CaffeineCacheManager INSTANCE = new CaffeineCacheManager();

    private final Map<String, CaffeineCache<?, ?>> cacheMap = Maps.newConcurrentMap();


    // 定时任务调度器
    private static Scheduler scheduler;

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> Cache<K, V> getCache(String name) {
        return (Cache<K, V>) cacheMap.get(name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> Cache<K, V> createCache(CacheProperties<K, V> cacheProperties) {
        Caffeine<Object, Object> cacheBuilder = Caffeine.newBuilder();
        // For example, a maximumSize of 0 skips the bound entirely and does not produce a cache
        // that holds nothing.
        if (cacheProperties.getMaximumSize() != 0) {
            cacheBuilder.maximumSize(cacheProperties.getMaximumSize());
        }

        if (cacheProperties.getWriteExpireTime() != 0) {
            // Write expiry takes getTimeUnit, and access expiry below takes getAccessTimeUnit.
            cacheBuilder.expireAfterWrite(cacheProperties.getWriteExpireTime(), cacheProperties.getTimeUnit());
        }

        if (cacheProperties.getAccessExpireTime() != 0) {
            cacheBuilder.expireAfterAccess(cacheProperties.getAccessExpireTime(), cacheProperties.getAccessTimeUnit());
        }

        if (cacheProperties.getAutoExpired()) {
            cacheBuilder.scheduler(getScheduler());
        }

        if (cacheProperties.getRemovalListener() != null) {
            cacheBuilder.removalListener(cacheProperties.getRemovalListener());
        }

        com.github.benmanes.caffeine.cache.Cache<K, V> cache;
        if (cacheProperties.getCacheLoader() != null) {
            // Passing the loader makes build return a loading cache, which still fits the plain
            // Caffeine Cache variable.
            cache = cacheBuilder.build(cacheProperties.getCacheLoader()::load);
        } else {
            cache = cacheBuilder.build();
        }
        // 将生成的caffeine缓存转成自己定义的cache
        CaffeineCache<K, V> caffeineCache = new CaffeineCache<>(cacheProperties.getCacheName(), cache);
        // If the name is already registered, the existing entry is kept and returned, so every user
        // of the name shares one cache.
        CaffeineCache<?, ?> registered = cacheMap.putIfAbsent(cacheProperties.getCacheName(), caffeineCache);
        return registered == null ? caffeineCache : (Cache<K, V>) registered;
    }

    @Override
    public Collection<String> getCacheNames() {
        return Collections.unmodifiableSet(cacheMap.keySet());
    }

    /**
     * The method is static and synchronized, so concurrent first calls create only one executor.
     * Its thread is a daemon, so it does not keep the JVM running.
     */
    private static synchronized Scheduler getScheduler() {
        if (scheduler != null) {
            return scheduler;
        }
        scheduler = Scheduler.forScheduledExecutorService(
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setNameFormat("CaffeineScheduler").setDaemon(true).build()));
        return scheduler;
    }
}
