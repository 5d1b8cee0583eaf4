/*
 * Adapts the boolean callback of NativeBoolSource to a Flutter method-call result, so native
 * values reach the Dart side.
 */
package app.flutter;

/**
 * 监听适配：将收到的 bool 值通过 success 交给结果对象。
 */
public final class NativeBoolListener implements NativeBoolSource.BoolCallback {
    public final io.flutter.plugin.common.MethodChannel.Result eventSink;

    public NativeBoolListener(io.flutter.plugin.common.MethodChannel.Result eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public final void onResult(boolean value) {
        // Each value is boxed to Boolean and delivered as a successful reply through eventSink.
        this.eventSink.success(value);
    }
}
