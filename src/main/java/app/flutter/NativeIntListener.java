/*
 * Adapts the int callback of NativeIntSource to a Flutter method-call result, so native values
 * reach the Dart side.
 */
package app.flutter;

/**
 * 监听适配：将收到的 int 值通过 success 交给结果对象。
 */
public final class NativeIntListener implements NativeIntSource.IntCallback {
    public final io.flutter.plugin.common.MethodChannel.Result eventSink;

    public NativeIntListener(io.flutter.plugin.common.MethodChannel.Result eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public final void onResult(int v) {
        // Each value is boxed to Integer and delivered as a successful reply through eventSink.
        this.eventSink.success(v);
    }
}
