/*
 * Extends the inherited preference cache with one lazily built shared instance, int reads and
 * writes over the same in-memory cache and key prefix, and put aliases that pass straight to the
 * inherited putBoolean3 and putString3 writers. Each int write updates the cache under its lock
 * first, then hands an editor change to scheduleCommit. A getInt therefore sees a new value before
 * it reaches the preferences file.
 */
package app.cache;

import app.prefs.FlutterPrefsCache;

/**
 * The stream screen's preference store: FlutterPrefsCache's file and cache, plus the int and plain
 * put variants the stream code calls.
 */
public class SharedPrefStore extends FlutterPrefsCache {
    public static volatile SharedPrefStore store;

    /**
     * Double-checked locking: the volatile field makes the instance built inside the class lock
     * visible to threads that skip the lock.
     */
    public static SharedPrefStore getInstance() {
        if (store == null) {
            synchronized (SharedPrefStore.class) {
                if (store == null) {
                    store = new SharedPrefStore();
                }
            }
        }
        return store;
    }

    public int getInt(String key, int defaultValue) {
        synchronized (cache) {
            Object cacheValue = cache.get(prefix + key);
            // Any stored Number is narrowed with intValue, so a long written elsewhere reads back
            // truncated to int; a missing key or a non-numeric value yields defaultValue.
            return cacheValue instanceof Number ? ((Number) cacheValue).intValue() : defaultValue;
        }
    }

    @SuppressWarnings("unchecked")
    public void putInt(String key, int value) {
        synchronized (cache) {
            cache.put(prefix + key, value);
        }
        // The commit is scheduled outside the cache lock, so persistence never holds readers of
        // the cache.
        scheduleCommit(prefs.edit().putInt(prefix + key, value));
    }

    public void putInt2(String key, int value) {
        putInt(key, value);
    }

    public void putBoolean(String key, boolean value) {
        putBoolean3(key, value);
    }

    public void putBoolean2(String key, boolean value) {
        putBoolean3(key, value);
    }

    public void putString(String key, String value) {
        putString3(key, value);
    }

    public void putString2(String key, String value) {
        putString3(key, value);
    }
}
