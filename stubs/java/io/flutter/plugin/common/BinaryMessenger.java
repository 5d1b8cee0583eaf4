/*
 * Stand-in for Flutter's BinaryMessenger. No bytes travel here: channels register their handlers
 * by channel name in an in-process messenger (DartExecutor), and calls towards Dart carry plain
 * Java values.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or with null removes) the native handler for calls from Dart on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Registers (or with null removes) the native stream handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A native call to a Dart method; callback may be null. */
    void invokeOnDart(String channel, String method, Object arguments, MethodChannel.Result callback);
}
