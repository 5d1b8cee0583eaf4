/*
 * Stand-in for com.idlefish.flutterboost.containers.FlutterBoostLifecycle as the app uses it: a
 * marker interface with one dummy() method.
 */
package com.idlefish.flutterboost.containers;

public interface FlutterBoostLifecycle {
    String dummy();
}
