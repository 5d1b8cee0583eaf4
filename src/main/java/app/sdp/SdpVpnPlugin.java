/*
 * Flutter plugin that drives the SDP SDK through IDaaSSDPMnager. Dart calls init, open, close,
 * pause and resume on a method channel, and results come back later as maps of requestId, method
 * and message on an event stream. Every recognized call is answered with success(null) at once, so
 * the real outcome must be matched by requestId. The event sink is set only while a Dart listener
 * is subscribed. vpnActive gates whether activity results are forwarded to the SDK service.
 */
package app.sdp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.idsmanager.idaas.sdp.IDaaSSDPMnager;
import com.idsmanager.idaas.sdp.iservice.OnNotifyCallback;
import com.idsmanager.idaas.sdp.iservice.OnServiceCallback;
import com.idsmanager.idaas.sdp.iservice.SdpActivity;
import com.idsmanager.idaas.sdp.service.IDaaSSDKService;
import com.idsmanager.logger.LogServiceImpl;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SdpVpnPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    public MethodChannel methodChannel;
    public ActivityPluginBinding activityBinding;
    public Context appContext;
    public Activity activity;
    public EventChannel.EventSink eventSink;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * true between init and close of the sdp
     */
    public boolean vpnActive = false;

    /**
     * This must run on the main thread, since EventSink calls belong on the platform thread;
     * replyResult therefore posts here through mainHandler.
     */
    private void sendEvent(Map<String, String> data) {
        if (eventSink != null) {
            eventSink.success(data);
        }
    }

    /**
     * open sdp
     */
    public void openVpn(String nid, String requestId) {
        IDaaSSDPMnager.openVPN(nid, null, new SdpActivity() {

        }, -1, new OnNotifyCallback() {
        }, new OnServiceCallback() {
        });
    }

    /**
     * pause sdp
     */
    public void pauseVpn(String requestId) {
        System.out.println("pause");
        // The success event is queued before pauseVPN is called, so it reports that the request
        // was accepted, not the SDK's outcome. Because it is posted to the main looper, it is
        // delivered after this method returns.
        replyResult(requestId, "pause", "success");
        IDaaSSDPMnager.pauseVPN();
    }

    /**
     * resume sdp
     */
    public void resumeVpn(String requestId) {
        System.out.println("resume");
        IDaaSSDPMnager.resumeVPN(new SdpActivity() {
        }, new OnServiceCallback() {
        });
    }

    /**
     * init sdp
     */
    public void initVpn(String license, String requestId) {
        // The flag is set before the SDK call, so activity results are forwarded from here on
        // whatever initVPN returns.
        vpnActive = true;
        Map<String, String> extras = new HashMap<>();
        extras.put("knockOnly", "false");
        System.out.println("sdp log dir: " + appContext.getCacheDir().getPath() + File.separatorChar + "Logs");
        // SDK logs go to a Logs folder under the app cache directory. appContext is null after
        // onDetachedFromEngine, so init only works while the plugin is attached to the engine.
        boolean check = IDaaSSDPMnager.initVPN(license, LogServiceImpl.getInstance(appContext, appContext.getCacheDir().getPath() + File.separatorChar + "Logs"), appContext, extras);
        if (!check) {
            System.out.println("init failed");
            replyResult(requestId, "init", "failed");
        } else {
            System.out.println("init success");
            replyResult(requestId, "init", "success");
        }
    }

    /**
     * close sdp
     */
    public void closeVpn(String requestId) {
        System.out.println("close");
        // The flag is cleared first so that activity results stop being forwarded. As with pause,
        // the success event reports the request, not closeVPN's outcome.
        vpnActive = false;
        replyResult(requestId, "close", "success");
        IDaaSSDPMnager.closeVPN();
    }

    public final void replyResult(String requestId, String method, String message) {
        // With no Dart listener the reply is dropped, not queued, so events produced before
        // onListen are lost.
        if (eventSink != null) {
            Map<String, String> event = new HashMap<String, String>();
            event.put("requestId", requestId);
            event.put("method", method);
            event.put("message", message);
            // sendEvent checks the sink again on the main thread because onCancel may have cleared
            // it since this check.
            mainHandler.post(() -> sendEvent(event));

        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (vpnActive) {
            IDaaSSDKService.onActivityResult(requestCode, resultCode, null);
        }
        // Returning false leaves the result unconsumed, so other listeners registered on the
        // activity also receive it.
        return false;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activity_binding) {
        activityBinding = activity_binding;
        activity = activityBinding.getActivity();
        // Registering lets the host activity route onActivityResult here; both detach paths remove
        // the listener so a stale binding does not hold it.
        activityBinding.addActivityResultListener(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "sdpsdk");
        methodChannel.setMethodCallHandler(this);
        appContext = binding.getApplicationContext();

        // The EventChannel is not stored; its StreamHandler only swaps the shared eventSink, so a
        // new onListen replaces the previous sink.
        new EventChannel(binding.getBinaryMessenger(), "sdpsdk_event")
                .setStreamHandler(new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
                        setEventSink(SdpVpnPlugin.this, eventSink);
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        setEventSink(SdpVpnPlugin.this, null);
                    }
                });
    }

    @Override
    public void onDetachedFromActivity() {
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
        }
        activity = null;
        activityBinding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
        }
        activity = null;
        activityBinding = null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        appContext = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Arguments are read as Strings by key, and a missing key passes null to the helper. The
        // reply is sent only after the helper returns synchronously.
        if (call.method.equals("init")) {
            initVpn((String) call.argument("license"), (String) call.argument("requestId"));
            result.success(null);
        } else if (call.method.equals("open")) {
            openVpn((String) call.argument("userId"), (String) call.argument("requestId"));
            result.success(null);
        } else if (call.method.equals("close")) {
            closeVpn((String) call.argument("requestId"));
            result.success(null);
        } else if (call.method.equals("pause")) {
            pauseVpn((String) call.argument("requestId"));
            result.success(null);
        } else if (call.method.equals("resume")) {
            resumeVpn((String) call.argument("requestId"));
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activity_binding) {
        activityBinding = activity_binding;
        activity = activityBinding.getActivity();
        activityBinding.addActivityResultListener(this);
    }

    // region: call by eventChannel plugin
    public static EventChannel.EventSink setEventSink(SdpVpnPlugin instance, EventChannel.EventSink sink) {
        // Passing null from onCancel makes replyResult drop all later events until a new listener
        // subscribes.
        instance.eventSink = sink;
        return sink;
    }
    // end-region

}
