/*
 * Stand-in for Flutter's FlutterEngineCache: a process-wide map of engines by id.
 */
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers only put, while Flutter's cache also has get, contains and remove.
 */
public class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();
    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    public void put(String engineId, FlutterEngine engine) {
        if (engine == null) engines.remove(engineId);
        else engines.put(engineId, engine);
    }
}
