/*
 * Stand-in for Flutter's LifecycleChannel: app lifecycle states go to the engine's sent-to-Dart log
 * as "flutter/lifecycle AppLifecycleState.<state>".
 */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

public class LifecycleChannel {
    private final DartExecutor dartExecutor;

    public LifecycleChannel(DartExecutor dartExecutor) {
        this.dartExecutor = dartExecutor;
    }

    public void appIsInactive() {
        dartExecutor.logSentToDart("flutter/lifecycle AppLifecycleState.inactive");
    }

    public void appIsResumed() {
        dartExecutor.logSentToDart("flutter/lifecycle AppLifecycleState.resumed");
    }
}
