/*
 * Process-wide concurrent map with no expiry. get yields null for a missing key and throws
 * ClassCastException for a value of another type.
 */
package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内本地缓存
 */
public class LocalCacheHelper {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>(16);

    public static <T> T get(String key, Class<T> type) {
        return type.cast(CACHE.get(key));
    }

    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }
}
