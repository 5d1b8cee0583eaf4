/*
 * Stand-in for Flutter's io.flutter.Log (the app's own build has no Flutter engine): forwards to
 * android.util.Log. Only the members that the app calls.
 */
package io.flutter;

public final class Log {
    private Log() {}

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
