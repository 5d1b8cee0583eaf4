/*
 * MessageSender that delivers a string payload to Dart. It finds the BoostPlugin registered on the
 * FlutterBoost engine and invokes a fixed method on that plugin's boost channel. A send is dropped
 * without logging when there is no engine or the registered plugin is not a BoostPlugin.
 */
package app.boost.channel;

import com.aliyun.wuying.sdlog.Log;
import com.idlefish.flutterboost.FlutterBoost;

import app.session.messaging.MessageSender;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class PostMessageHandler extends MessageSender {
    public String logTag = "PostMessageChannel";

    @Override
    public void send(String data) {
        FlutterEngine engine = FlutterBoost.instance().getEngine();

        if (engine != null) {
            // forward the message through the boost plugin registered on the engine
            FlutterPlugin delegate = engine.getPlugins().get(BoostPlugin.class);
            if (delegate instanceof BoostPlugin) {
                BoostPlugin boostPlugin = (BoostPlugin) delegate;
                if (boostPlugin != null) {
                    try {
                        // Failures of the invocation itself are caught and logged rather than
                        // thrown back to the MessageSender caller.
                        boostPlugin.sendToFlutter("onMessageFromPostLaunch", data);
                        Log.i(logTag, "onMessageFromPostLaunch invokeFlutterMethod" + this + data);
                    } catch (Exception e) {
                        Log.i(logTag, "onMessageFromPostLaunch invokeFlutterMethod error " + this + e.toString());
                    }
                } else {
                    Log.i(logTag, "MyFlutterBoostPlugin is not registered!" + this);
                }
            }
        }
    }
}
