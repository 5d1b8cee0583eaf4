/*
 * Stand-in for FlutterBoost's FlutterBoostSetupOptions: only the debug-logging switch is used.
 */
package com.idlefish.flutterboost;

public class FlutterBoostSetupOptions {
    final boolean debugLoggingEnabled;

    private FlutterBoostSetupOptions(Builder builder) {
        debugLoggingEnabled = builder.debugLoggingEnabled;
    }

    /**
     * FlutterBoost's own builder also sets initialRoute and dartEntrypoint; this one cannot.
     */
    public static class Builder {
        private boolean debugLoggingEnabled;

        public Builder isDebugLoggingEnabled(boolean enabled) {
            debugLoggingEnabled = enabled;
            return this;
        }

        public FlutterBoostSetupOptions build() {
            return new FlutterBoostSetupOptions(this);
        }
    }
}
