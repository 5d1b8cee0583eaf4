/*
 * Keeps an in-memory mirror of the "FlutterSharedPreferences" file, with every key stored under
 * the "flutter." prefix. init loads all entries into cache and registers a change listener.
 * getBoolean reads only from cache. putBoolean updates cache at once and commits to disk on a
 * single background thread. Change notifications are applied back to cache on that same thread.
 * Every access to cache synchronizes on the cache map itself.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.aliyun.wuying.sdlog.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreferenceStore {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    public static volatile PreferenceStore instance = null;

    public final String prefix = "flutter.";
    public SharedPreferences prefs = null;

    public boolean debug = false;
    public Map cache = new HashMap();

    public final Map pendingChanges = new HashMap();

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener held by nothing else could stop being called.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = null;

    public PreferenceStore() {
        // executor is static yet assigned here, so every construction replaces the shared
        // single-thread executor.
        executor = Executors.newSingleThreadExecutor();
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore();
                }
            }
        }
        return instance;
    }

    public void init(Context ctx) {
        synchronized (cache) {
            if (prefs == null) {
                // The file and listener are set up only on the first init, while every call
                // reloads cache from disk. init must run before putBoolean, which dereferences
                // prefs.
                prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

                listener = (sharePrefs, key) -> {
                    onPrefChanged(sharePrefs, key);
                };
                prefs.registerOnSharedPreferenceChangeListener(listener);
            }

            cache.clear();
            cache.putAll(prefs.getAll());
        }
    }

    private void commitEditor(SharedPreferences.Editor editor) {
        if (editor.commit()) {
            if (isDebug()) {
                Log.d("WySharedPreferences", "SP Save commit success");
            }
        } else if (isDebug()) {
            Log.d("WySharedPreferences", "SP Save commit failed");
        }
    }

    public final void submitEditor(final SharedPreferences.Editor editor) {
        try {
            this.executor.submit(() -> {
                commitEditor(editor);
            });
        } catch (Exception ex) {
            Log.e("WySharedPreferences", "SP exception " + ex);
        }
    }

    private void onPrefChanged(SharedPreferences prefs, final String key) {

        try {
            this.executor.submit(new Runnable() {
                public void run() {
                    // This runs on the executor, so cache catches up only after earlier queued
                    // commits and changes. A value missing from the file means the key was removed
                    // from cache.
                    if (prefs.contains(key)) {
                        Map map = prefs.getAll();
                        Object value = map.get(key);
                        synchronized (PreferenceStore.this.cache) {
                            Object oldValue = PreferenceStore.this.cache.get(key);
                            if (PreferenceStore.this.isDebug()) {
                                Log.d("WySharedPreferences", "SP Change key " + key + " (s) from {" + oldValue + "} to {" + value + "}");
                            }

                            // After a putBoolean, the notified value already equals the cached
                            // one, so nothing changes.
                            if (!Objects.equals(value, oldValue)) {
                                PreferenceStore.this.cache.put(key, value);
                            }

                        }
                    } else {
                        if (PreferenceStore.this.isDebug()) {
                            Log.d("WySharedPreferences", "SP Remove key " + key);
                        }

                        synchronized (PreferenceStore.this.cache) {
                            PreferenceStore.this.cache.remove(key);
                        }
                    }

                }
            });
        } catch (Exception ex) {
            Log.e("WySharedPreferences", "SP exception " + ex);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        synchronized (this.cache) {
            // A value stored under this key with another type throws ClassCastException. A missing
            // key returns defaultValue, for example getBoolean("x", true) on an empty cache
            // returns true.
            Boolean value = (Boolean) this.cache.get("flutter." + key);
            if (this.isDebug()) {
                Log.d("WySharedPreferences", "SP Load key " + key + " (b) = " + "{" + (Boolean.valueOf(value != null ? value : defaultValue)) + "}");
            }

            return (value != null ? value : defaultValue);
        }
    }

    public void putBoolean(String key, boolean value) {
        if (this.isDebug()) {
            Log.d("WySharedPreferences", "SP Save key " + key + " (b) = " + "{" + value + "}");
        }

        synchronized (this.cache) {
            // cache is updated before the disk commit is queued, so a getBoolean right after this
            // call already sees the new value even if the commit later fails.
            this.pendingChanges.put("flutter." + key, value);
            this.cache.putAll(this.pendingChanges);
            this.pendingChanges.clear();
        }
        // The commit runs on the executor, so failures only show in debug logs and are never
        // reported to the caller.
        submitEditor(this.prefs.edit().putBoolean("flutter." + key, value));
    }

    public static Map getCache(PreferenceStore instance) {
        return instance.cache;
    }

    public static ExecutorService executor;

    public boolean isDebug() {
        return this.debug;
    }

}
