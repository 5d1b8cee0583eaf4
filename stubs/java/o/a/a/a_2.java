/*
 * Stand-in for an unknown obfuscated class the app calls as o.a.a.a_2.h(Intent) with a link
 * intent (a deep-link plugin's intent hand-off, by its use). h() takes the intent's data URI as
 * the link, keeps the first as the initial link and sends each to Dart on the event channel while
 * Dart listens; Dart reads the initial one with getInitialLink. As a deep-link plugin does, it
 * also reads the intent of each activity the engine is attached to (the container that the app
 * starts with the link on its intent), each intent once. The channel names are this stand-in's
 * ("deep_links/messages", "deep_links/events"). Registered on the engine by
 * io.flutter.plugins.GeneratedPluginRegistrant.
 */
package o.a.a;

import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class a_2 implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {
    private static volatile String initialLink;
    private static volatile String latestLink;
    private static volatile EventChannel.EventSink sink;
    private static final Set<Intent> handled = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static void h(Intent intent) {
        if (intent == null || intent.getDataString() == null || !handled.add(intent)) return;
        String link = intent.getDataString();
        if (sink == null && initialLink == null) initialLink = link;
        latestLink = link;
        EventChannel.EventSink s = sink;
        if (s != null) s.success(link);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        new MethodChannel(binding.getBinaryMessenger(), "deep_links/messages").setMethodCallHandler(this);
        new EventChannel(binding.getBinaryMessenger(), "deep_links/events").setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        sink = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        h(binding.getActivity().getIntent());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        h(binding.getActivity().getIntent());
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getInitialLink")) {
            result.success(initialLink);
        } else if (call.method.equals("getLatestLink")) {
            result.success(latestLink);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }
}
