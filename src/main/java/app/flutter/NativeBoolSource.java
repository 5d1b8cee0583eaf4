package app.flutter;

/**
 * Source of native boolean values; its callback receives each value.
 */
public interface NativeBoolSource {
    interface BoolCallback {
        void onResult(boolean value);
    }
}
