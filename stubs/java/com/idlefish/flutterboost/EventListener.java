/*
 * Stand-in for FlutterBoost's EventListener: receives events that Dart sends to native listeners.
 */
package com.idlefish.flutterboost;

import java.util.Map;

public interface EventListener {
    void onEvent(String key, Map<String, Object> args);
}
