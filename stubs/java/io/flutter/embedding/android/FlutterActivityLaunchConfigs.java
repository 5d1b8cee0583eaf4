/*
 * Stand-in for Flutter's FlutterActivityLaunchConfigs: only the BackgroundMode enum the app uses.
 */
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode {
        opaque,
        transparent
    }
}
