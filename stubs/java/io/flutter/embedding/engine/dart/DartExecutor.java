/*
 * Stand-in for Flutter's DartExecutor. There is no Dart VM: this is the in-process messenger of
 * one engine. Native channels register handlers here by channel name, and the test-facing methods
 * below play the Dart side: invokeFromDart calls a channel's method and returns the Reply,
 * listenEvents/cancelEvents start and stop an EventChannel's stream, sentToDart lists what native
 * sent to Dart, and setDartHandler lets the Dart side answer native invokeMethod calls.
 */
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.EventSink> activeSinks = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final List<String> sent = new CopyOnWriteArrayList<>();

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        logSentToDart("dart entrypoint " + entrypoint.dartEntrypointFunctionName);
    }

    // ---- BinaryMessenger (native side) ----

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
            activeSinks.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeOnDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        logSentToDart(channel + " " + method + " " + arguments);
        if (callback == null) return;
        MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
        if (dart == null) callback.notImplemented();
        else dart.onMethodCall(new MethodCall(method, arguments), callback);
    }

    /** Adds a line to the sent-to-Dart log (events, lifecycle messages and so on). */
    public void logSentToDart(String line) {
        sent.add(line);
    }

    // ---- test-facing: the Dart side ----

    /**
     * Calls a native channel method as Dart would. Runs on the main thread: directly when called
     * there, otherwise posted (use Reply.await). A missing handler gives notImplemented.
     */
    public Reply invokeFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        Runnable call = () -> {
            MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                if (!reply.replied) reply.error("error", e.getMessage(), android.util.Log.getStackTraceString(e));
                else android.util.Log.e("DartExecutor", "handler threw after replying", e);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) call.run();
        else new Handler(Looper.getMainLooper()).post(call);
        return reply;
    }

    /** Starts the channel's StreamHandler with a sink that logs events; false if none is set. */
    public boolean listenEvents(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        if (activeSinks.remove(channel) != null) handler.onCancel(null);
        EventChannel.EventSink sink = new EventChannel.EventSink() {
            private boolean ended;

            private boolean live() {
                return !ended && activeSinks.get(channel) == this;
            }

            @Override
            public void success(Object event) {
                if (live()) logSentToDart(channel + " event " + event);
            }

            @Override
            public void error(String code, String message, Object details) {
                if (live()) logSentToDart(channel + " error " + code + " " + message);
            }

            @Override
            public void endOfStream() {
                if (live()) logSentToDart(channel + " endOfStream");
                ended = true;
            }
        };
        activeSinks.put(channel, sink);
        handler.onListen(null, sink);
        return true;
    }

    /** Stops listening: later events on the old sink are dropped. */
    public void cancelEvents(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (activeSinks.remove(channel) != null && handler != null) handler.onCancel(null);
    }

    /** Lets the Dart side answer native invokeMethod calls with a Result on this channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }

    public boolean hasHandler(String channel) {
        return methodHandlers.containsKey(channel) || streamHandlers.containsKey(channel);
    }

    /** What native sent to Dart, one line each: "channel method args", "channel event value", ... */
    public List<String> sentToDart() {
        return new ArrayList<>(sent);
    }

    public void clearSentToDart() {
        sent.clear();
    }

    /** The answer a native handler gave to invokeFromDart. May arrive later: see await. */
    public static final class Reply implements MethodChannel.Result {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile boolean replied;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        private synchronized void finish() {
            if (replied) throw new IllegalStateException("Reply already submitted");
            replied = true;
        }

        @Override
        public void success(Object result) {
            finish();
            value = result;
            done.countDown();
        }

        @Override
        public void error(String code, String message, Object details) {
            finish();
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            done.countDown();
        }

        @Override
        public void notImplemented() {
            finish();
            notImplemented = true;
            done.countDown();
        }

        /** Waits up to timeoutMs for the reply; true if it came. */
        public boolean await(long timeoutMs) throws InterruptedException {
            return done.await(timeoutMs, TimeUnit.MILLISECONDS);
        }

        public boolean isSuccess() {
            return replied && !notImplemented && errorCode == null;
        }

        @Override
        public String toString() {
            if (!replied) return "no reply";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error(" + errorCode + ", " + errorMessage + ")";
            return "success(" + value + ")";
        }
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
