package app.optional.im;

import android.util.LruCache;

/**
 * Per-session in-memory cache of IM objects by key, at most ClientOptions.maxMemoryCache entries
 * (least recently used go first). The login and logout reset clears it.
 */
public final class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    private LruCache<String, Object> cache;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    private synchronized LruCache<String, Object> cache() {
        if (cache == null) {
            cache = new LruCache<>(Math.max(1, IMClient.getInstance().getOptions().maxMemoryCache));
        }
        return cache;
    }

    public synchronized Object get(String key) {
        return key == null ? null : cache().get(key);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void put(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            cache().remove(key);
        } else {
            cache().put(key, value);
        }
    }

    public synchronized void clear() {
        if (cache != null) {
            cache.evictAll();
        }
    }
}
