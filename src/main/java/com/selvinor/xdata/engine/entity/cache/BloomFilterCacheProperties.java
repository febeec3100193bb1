/*
 * A fluent builder that extends CacheProperties with what BloomFilterCache needs: a supplier of
 * keys to seed the filter, a supplier of the expected key count, an optional funnel, the number of
 * requests between rate checks and the false-positive threshold. Each setter returns this, but the
 * inherited setters return plain CacheProperties, so call the Bloom-specific ones first or cast.
 * Nothing here sets a default or checks a value. refreshCount and fppThreshold are unboxed when
 * BloomFilterCacheManager builds the cache, so leaving either one unset throws
 * NullPointerException there.
 */
package com.selvinor.xdata.engine.entity.cache;

import com.google.common.hash.Funnel;

import java.util.Iterator;
import java.util.function.Supplier;

/**
 * 布隆缓存属性
 * @param <K>
 * @param <V>
 */
public class BloomFilterCacheProperties<K, V> extends CacheProperties<K, V> {
    // 布隆过虑器的数据生成器
    private Supplier<Iterator<K>> bloomFilterGenerator;
    // 构建数据多长，缓存数据量
    private Supplier<Long> sizeGenerator;
    // 布隆hash函数
    @SuppressWarnings("UnstableApiUsage")
    private Funnel funnel;
    // 多少次请求后检查是否重新构造布隆过虑器
    private Integer refreshCount;
    // 可接受的误差率
    private Double fppThreshold;

    public BloomFilterCacheProperties(String cacheName) {
        super(cacheName);
    }

    /**
     * 布隆生成过程
     * @param bloomFilterGenerator
     * @return
     */
    public BloomFilterCacheProperties<K, V> bloomFilterGenerator(
            Supplier<Iterator<K>> bloomFilterGenerator) {
        this.bloomFilterGenerator = bloomFilterGenerator;
        return this;
    }

    /**
     * 设定预计的数据量
     * @param sizeGenerator
     * @return
     */
    public BloomFilterCacheProperties<K, V> sizeGenerator(Supplier<Long> sizeGenerator) {
        this.sizeGenerator = sizeGenerator;
        return this;
    }

    /**
     * 构造hash函数方案，默认为字符串
     * @param funnel
     * @return
     */
    @SuppressWarnings("UnstableApiUsage")
    public BloomFilterCacheProperties<K, V> funnel(Funnel funnel) {
        // A null funnel makes BloomFilterCache fall back to hashing keys as default-charset
        // strings.
        this.funnel = funnel;
        return this;
    }

    /**
     * 多少计数之后进行重新构造布隆过虑器检查
     * @param refreshCount
     * @return
     */
    public BloomFilterCacheProperties<K, V> refreshCount(Integer refreshCount) {
        this.refreshCount = refreshCount;
        return this;
    }

    /**
     * 可容许的误判率，当达到该值时进行重新构造布隆过虑器
     * @param fppThreshold
     * @return
     */
    public BloomFilterCacheProperties<K, V> fppThreshold(Double fppThreshold) {
        // For example 0.01 triggers a rebuild at a check where the filter's expected
        // false-positive rate has reached 1 percent.
        this.fppThreshold = fppThreshold;
        return this;
    }

    /**************************************get方法*****************************************************/

    public Supplier<Iterator<K>> getBloomFilterGenerator() {
        return bloomFilterGenerator;
    }

    public Supplier<Long> getSizeGenerator() {
        return sizeGenerator;
    }

    public Funnel getFunnel() {
        return funnel;
    }

    public Integer getRefreshCount() {
        return refreshCount;
    }

    public Double getFppThreshold() {
        return fppThreshold;
    }
}
