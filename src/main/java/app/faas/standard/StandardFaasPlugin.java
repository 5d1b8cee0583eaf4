/*
 * Singleton Flutter plugin that adds itself to the FlutterBoost engine's plugin registry and
 * stores itself through the SessionHolder base via setInstance. Adding it to the registry makes
 * the engine call onAttachedToEngine, which opens a method channel on the engine's messenger.
 * Detaching from the engine drops the channel reference.
 */
package app.faas.standard;

import android.os.Handler;
import android.os.Looper;

import com.idlefish.flutterboost.FlutterBoost;

import app.holder.third.SessionHolder;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.MethodChannel;

public class StandardFaasPlugin extends SessionHolder implements FlutterPlugin {
    public static final StandardFaasPlugin instance = new StandardFaasPlugin();
    public MethodChannel channel = null;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void register() {
        // getEngine() is dereferenced without a check, so register must run only after the
        // FlutterBoost engine has been created.
        FlutterEngine engine = FlutterBoost.instance().getEngine();
        PluginRegistry pluginRegister = engine.getPlugins();
        pluginRegister.add(instance);
        setInstance(instance);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "NativeFaas/Standard");
    }


    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        if (channel != null) {
            channel = null;
        }
    }
}
