/*
 * Builds Bloom-filter-fronted caches on top of a delegate manager and registers each one by name.
 * The shared INSTANCE delegates to CaffeineCacheManager, and injection takes the manager bound
 * under the name "caffeine". createCache casts its properties to BloomFilterCacheProperties, so
 * passing plain CacheProperties throws ClassCastException. The delegate cache is fetched or
 * created under the same name and wrapped, its filter is built, and then it is stored, replacing
 * any earlier wrapper with that name. getCache and getCacheNames see only wrappers this manager
 * created.
 */
package com.selvinor.xdata.engine.entity.cache;

import com.google.common.collect.Maps;
import com.google.common.hash.Funnel;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class BloomFilterCacheManager implements CacheManager {

    public static final BloomFilterCacheManager INSTANCE = new BloomFilterCacheManager(CaffeineCacheManager.INSTANCE);
    private CacheManager delegateCacheManager;

    @Inject
    public BloomFilterCacheManager(@Named("caffeine") CacheManager cacheManager) {
        this.delegateCacheManager = cacheManager;
    }

    private final Map<String, BloomFilterCache<?, ?>> cacheMap = Maps.newConcurrentMap();

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> Cache<K, V> getCache(String name) {
        return (Cache<K, V>) cacheMap.get(name);
    }

    @Override
    public Collection<String> getCacheNames() {
        return Collections.unmodifiableSet(cacheMap.keySet());
    }

    @Override
    public <K, V> Cache<K, V> createCache(CacheProperties<K, V> cacheProperties) {
        BloomFilterCacheProperties<K, V> bloomFilterCacheProperties = (BloomFilterCacheProperties<K, V>) cacheProperties;
        Integer refreshCount = bloomFilterCacheProperties.getRefreshCount();
        @SuppressWarnings("UnstableApiUsage")
        Funnel funnel = bloomFilterCacheProperties.getFunnel();

        Cache<K, V> cache = delegateCacheManager.getOrCreateCache(cacheProperties);
        BloomFilterCache<K, V> bloomFilterCache = new BloomFilterCache<>(cacheProperties.getCacheName(), cache,
                bloomFilterCacheProperties.getBloomFilterGenerator(), bloomFilterCacheProperties.getSizeGenerator(),
                funnel, refreshCount, bloomFilterCacheProperties.getFppThreshold());
        // The filter is built before registration, so getCache never hands out a wrapper whose
        // filter is still null.
        bloomFilterCache.constructBloomFilter();
        cacheMap.put(cacheProperties.getCacheName(), bloomFilterCache);
        return bloomFilterCache;
    }
}
