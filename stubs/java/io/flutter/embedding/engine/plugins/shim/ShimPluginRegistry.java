/*
 * Stand-in for Flutter's ShimPluginRegistry (v1-plugin shim). The app only constructs it; no v1
 * plugins exist here, so it just keeps the engine.
 */
package io.flutter.embedding.engine.plugins.shim;

import io.flutter.embedding.engine.FlutterEngine;

public class ShimPluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }
}
