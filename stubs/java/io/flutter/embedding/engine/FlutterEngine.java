/*
 * Stand-in for Flutter's FlutterEngine (no Dart VM, no rendering): a plugin registry, an in-process
 * messenger (DartExecutor, which also plays the Dart side for tests) and a lifecycle channel.
 * Containers attach it to an activity (attachToActivity/detachFromActivity, stand-in API) so that
 * ActivityAware plugins get their binding and activity results reach the plugins' listeners.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs no Dart and renders nothing, and its plugins, messenger and lifecycle channel all live in
 * process. Unlike Flutter's engine, activity attachment sits on the engine itself
 * (attachToActivity, detachFromActivity, onActivityResult) rather than behind
 * getActivityControlSurface().
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor);
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final PluginRegistry registry = new Registry();
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        this(context, null, true);
    }

    public FlutterEngine(Context context, String[] dartVmArgs, boolean automaticallyRegisterPlugins) {
        Context app = context.getApplicationContext();
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(app != null ? app : context, dartExecutor);
        // As Flutter's engine does: the app's pub plugins, by reflection on the generated registrant.
        if (automaticallyRegisterPlugins) {
            try {
                Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                        .getMethod("registerWith", FlutterEngine.class).invoke(null, this);
            } catch (ReflectiveOperationException e) {
                android.util.Log.w("FlutterEngine", "no GeneratedPluginRegistrant: " + e);
            }
        }
    }

    public PluginRegistry getPlugins() {
        return registry;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    /**
     * Unlike Flutter's destroy, this only detaches and removes the plugins, and the executor keeps
     * its handlers and log, so the engine stays usable afterwards.
     */
    public synchronized void destroy() {
        for (Class<? extends FlutterPlugin> c : new ArrayList<>(plugins.keySet())) registry.remove(c);
        activityBinding = null;
    }

    // ---- stand-in API for containers ----

    public synchronized void attachToActivity(Activity activity) {
        if (activityBinding != null) {
            if (activityBinding.getActivity() == activity) return;
            detachFromActivity(activityBinding.getActivity());
        }
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin p : new ArrayList<>(plugins.values())) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(activityBinding);
        }
    }

    /** Detaches only if currently attached to that activity. */
    public synchronized void detachFromActivity(Activity activity) {
        if (activityBinding == null || activityBinding.getActivity() != activity) return;
        for (FlutterPlugin p : new ArrayList<>(plugins.values())) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
        }
        activityBinding = null;
    }

    public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return activityBinding != null && activityBinding.onActivityResult(requestCode, resultCode, data);
    }

    private final class Registry implements PluginRegistry {
        @Override
        public void add(FlutterPlugin plugin) {
            synchronized (FlutterEngine.this) {
                if (plugins.containsKey(plugin.getClass())) {
                    android.util.Log.w("FlutterEngine", "plugin already added: " + plugin.getClass().getName());
                    return;
                }
                plugins.put(plugin.getClass(), plugin);
                plugin.onAttachedToEngine(pluginBinding);
                if (plugin instanceof ActivityAware && activityBinding != null) {
                    ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                }
            }
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            synchronized (FlutterEngine.this) {
                return plugins.get(pluginClass);
            }
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            synchronized (FlutterEngine.this) {
                return plugins.containsKey(pluginClass);
            }
        }

        @Override
        public void remove(Class<? extends FlutterPlugin> pluginClass) {
            synchronized (FlutterEngine.this) {
                FlutterPlugin plugin = plugins.remove(pluginClass);
                if (plugin == null) return;
                if (plugin instanceof ActivityAware && activityBinding != null) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
                plugin.onDetachedFromEngine(pluginBinding);
            }
        }
    }
}
