package app.flutter;

/**
 * Source of native values; one callback per value type.
 */
public interface NativeValueSource {
    interface BoolCallback {
        void onResult(boolean value);
    }

    interface IntCallback {
        void onResult(int value);
    }
}
