/*
 * Eagerly created singleton. clear does nothing, so calling it any number of times has no effect.
 */
package app.optional.im;

/**
 * The per-session in-memory cache of IM objects, which the login and logout reset clears. Nothing
 * is cached in it, so clearing has nothing to do.
 */
public final class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public void clear() {
    }
}
