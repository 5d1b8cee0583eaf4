/*
 * Adapts the int callback of NativeValueSource to a Flutter method-call result, so native values
 * reach the Dart side.
 */
package app.flutter;

/**
 * 回调适配：将收到的 int 值通过 success 交给结果对象。
 */
public final class NativeIntCallback implements NativeValueSource.IntCallback {
    public final io.flutter.plugin.common.MethodChannel.Result eventSink;

    public NativeIntCallback(io.flutter.plugin.common.MethodChannel.Result eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public final void onResult(int v) {
        // Each value is boxed to Integer and sent as a successful reply through eventSink.
        this.eventSink.success(v);
    }
}
