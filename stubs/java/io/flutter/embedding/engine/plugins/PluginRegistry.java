/*
 * Stand-in for Flutter's engine PluginRegistry: the plugins added to one FlutterEngine, by class.
 */
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches the plugin to the engine (and to the current activity if ActivityAware). */
    void add(FlutterPlugin plugin);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    /** Detaches (activity first, then engine) and forgets the plugin of that class. */
    void remove(Class<? extends FlutterPlugin> pluginClass);
}
