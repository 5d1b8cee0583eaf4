/*
 * Keeps an in-memory map that mirrors a SharedPreferences file, so typed reads come from memory;
 * all keys are stored under a fixed prefix. init must run before any put, because puts call
 * prefs.edit(). init loads every entry and registers a listener, and each change event is re-read
 * on a single background executor to update or remove the cached key. Puts update the map at once
 * and queue the disk commit on that same executor, so commits and syncs run one at a time in
 * submission order.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.aliyun.wuying.sdlog.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlutterPrefsCache {
    public static volatile FlutterPrefsCache instance;

    public SharedPreferences prefs;

    public final String prefix = "flutter.";
    public Map cache; //<String, Object>
    public final Map pendingWrites; //<String, Object>

    public static ExecutorService writeExecutor;

    public boolean debugEnabled = false;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a lambda
     * with no other reference could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    public FlutterPrefsCache() {
        prefs = null;
        cache = new HashMap<>();
        pendingWrites = new HashMap<>();
        writeExecutor = Executors.newSingleThreadExecutor();
    }

    public static FlutterPrefsCache getInstance() {
        if (instance == null) {
            synchronized (FlutterPrefsCache.class) {
                if (instance == null) {
                    instance = new FlutterPrefsCache();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public void init(Context context) {
        synchronized (cache) {
            // Only the first call opens the file and registers the listener; later calls just
            // reload the cache from disk.
            if (prefs == null) {
                prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                prefsListener = (sharedPrefs, key) -> scheduleSync(sharedPrefs, key);
                prefs.registerOnSharedPreferenceChangeListener(prefsListener);
            }
            // Clearing first drops keys deleted since the last load: a cache holding a and b
            // reloads to just b if a was removed on disk.
            cache.clear();
            cache.putAll(prefs.getAll());
        }
    }

    public final void scheduleCommit(SharedPreferences.Editor editor) {
        try {
            writeExecutor.submit(() -> commitEditor(editor));
        } catch (Exception e) {
            Log.e("AppPrefs", "SP exception " + e.toString());
        }
    }

    private void commitEditor(SharedPreferences.Editor editor) {
        boolean done = editor.commit();
        if (done) {
            if (isDebugEnabled()) {
                Log.d("AppPrefs", "SP Save commit success");
            }
        } else {
            if (isDebugEnabled()) {
                Log.d("AppPrefs", "SP Save commit failed");
            }
        }
    }

    private void scheduleSync(SharedPreferences sharedPrefs, String key) {
        try {
            java.util.concurrent.ExecutorService executor = writeExecutor;
            executor.submit(() -> syncKey(sharedPrefs, key));
        } catch (Exception e) {
            Log.e("AppPrefs", "SP exception " + e.toString());
        }
    }

    private void syncKey(SharedPreferences sharedPrefs, String key) {
        if (sharedPrefs.contains(key)) {
            Object value = sharedPrefs.getAll().get(key);

            synchronized (cache) {
                Object oldValue = cache.get(key);
                if (isDebugEnabled()) {
                    Log.d("AppPrefs", "SP Change key " + key + " (s) from {" + oldValue + "} to {" + value + "}");
                }
                // A put from putString3 or putBoolean3 has already set the cache, so the change
                // event for its own commit normally ends here.
                if (Objects.equals(value, oldValue)) {
                    return;
                }
                cache.put(key, value);
            }
        } else {
            if (isDebugEnabled()) {
                Log.d("AppPrefs", "SP Remove key " + key);
            }
            synchronized (cache) {
                cache.remove(key);
            }
        }
    }

    public void putBoolean3(String key, boolean value) {
        if (isDebugEnabled()) {
            Log.d("AppPrefs", "SP Save key " + key + " (b) = {" + value + "}");
        }
        synchronized (cache) {
            // pendingWrites is emptied before the lock is released, so it is empty between calls,
            // and the net effect is a direct cache put of the prefixed key.
            pendingWrites.put(prefix + key, value);
            cache.putAll(pendingWrites);
            pendingWrites.clear();
        }
        // Readers see the new value from the cache before the commit reaches disk. If the commit
        // returns false, the cache keeps the new value and the failure is only logged when debug
        // is on.
        scheduleCommit(prefs.edit().putBoolean(prefix + key, value));
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        synchronized (cache) {
            // Throws ClassCastException if the value stored under this key is not a Boolean; a
            // missing key returns defaultValue.
            Boolean cacheValue = (Boolean) cache.get(prefix + key);
            if (isDebugEnabled()) {
                Log.d("AppPrefs", "SP Load key " + key + " (b) = {" + (cacheValue != null ? cacheValue : defaultValue) + "}");
            }
            return cacheValue != null ? cacheValue : defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        synchronized (cache) {
            String cacheValue = (String) cache.get(prefix + key);
            if (isDebugEnabled()) {
                Log.d("AppPrefs", "SP Load key " + key + " (s) = {" + (cacheValue != null ? cacheValue : defaultValue) + "}");
            }
            return cacheValue != null ? cacheValue : defaultValue;
        }
    }

    public void putString3(String key, String value) {
        if (isDebugEnabled()) {
            Log.d("AppPrefs", "SP Save key " + key + " (s) = {" + value + "}");
        }
        synchronized (cache) {
            pendingWrites.put(prefix + key, value);
            cache.putAll(pendingWrites);
            pendingWrites.clear();
        }
        scheduleCommit(prefs.edit().putString(prefix + key, value));
    }
}
