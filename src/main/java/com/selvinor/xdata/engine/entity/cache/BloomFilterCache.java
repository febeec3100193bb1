/*
 * Puts a Bloom filter in front of another Cache so that keys the filter has never seen are
 * answered without reaching that cache. constructBloomFilter builds the filter from the
 * key-iterator and expected-size suppliers, and must run before get, getOrDefault or put, because
 * those dereference bloomFilter, which starts null. Each get and getOrDefault bumps a shared
 * counter. Once it reaches refreshCount, the filter's expected false-positive rate is compared
 * with fppThreshold, and the filter is rebuilt when the rate is at or above it. Puts add the key
 * to both the filter and the cache, while evict and clear always throw
 * UnsupportedOperationException.
 */
package com.selvinor.xdata.engine.entity.cache;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnel;
import com.google.common.hash.Funnels;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * 布隆过虑器，先通过布隆过虑器快速判断key是否存在，减少穿透的次数
 * @param <K>
 * @param <V>
 */
public class BloomFilterCache<K, V> implements Cache<K, V> {
    // 缓存的名称
    private String name;
    // 主缓存
    private Cache<K, V> cache;
    // volatile确保可见性
    private volatile BloomFilter<K> bloomFilter;
    // 数据构造器，布隆函数
    private Supplier<Iterator<K>> itemGenerator;
    // 容量构建函数
    private Supplier<Long> sizeGenerator;
    // 布隆hash函数
    @SuppressWarnings("UnstableApiUsage") private Funnel funnel;
    // 达到阀值，布隆过虑器进行重新构造
    private double fppThreshold;
    // 构造计数, 多少次请求重构一次布隆过虑器
    private int refreshCount;

    // 计数器
    private int count = 0;

    /**
     * 构造函数
     * @param name
     * @param cache
     * @param itemGenerator
     * @param sizeGenerator
     * @param funnel
     * @param refreshCount
     * @param fppThreshold
     */
    public BloomFilterCache(String name, Cache<K, V> cache, Supplier<Iterator<K>> itemGenerator,
            Supplier<Long> sizeGenerator, Funnel funnel, Integer refreshCount, double fppThreshold) {
        this.name = name;
        this.cache = cache;
        this.itemGenerator = itemGenerator;
        this.sizeGenerator = sizeGenerator;
        this.funnel = funnel;
        this.refreshCount = refreshCount;
        this.fppThreshold = fppThreshold;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @SuppressWarnings("UnstableApiUsage")
    @Override
    public V get(K key) {
        // The check runs before the increment, so with refreshCount 3 calls one to three raise
        // count to 3, call four checks and resets count to 0 and then increments it, and the next
        // check falls on call seven.
        if (this.count >= this.refreshCount) {
            constructBloomFilterIfNeeded();
            this.count = 0;
        }
        this.count++;
        // A Bloom filter gives no false negatives for keys it was given, so a miss returns null
        // without asking the wrapped cache.
        if (!bloomFilter.mightContain(key)) {
            return null;
        } else {
            return cache.get(key);
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    @Override
    public V getOrDefault(K key, V value) {
        if (this.count >= this.refreshCount) {
            constructBloomFilterIfNeeded();
            this.count = 0;
        }
        this.count++;
        if (!bloomFilter.mightContain(key)) {
            // On a filter miss the default is stored in both the filter and the cache and then
            // returned, so later lookups of this key pass the filter.
            return putInternal(key, value);
        } else {
            V result = cache.get(key);
            // A null here comes from a false positive or from an entry the wrapped cache does not
            // hold, and either case falls back to storing the default.
            return Objects.nonNull(result) ? result : putInternal(key, value);
        }
    }

    @Override
    public void put(K key, V value) {
        putInternal(key, value);
    }

    @Override public void evict(K key) {
        throw new UnsupportedOperationException("Evict operation is unsupported.");
    }

    @Override public void clear() {
        throw new UnsupportedOperationException("Clear operation is unsupported.");
    }

    /**
     * 根据数据量重新构造布隆过虑器
     */
    @SuppressWarnings("UnstableApiUsage")
    public synchronized void constructBloomFilter() {
        // The size is used as the filter's expected insertions, and both suppliers are invoked
        // again on every rebuild, not once.
        Long bfSize = sizeGenerator.get();
        Iterator<K> iterator = itemGenerator.get();
        BloomFilter newBloomFilter;
        if (Objects.isNull(this.funnel)) {
            // With no funnel the keys are hashed as strings in the default charset, which works
            // only when K is a CharSequence.
            newBloomFilter = BloomFilter
                    .create(Funnels.stringFunnel(Charset.defaultCharset()), bfSize);
        } else {
            newBloomFilter = BloomFilter.create(this.funnel, bfSize);
        }
        while (iterator.hasNext()) {
            K next = iterator.next();
            if (Objects.isNull(next)) {
                continue;
            }
            newBloomFilter.put(next);
        }
        // The new filter is published in one volatile write, so readers see either the old filter
        // or the fully filled one; keys added by put survive a rebuild only if itemGenerator
        // yields them.
        this.bloomFilter = newBloomFilter;
        this.count = 0;
    }

    private void constructBloomFilterIfNeeded() {
        // expectedFpp grows as more keys are put beyond the expected size, so the rebuild is
        // triggered only by inserts, never by reads alone.
        double expectedFpp = this.bloomFilter.expectedFpp();
        if (expectedFpp >= this.fppThreshold) {
            constructBloomFilter();
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    private V putInternal(K key, V value) {
        // The key goes into the filter first, so a get that arrives after the cache write will
        // pass the filter.
        bloomFilter.put(key);
        cache.put(key, value);
        return value;
    }
}
