/*
 * Stand-in for Flutter's FlutterLoader: only names the (absent) Dart bundle path.
 */
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
