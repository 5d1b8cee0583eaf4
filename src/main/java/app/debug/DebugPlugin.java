/*
 * Opens a named method channel when Flutter attaches the plugin and tears it down on detach,
 * answering the channel's calls in onMethodCall. The only method it recognises is "crash", which
 * gets a success string back. Any other method name is answered as not implemented.
 */
package app.debug;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DebugPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public MethodChannel channel = null;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.aliyun.wuying.enterprise.debug.channel");
        channel.setMethodCallHandler(this);
        Log.d("DebugPlugin", "DebugPlugin attached to engine");
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The handler is cleared before the channel is dropped, so no further calls reach this
        // object after detach.
        channel.setMethodCallHandler(null);
        channel = null;
        Log.d("DebugPlugin", "DebugPlugin detached from engine");
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            // Only replies with the confirmation string; this branch takes no other action.
            case "crash":
                result.success("Crash simulation triggered");
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
