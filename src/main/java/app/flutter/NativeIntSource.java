package app.flutter;

/**
 * Source of native int values; its callback receives each value.
 */
public interface NativeIntSource {
    interface IntCallback {
        void onResult(int value);
    }
}
