/*
 * Stand-in for the receive_sharing_intent Flutter plugin (a pub.dev package; the app calls it
 * only as the static k(Intent), its intent hand-off). k() turns a SEND / SEND_MULTIPLE intent into
 * the plugin's media list, JSON [{"path","type","mimeType"}] (path: the content URI or the shared
 * text), keeps the first as the initial media and sends each to Dart on the event channel while
 * Dart listens. Dart reads the initial one with getInitialMedia and clears it with reset.
 * Registered on the engine by io.flutter.plugins.GeneratedPluginRegistrant, as pub plugins are.
 */
package com.kasem.receive_sharing_intent;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ReceiveSharingIntentPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /** The plugin's logger, which the app's file-info helper writes to as a.d(message). */
    public static final class a {
        public static void d(String message) {
            android.util.Log.d("ReceiveSharingIntent", message);
        }
    }

    private static volatile String initialMedia;
    private static volatile String latestMedia;
    private static volatile EventChannel.EventSink sink;

    public static void k(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        String value = media(intent).toString();
        if (sink == null && initialMedia == null) initialMedia = value;
        latestMedia = value;
        EventChannel.EventSink s = sink;
        if (s != null) s.success(value);
    }

    private static JSONArray media(Intent intent) {
        String mime = intent.getType();
        List<Uri> uris = new ArrayList<>();
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        }
        if (uris.isEmpty()) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) uris.addAll(streams);
            else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri) uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        JSONArray list = new JSONArray();
        try {
            for (Uri uri : uris) {
                list.put(new JSONObject().put("path", uri.toString()).put("type", type(mime)).put("mimeType", mime));
            }
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (uris.isEmpty() && text != null) {
                list.put(new JSONObject().put("path", text).put("type", text.startsWith("http") ? "url" : "text").put("mimeType", mime));
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    private static String type(String mime) {
        if (mime == null) return "file";
        if (mime.startsWith("image")) return "image";
        if (mime.startsWith("video")) return "video";
        return "file";
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        new MethodChannel(binding.getBinaryMessenger(), "receive_sharing_intent/messages").setMethodCallHandler(this);
        new EventChannel(binding.getBinaryMessenger(), "receive_sharing_intent/events-media").setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        sink = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getInitialMedia")) {
            result.success(initialMedia);
        } else if (call.method.equals("reset")) {
            initialMedia = null;
            latestMedia = null;
            result.success(null);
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
