// Stand-in for the host platform's per-thread cache (kd.bos).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key, Supplier<?> supplier) {
        // Not computeIfAbsent: a supplier may read the cache itself.
        Object value = CACHE.get().get(key);
        if (value == null) {
            value = supplier.get();
            CACHE.get().put(key, value);
        }
        return value;
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
