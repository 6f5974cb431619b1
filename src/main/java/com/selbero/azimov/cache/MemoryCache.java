package com.selbero.azimov.cache;

import android.util.LruCache;

/**
 * Objects kept in memory between screens (decoded pictures); dropped when memory is low.
 */
public class MemoryCache {
    private static final LruCache<String, Object> cache = new LruCache<>(64);

    public static Object get(String key) {
        return cache.get(key);
    }

    public static void put(String key, Object value) {
        cache.put(key, value);
    }

    public static void clear() {
        cache.evictAll();
    }
}
