/*
 * Stand-in for Flutter's TransparencyMode (background of a Flutter fragment).
 */
package io.flutter.embedding.android;

public enum TransparencyMode {
    opaque,
    transparent
}
