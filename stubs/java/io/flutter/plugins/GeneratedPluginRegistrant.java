/*
 * Stand-in for the GeneratedPluginRegistrant that Flutter's build writes for the app's pub
 * plugins; the engine calls it when it is created. Here: the two plugin stand-ins the app's
 * start hands intents to.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
        engine.getPlugins().add(new com.kasem.receive_sharing_intent.ReceiveSharingIntentPlugin());
        engine.getPlugins().add(new o.a.a.a_2());
    }
}
