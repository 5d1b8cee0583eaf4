/*
 * Flutter plugin that owns two method channels on the engine's messenger. Calls on the first are
 * handled by a GenieTokenPlugin delegate, and the handler for the second is created by reflection.
 * Attaching to the engine builds both channels, the delegate and a PostMessageHandler. The
 * activity callbacks forward to the delegate, so they rely on onAttachedToEngine having run first.
 * sendToFlutter pushes native-to-Dart calls over the first channel, and detaching from the engine
 * clears both handlers and nulls all four fields.
 */
package app.boost.channel;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

public class BoostPlugin
        implements FlutterPlugin, ActivityAware {

    public MethodChannel boostChannel = null;
    public MethodChannel securityChannel = null;
    public GenieTokenPlugin boostDelegate = null;
    public PostMessageHandler postMessageHandler = null;


    /*
      invoke a flutter method on the boost channel
    */
    public void sendToFlutter(String methodName, Object data) {
        // The channel is null before onAttachedToEngine and after onDetachedFromEngine, so calls
        // made in those windows are silently dropped.
        if (boostChannel != null) {
            boostChannel.invokeMethod(methodName, data);
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        boostDelegate.onAttachedToActivity(binding);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        boostChannel = new MethodChannel(binding.getBinaryMessenger(), "com.aliyun.wuying.enterprise/boost_plugin");
        postMessageHandler = new PostMessageHandler();

        boostDelegate = new GenieTokenPlugin();
        boostChannel.setMethodCallHandler(boostDelegate);

        securityChannel = new MethodChannel(binding.getBinaryMessenger(), "security");
        // the security handler is loaded by reflection
        try {
            // The class is looked up by name at run time. If it is absent or is not a
            // MethodCallHandler, the exception is printed and the channel keeps no handler. If
            // lazyInitSgMgr throws, the handler stays set but its initialization has failed.
            Class<?> clazz = Class.forName("com.aliyun.wuying.prime.PrimeSgMethodCallHandler");
            Object obj = clazz.newInstance();
            securityChannel.setMethodCallHandler((MethodChannel.MethodCallHandler) obj);
            clazz.getMethod("lazyInitSgMgr", Context.class).invoke(obj, binding.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDetachedFromActivity() {
        boostDelegate.onDetachedFromActivity();

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        boostDelegate.onDetachedFromActivityForConfigChanges();

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        boostChannel.setMethodCallHandler(null);
        boostChannel = null;
        boostDelegate = null;

        securityChannel.setMethodCallHandler(null);
        securityChannel = null;

        postMessageHandler = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        boostDelegate.onReattachedToActivityForConfigChanges(binding);

    }
}
