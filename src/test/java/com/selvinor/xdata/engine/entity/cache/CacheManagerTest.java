/*
 * Exercises the Caffeine and bloom-filter cache managers through caches built from property
 * objects. The loader load counts its calls per key in loads, so a test can tell a cached answer
 * from a fresh load. The bloom-filter cache keeps its values in a Caffeine cache of the same name,
 * which the last test reads directly.
 */
package com.selvinor.xdata.engine.entity.cache;

import com.github.benmanes.caffeine.cache.RemovalCause;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Caches made by the managers the extension functions use. The managers are static singletons,
 * so every test names its own caches.
 */
class CacheManagerTest {
    /**
     * Load counts per key; a new test instance starts at zero, while the static managers keep
     * caches across tests, so each test uses a cache name of its own.
     */
    private final Map<String, AtomicInteger> loads = new ConcurrentHashMap<>();

    private String load(String key) {
        loads.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
        // Keys starting with none load null, which is how tests reach the getOrDefault path.
        return key.startsWith("none") ? null : "v-" + key;
    }

    private int loadsOf(String key) {
        // An unknown key reads as 0 without being added to the map.
        return loads.getOrDefault(key, new AtomicInteger()).get();
    }

    @Test
    void loaderRunsOncePerKeyAndTheValueIsKept() {
        Cache<String, String> cache = CaffeineCacheManager.INSTANCE.getOrCreateCache(
                new CacheProperties<String, String>("caffeine-load").cacheLoader(this::load));

        String first = cache.get("a");
        assertEquals("v-a", first);
        // The same instance comes back, so the second get did not call load again.
        assertSame(first, cache.get("a"));
        assertEquals("v-b", cache.get("b"));
        assertEquals(1, loadsOf("a"));
        assertEquals(1, loadsOf("b"));
        // The manager keeps the cache under its name.
        assertSame(cache, CaffeineCacheManager.INSTANCE.getCache("caffeine-load"));
    }

    @Test
    void entriesExpireAfterWriteAndTheRemovalListenerIsTold() throws Exception {
        CountDownLatch expired = new CountDownLatch(1);
        AtomicReference<String> removedKey = new AtomicReference<>();
        Cache<String, String> cache = CaffeineCacheManager.INSTANCE.getOrCreateCache(
                new CacheProperties<String, String>("caffeine-expire")
                        .cacheLoader(this::load)
                        .expireAfterWrite(200, TimeUnit.MILLISECONDS)
                        .autoExpired(true)
                        .removalListener((key, value, cause) -> {
                            // Only expiry counts here; removals for any other cause leave the
                            // latch alone.
                            if (cause == RemovalCause.EXPIRED) {
                                removedKey.set(key);
                                expired.countDown();
                            }
                        }));

        assertEquals("v-k", cache.get("k"));
        assertEquals("v-k", cache.get("k"));
        assertEquals(1, loadsOf("k"));

        // Waits up to 10 s for the listener rather than sleeping for a fixed time.
        assertTrue(expired.await(10, TimeUnit.SECONDS), "no expiry reported");
        assertEquals("k", removedKey.get());
        assertEquals("v-k", cache.get("k"));
        assertEquals(2, loadsOf("k"), "an expired entry is loaded again");
    }

    @Test
    void writeAndAccessExpiriesKeepTheirOwnUnits() throws Exception {
        Cache<String, String> cache = CaffeineCacheManager.INSTANCE.getOrCreateCache(
                new CacheProperties<String, String>("caffeine-units")
                        .cacheLoader(this::load)
                        .expireAfterWrite(200, TimeUnit.MILLISECONDS)
                        .expireAfterAccess(1, TimeUnit.HOURS));

        assertEquals("v-u", cache.get("u"));
        // 500 ms is past the 200 ms write limit but well inside the 1 hour access limit, so only
        // the write expiry can cause the reload.
        Thread.sleep(500);
        assertEquals("v-u", cache.get("u"));
        assertEquals(2, loadsOf("u"), "written 500 ms ago, the entry has expired");
    }

    @Test
    void getOrDefaultStoresTheDefaultWhenTheLoaderHasNoValue() {
        Cache<String, String> cache = CaffeineCacheManager.INSTANCE.getOrCreateCache(
                new CacheProperties<String, String>("caffeine-default").cacheLoader(this::load));

        // load returns null for none-1, so the default is returned and stored.
        assertEquals("fallback", cache.getOrDefault("none-1", "fallback"));
        assertEquals("fallback", cache.get("none-1"));
        assertEquals(1, loadsOf("none-1"), "the stored default answers without loading");
        assertEquals("v-x", cache.getOrDefault("x", "fallback"), "a loaded value wins over the default");

        // A null default is refused, and the message names the cache.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> cache.getOrDefault("none-2", null));
        assertEquals("Cache 'caffeine-default' not allow null value", e.getMessage());
    }

    @Test
    void bloomFilterAnswersKeysOutsideItWithoutReachingTheBackingCache() {
        // The filter is filled from the generator's keys only, a and b.
        Cache<String, String> cache = BloomFilterCacheManager.INSTANCE.getOrCreateCache(
                new BloomFilterCacheProperties<String, String>("bloom")
                        .bloomFilterGenerator(() -> List.of("a", "b").iterator())
                        .sizeGenerator(() -> 10_000L)
                        .refreshCount(1000)
                        .fppThreshold(0.03)
                        .cacheLoader(this::load));

        assertEquals("v-a", cache.get("a"));
        // zz is not in the filter, so the answer is null and load is never called.
        assertNull(cache.get("zz"));
        assertEquals(0, loadsOf("zz"));

        // a key outside the filter takes the default, which then answers from the backing cache
        assertEquals("d", cache.getOrDefault("q", "d"));
        assertEquals("d", cache.get("q"));
        assertEquals(0, loadsOf("q"));
        // The stored default lives in the Caffeine cache named bloom, where a direct read finds
        // it.
        assertEquals("d", CaffeineCacheManager.INSTANCE.<String, String>getCache("bloom").get("q"));
    }
}
