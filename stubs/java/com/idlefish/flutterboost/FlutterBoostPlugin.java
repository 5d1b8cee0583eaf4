/*
 * Stand-in for FlutterBoost's FlutterBoostPlugin: here only the holder of the app's delegate.
 */
package com.idlefish.flutterboost;

public class FlutterBoostPlugin {
    private final FlutterBoostDelegate delegate;

    FlutterBoostPlugin(FlutterBoostDelegate delegate) {
        this.delegate = delegate;
    }

    public FlutterBoostDelegate getDelegate() {
        return delegate;
    }
}
