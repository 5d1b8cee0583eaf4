/*
 * Stand-in for FlutterBoost's FlutterBoost singleton. setup() creates the shared FlutterEngine
 * (getEngine() is null before), keeps the app's delegate and tracks the current activity.
 * Events: sendEventToFlutter goes to the engine's sent-to-Dart log as
 * "flutterboost event <key> <args>"; dispatchEventFromDart plays Dart sending an event to the
 * native listeners. open() hands routes whose name starts with "/" to pushFlutterRoute and others
 * to pushNativeRoute; openNativeRouteFromDart plays Dart pushing a native route.
 */
package com.idlefish.flutterboost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterBoost {
    private static final FlutterBoost INSTANCE = new FlutterBoost();

    private final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();
    private volatile FlutterEngine engine;
    private volatile FlutterBoostPlugin plugin;
    private volatile Activity currentActivity;
    private volatile boolean debugLogging;
    private boolean lifecycleRegistered;

    public interface Callback {
        void onStart(FlutterEngine engine);
    }

    public static FlutterBoost instance() {
        return INSTANCE;
    }

    public void setup(Application application, FlutterBoostDelegate delegate, Callback callback) {
        setup(application, delegate, callback, new FlutterBoostSetupOptions.Builder().build());
    }

    public void setup(Application application, FlutterBoostDelegate delegate, Callback callback,
                      FlutterBoostSetupOptions options) {
        debugLogging = options != null && options.debugLoggingEnabled;
        if (engine == null) {
            FlutterEngine e = new FlutterEngine(application);
            e.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main"));
            engine = e;
        }
        plugin = new FlutterBoostPlugin(delegate);
        setupActivityLifecycleCallback(application, false);
        if (callback != null) callback.onStart(engine);
    }

    public FlutterEngine getEngine() {
        return engine;
    }

    public FlutterBoostPlugin getPlugin() {
        return plugin;
    }

    public Activity currentActivity() {
        return currentActivity;
    }

    /** Registers once; the current activity is the last created/started/resumed and not destroyed. */
    public synchronized void setupActivityLifecycleCallback(Application application, boolean enableXiaoMiHack) {
        if (lifecycleRegistered) return;
        lifecycleRegistered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
            }
        });
    }

    public void open(FlutterBoostRouteOptions options) {
        FlutterBoostDelegate delegate = plugin.getDelegate();
        if (options.pageName() != null && options.pageName().startsWith("/")) {
            delegate.pushFlutterRoute(options);
        } else {
            delegate.pushNativeRoute(options);
        }
    }

    /** Returns a Runnable that removes this listener again. */
    public Runnable addEventListener(String key, EventListener listener) {
        List<EventListener> list = listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        list.add(listener);
        return () -> list.remove(listener);
    }

    public void sendEventToFlutter(String key, Map<String, Object> args) {
        FlutterEngine e = engine;
        if (debugLogging) android.util.Log.d("FlutterBoost", "sendEventToFlutter " + key + " " + args);
        if (e == null) {
            android.util.Log.w("FlutterBoost", "sendEventToFlutter without engine, dropped: " + key);
            return;
        }
        e.getDartExecutor().logSentToDart("flutterboost event " + key + " " + args);
    }

    // ---- test-facing: the Dart side (call on the main thread, where Dart's messages arrive) ----

    /** A fresh start for the next test in the same sandbox: no engine, delegate or listeners. */
    public synchronized void reset() {
        listeners.clear();
        engine = null;
        plugin = null;
        currentActivity = null;
        lifecycleRegistered = false;
    }

    /** Dart sends an event to the native listeners of key; returns how many were called. */
    public int dispatchEventFromDart(String key, Map<String, Object> args) {
        List<EventListener> list = listeners.get(key);
        if (list == null) return 0;
        List<EventListener> copy = new ArrayList<>(list);
        for (EventListener l : copy) l.onEvent(key, args);
        return copy.size();
    }

    /** Dart pushes a native route (e.g. "StreamViewActivity"): calls the delegate's pushNativeRoute. */
    public void openNativeRouteFromDart(String pageName, Map<String, Object> args, int requestCode) {
        plugin.getDelegate().pushNativeRoute(new FlutterBoostRouteOptions.Builder()
                .pageName(pageName).arguments(args).requestCode(requestCode).build());
    }
}
