/*
 * Handles Flutter method-channel calls for four methods and answers notImplemented for any other
 * method. It keeps the attached activity and its plugin binding in fields that the ActivityAware
 * callbacks set and clear. onUuidChanged passes a uuid to the application, and
 * sendMessageToPostLaunch forwards the call arguments as a string to the BoostPlugin's
 * postMessageHandler. scanFile asks the media scanner to index one path, and the token method
 * opens an external activity through a custom-scheme URI that wraps a given url, answering with
 * the string that activity returns.
 */
package app.boost.channel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.aliyun.wuying.enterprise.MyApplication;
import com.aliyun.wuying.sdlog.Log;
import com.idlefish.flutterboost.FlutterBoost;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class GenieTokenPlugin implements MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Preferred over FlutterBoost's current activity by scanFile, and required by
     * requestGenieToken to start the external activity.
     */
    public Activity activity = null; // 当前页面回传的activity对象
    /**
     * Holds the current ActivityPluginBinding. requestGenieToken adds and removes its
     * activity-result listener on this binding.
     */
    public ActivityPluginBinding transferHelper = null; // 用于监听页面回传的数据

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        this.transferHelper = binding;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Both fields are cleared on every detach and restored on reattach. In between,
        // requestGenieToken reports null and scanFile falls back to FlutterBoost's current
        // activity.
        this.activity = null;
        this.transferHelper = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        this.transferHelper = binding;
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
        this.transferHelper = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;

        if (method.equals("onUuidChanged")) {
            // A call without the uuid argument answers false and never touches the application.
            // With the key present the answer is true, even if its value is null.
            if (call.hasArgument("uuid")) {
                String uuid = call.argument("uuid");
                MyApplication application = (MyApplication) FlutterBoost.instance().currentActivity().getApplication();
                application.initializeOnce(uuid);
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (method.equals("getTmallGenieToken")) {
            String url = call.argument("url");

            // The one-element array lets the lambda flip a flag, so a repeated callback never
            // calls result.success twice. A MethodChannel.Result accepts only one reply.
            boolean[] hasReceivedToken = {false};

            this.requestGenieToken(url, (resultCode) -> {
                if (!hasReceivedToken[0]) {
                    hasReceivedToken[0] = true;
                    result.success(resultCode);
                    Log.i("TokenCallback", "Received token");
                } else {
                    Log.i("TokenCallback", "Token already received, ignoring new callback");
                }
            });
        } else if(method.equals("sendMessageToPostLaunch")) {
            FlutterEngine flutterEngine = FlutterBoost.instance().getEngine();
            if (flutterEngine != null) {
                FlutterPlugin boostPlugin = flutterEngine.getPlugins().get(BoostPlugin.class);
                if (boostPlugin instanceof BoostPlugin) {
                    BoostPlugin myFlutterBoostPlugin = (BoostPlugin) boostPlugin;
                    if (myFlutterBoostPlugin != null) {
                        // The arguments object is sent in its toString form. result.success(null)
                        // is answered whether or not the plugin was found.
                        Log.i("sendMessageToPostLaunch" , "message: " + call.arguments.toString());
                        myFlutterBoostPlugin.postMessageHandler.dispatch(call.arguments.toString());
                    } else {
                        Log.i("sendMessageToPostLaunch" , "MyFlutterBoostPlugin is not registered!" + this);
                    }
                }
            }
            result.success(null);
        } else if(method.equals("scanFile")) {
            String path = call.argument("path");
            // A null or empty path answers false at once. Otherwise the reply waits for the
            // scanner's callback.
            if (path == null || path.isEmpty()) {
                result.success(false);
                return;
            }
            // The plugin's own activity is preferred. FlutterBoost's current activity covers the
            // gap between a detach and a reattach.
            final Activity currentActivity = this.activity != null
                ? this.activity
                : FlutterBoost.instance().currentActivity();
            if (currentActivity == null) {
                Log.e("scanFile", "activity is null, path=" + path);
                result.success(false);
                return;
            }
            MediaScannerConnection.scanFile(
                currentActivity.getApplicationContext(),
                new String[]{path},
                null,
                (scannedPath, uri) -> {
                    Log.i("scanFile", "path=" + scannedPath + ", uri=" + uri);
                    // The reply is posted to the activity's UI thread rather than sent from the
                    // scanner's callback thread.
                    currentActivity.runOnUiThread(() -> result.success(true));
                }
            );
        } else {
            result.notImplemented();
        }
    }

    public final void requestGenieToken(String originUrl, TokenCallback cb) {
        if (this.activity != null) {
            String schemeUrl = "genie://com.alibaba.ailabs.genie.dialog.browser/open?nav_visible=false&showLoading=false&h5_url=GOTOURL";
            // Uri.encode escapes the original URL so it survives as one query value. For example,
            // ':' becomes %3A and '/' becomes %2F.
            schemeUrl = schemeUrl.replace("GOTOURL", Uri.encode(originUrl));

            Log.i("GetTmallGenieToken", "newUrl : " + schemeUrl);

            Uri uri = Uri.parse(schemeUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // The listener is registered before the activity starts. It claims only request 1001,
            // removes itself and passes null unless the result is RESULT_OK (-1) with data; it
            // returns false otherwise, so other listeners still see other results.
            final ActivityPluginBinding binding = this.transferHelper;
            final PluginRegistry.ActivityResultListener listener = new PluginRegistry.ActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == 1001) {
                        binding.removeActivityResultListener(this);
                        String resultCode1 = null;
                        if (resultCode == -1 && data != null) {
                            // The token is read from the authorizationResponse extra, and a
                            // missing extra still yields null.
                            resultCode1 = data.getStringExtra("authorizationResponse");
                            Log.i("GetTmallGenieToken", "resultCode received");
                        }

                        cb.onToken(resultCode1);
                        return true;
                    }
                    return false;
                }
            };
            binding.addActivityResultListener(listener);
            try {
                this.activity.startActivityForResult(intent, 1001);
            } catch (ActivityNotFoundException e) {
                // Removing the listener again keeps a later 1001 result from being claimed by a
                // request that never started.
                binding.removeActivityResultListener(listener);
                Log.e("GetTmallGenieToken", "No activity handles the scheme");
                cb.onToken(null);
            }
        } else {
            // Without an activity the callback receives null.
            Log.e("GetTmallGenieToken", "Bind getActivity is not available");
            cb.onToken(null);
        }
    }

    @FunctionalInterface
    public interface TokenCallback {
        void onToken(String token);
    }
}
