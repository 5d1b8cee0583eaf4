/*
 * Hosts one remote streaming session, either a cloud desktop or a cloud app, in a StreamView and
 * reacts to everything the ASP engine reports back. onCreate reads the launch extras, sizes and
 * configures the StreamView, registers this activity as the engine's listener for connection,
 * statistics, permissions, devices, windows and resolution, and then starts the stream. Engine
 * callbacks come in on arbitrary threads and are moved to the UI thread before they touch views,
 * the reconnect dialog or the control overlay. Shared state ties the flow together:
 * reconnectFragment marks a reconnect in progress, disconnectReason makes only the first
 * disconnect finish the activity, and a handler cycles periodic memory-dump traces. External mice
 * and keyboards are tracked in application-wide id collections that steer the virtual mouse and
 * keyboard controls.
 */
package com.aliyun.wuying.enterprise.stream;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import client.common.base.app.common.BaseActivity;
import client.common.base.app.common.Constants;
import client.common.base.app.common.EglCore;
import client.common.base.app.common.FeedbackUtils;
import client.common.base.app.common.SpUtils;
import client.common.base.app.common.StreamConfig;
import client.common.base.app.flutter.FlutterChannelPlugin;
import client.common.base.app.flutter.ReconnectDialogFragment;
import client.common.base.app.flutter.ResultCallback;
import client.common.base.app.media.CustomMediaStreamPlayer;
import client.common.base.app.widget.DragViewClickListener;
import client.common.base.app.widget.control.ControlsManager;
import client.common.base.engine.device.ExtDevice;
import client.common.base.engine.device.ExtDeviceListener;
import client.common.base.engine.device.UDisk;
import client.common.base.engine.logging.LoggerHolder;
import client.common.base.plugin.AppFlutterPlugin;

import com.aliyun.wuying.aspsdk.aspengine.AspShellSurfaceState;
import com.aliyun.wuying.aspsdk.aspengine.IASPEngineListener;
import com.aliyun.wuying.aspsdk.aspengine.IRequestSystemPermissionListener;
import com.aliyun.wuying.aspsdk.aspengine.IResolutionUpdateListener;
import com.aliyun.wuying.aspsdk.aspengine.IStatisticsListener;
import com.aliyun.wuying.aspsdk.aspengine.IWindowViewListener;
import com.aliyun.wuying.aspsdk.aspengine.LogLevel;
import com.aliyun.wuying.aspsdk.aspengine.LoggerAdapter;
import com.aliyun.wuying.aspsdk.aspengine.SystemPermission;
import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.enterprise.R;
import com.aliyun.wuying.enterprise.common.MyApplication;
import com.aliyun.wuying.enterprise.common.xlogger.Log;
import com.aliyun.wuying.enterprise.view.DragView;
import com.aliyun.wuying.enterprise.view.GifView;
import com.aliyun.wuying.tracer.Tracer;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamViewActivity extends BaseActivity
    implements IASPEngineListener, IStatisticsListener, IWindowViewListener, IRequestSystemPermissionListener, ExtDeviceListener,
               LoggerAdapter, InputManager.InputDeviceListener,  IResolutionUpdateListener {
    /**
     * Log tag shared by every log line in this activity.
     */
    private static final String TAG = "StreamViewActivity";

    /**
     * Non-null only while a reconnect dialog exists; connection callbacks use it to tell a first
     * connect from a reconnect.
     */
    public ReconnectDialogFragment reconnectFragment = null;
    /**
     * Latest filtered disk list from the engine; read by the synchronized disk helpers, and null
     * until the first non-empty update.
     */
    public List<UDisk> udisks = null;
    /**
     * Set in onPause and cleared in onResume; while true, statistics updates are dropped entirely.
     */
    public boolean inBackground = false;
    public Bundle intentExtras = null;
    /**
     * Id of the remote desktop or app from the launch extras; it keys the per-remote scale
     * preferences and the connect trace.
     */
    public String remoteId = null;
    public final int CLIENT_TYPE_DESKTOP = 0;
    public final int CLIENT_TYPE_APP = 1;
    /**
     * Compared with CLIENT_TYPE_DESKTOP and CLIENT_TYPE_APP; stays 0 (desktop) when the extras
     * cannot be read.
     */
    public int clientType = 0;
    public boolean isDesktopGroup;
    public String guestOsType = null;
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper.
     */
    public PerformanceHandler performanceHandler;
    public final int MSG_RESERVE_TRACE = 1000;
    public final int MSG_UPLOAD_TRACE = 1001;
    public String gpuInfo;
    /**
     * Set by MSG_RESERVE_TRACE and cleared after an upload attempt, so at most one memory dump is
     * sent per reservation.
     */
    public boolean memoryDumpPending = false;
    /**
     * Delay in milliseconds before the next reservation; schedulePerformanceTrace overwrites it
     * according to the API level.
     */
    public int performanceTraceInterval = 300002;
    public View loadingLayout;
    public GifView loadingGif;
    public TextView loadingText;
    public InputManager inputManager;
    public IStatisticsListener.StatisticsInfo statisticsInfo;
    public StreamView streamView = null;
    public FlutterChannelPlugin flutterChannel = null;
    public FrameLayout flutterContainer = null;
    public FlutterView flutterView = null;
    public FlutterSurfaceView flutterRenderer = null;
    public DragView dragView = null;
    public FrameLayout rootLayout = null;
    /**
     * Whether the Flutter control overlay is showing; toggled from the drag view click.
     */
    public boolean controlVisible = false;
    /**
     * Empty until the first disconnect; once set, later disconnect requests no longer call finish,
     * and finish puts it into the result intent.
     */
    public String disconnectReason = "";
    /**
     * Chooses between the Flutter overlay and the native ControlsManager UI in every branch that
     * shows controls or forwards data.
     */
    public boolean useFlutter = false;
    /**
     * When true, restoreInputMode re-registers input devices after a short delay.
     */
    public boolean mouseRestorePending = false;
    public FlutterEngine flutterEngine = null;
    /**
     * Fallback scale values in percent: max scale when nothing is stored, and the selected scale
     * for large and normal screens.
     */
    public int defaultMaxScale = 200;
    public int defaultScale = 150;
    public int defaultDesktopScale = 125;
    /**
     * In-memory copy of the max supported scale; Constants.INVALID_VALUE means it has not been
     * loaded or reported yet.
     */
    public int cachedMaxScale = Constants.INVALID_VALUE;

    /**
     * Registers for input device hot-plug events and then replays every device already present, so
     * a mouse or keyboard plugged in before the activity started is counted too.
     */
    public final void registerInputDevices() {
        inputManager = (InputManager)getSystemService(Context.INPUT_SERVICE);
        inputManager.registerInputDeviceListener(this, null);
        {
            // Handle input devices that are already connected
            int[] deviceIds = InputDevice.getDeviceIds();
            Log.i(TAG, "default deviceIds size = " + deviceIds.length);
            for (int i = 0; i < deviceIds.length; i++) {
                // Each id goes through the same attach path as a live add, including the virtual
                // and external filters.
                handleInputDeviceChange(deviceIds[i], true);
            }
        }
    }

    /**
     * Fully unexpands the drag view, but only if it is currently visible.
     */
    public final void hideDragView() {
        if (dragView != null && dragView.getVisibility() == View.VISIBLE) {
            dragView.setExpanded(false);
        }
    }

    /**
     * Collapses the drag view when an external device attaches; invisible drag views are left
     * alone.
     */
    public final void collapseDragView() {
        if (dragView != null && dragView.getVisibility() == View.VISIBLE) {
            dragView.collapse();
        }
    }

    /**
     * Removes a departing device from whichever external id collection holds it, using the same
     * "external_mouse_"/"external_keyboard_" prefixes that the attach paths add. The UI changes
     * only when the last mouse or the last keyboard leaves.
     */
    public final void onInputDeviceDetached(int deviceId) {
        if (MyApplication.externalMouseIds.contains("external_mouse_" + deviceId)) {
            MyApplication.externalMouseIds.remove("external_mouse_" + deviceId);

            // True when the stored input mode is "touch"; the virtual mouse is switched back on
            // only when this is false.
            boolean hasVirtualMouse = TextUtils.equals(SpUtils.getString(MyApplication.getAppContext(), "select_mode"), "touch");
            if (MyApplication.externalMouseIds.isEmpty()) {
                hideDragView();
                if (!hasVirtualMouse && ControlsManager.getInstance().getMouseFragment() != null
                        && ControlsManager.getInstance().getMouseFragment().isVisible()) {
                    ControlsManager.getInstance().getMouseFragment().setVirtualMouseEnabled(true);
                }
            }
        } else if (MyApplication.externalKeyboardIds.contains("external_keyboard_" + deviceId)) {
            MyApplication.externalKeyboardIds.remove("external_keyboard_" + deviceId);
            if (MyApplication.externalKeyboardIds.isEmpty()) {
                hideDragView();
            }
        }
    }

    /**
     * Converts pixels to dp and rounds to the nearest integer by adding 0.5 before the int cast
     * truncates, e.g. 300 px at density 2.75 gives 109.09 + 0.5 = 109.59, so 109.
     */
    public final int pxToDp(final Context context, final float px) {
        return (int)(px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // Arms a memory dump after a delay; the next statistics update then uploads it and re-arms it.
    public class PerformanceHandler extends Handler {
        /**
         * MSG_RESERVE_TRACE only arms the dump. MSG_UPLOAD_TRACE, sent from statistics updates
         * with the stream type as obj, does the actual work. Uploads that arrive while nothing is
         * armed are logged and ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage: " + msg);
            switch (msg.what) {
                case MSG_RESERVE_TRACE:
                    memoryDumpPending = true;
                    break;
                case MSG_UPLOAD_TRACE:
                    if (!memoryDumpPending) {
                        Log.e(TAG, "ignore message: " + msg.what);
                        break;
                    }
                    // The dump relies on MemoryInfo.getMemoryStats, which needs API 23; on older
                    // devices the message is consumed without re-arming.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            ActivityManager activityManager =
                                (ActivityManager)MyApplication.getAppContext().getSystemService(
                                    Context.ACTIVITY_SERVICE);
                            // Querying with a single pid yields exactly one MemoryInfo, which is
                            // why index 0 is used.
                            android.os.Debug.MemoryInfo[] memInfos =
                                activityManager.getProcessMemoryInfo(new int[] {android.os.Process.myPid()});
                            Map<String, String> memStats = memInfos[0].getMemoryStats();
                            Log.i(TAG, "MemoryDump: " + memStats);
                            if (memStats == null || memStats.isEmpty()) {
                                // Returning from inside try still runs the finally block, so an
                                // empty dump still clears the flag and posts the next reservation.
                                return;
                            }
                            JSONObject json = new JSONObject();
                            json.put("event", "MemoryDump");
                            json.put("status", "success");
                            // The stream type passed in by uploadPerformanceTrace ends up in the
                            // "details" field.
                            json.put("details", msg.obj);
                            if (!gpuInfo.isEmpty()) {
                                json.put("context", gpuInfo);
                            }
                            // Every memory stat becomes its own top-level JSON field next to
                            // event, status, details and context.
                            for (String key : memStats.keySet()) {
                                json.put(key, memStats.get(key));
                            }

                            Tracer.add(json.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "handle MSG_ID_PERFORMANCE_TRACE_UPLOAD err: " + e.toString());
                        } finally {
                            // Runs on success and on failure alike, so the cycle continues every
                            // performanceTraceInterval ms until cancelPerformanceTrace removes the
                            // pending messages.
                            memoryDumpPending = false;
                            if (performanceHandler != null) {
                                performanceHandler.sendMessageDelayed(
                                    Message.obtain(performanceHandler, MSG_RESERVE_TRACE), performanceTraceInterval);
                            }
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "unknown message: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Drops any queued reservation or upload so that no trace runs after a disconnect; a message
     * already being handled is unaffected.
     */
    public final void cancelPerformanceTrace() {
        if (performanceHandler != null) {
            try {
                if (performanceHandler.hasMessages(MSG_RESERVE_TRACE)) {
                    performanceHandler.removeMessages(MSG_RESERVE_TRACE);
                }
                if (performanceHandler.hasMessages(MSG_UPLOAD_TRACE)) {
                    performanceHandler.removeMessages(MSG_UPLOAD_TRACE);
                }
            } catch (Exception e) {
                Log.e(TAG, "removePendingPerfmTrace failed: " + e.toString());
            }
        }
    }

    /**
     * Called on every foreground statistics update; the handler throws the message away unless a
     * reservation has armed it, so most calls have no effect.
     */
    public final void uploadPerformanceTrace(String streamType) {
        if (streamType == null || performanceHandler == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            performanceHandler.sendMessage(
                Message.obtain(performanceHandler, MSG_UPLOAD_TRACE, streamType));
        } catch (Exception e) {
            Log.e(TAG, "uploadPerformanceTrace failed: " + e.toString());
        }
    }

    /**
     * Starts the trace cycle: captures the GPU string once, chooses the repeat interval and arms
     * the first dump 10000 ms from now. Below API 23 nothing is scheduled.
     */
    public final void schedulePerformanceTrace() {
        if (performanceHandler == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // API do not support
            return;
        }
        try {
            gpuInfo = gatherGpuInfo();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 180000 ms is three minutes; from API 29 the repeat interval is 300001 ms, a
                // little over five minutes.
                performanceTraceInterval = 180000;
            } else {
                performanceTraceInterval = 300001;
            }
            performanceHandler.sendMessageDelayed(Message.obtain(performanceHandler, MSG_RESERVE_TRACE), 10000);
        } catch (Exception e) {
            Log.e(TAG, "reservePerformanceTrace failed: " + e.toString());
        }
    }

    /**
     * Records one connect outcome for the current remote id. The event name depends on the client
     * type, and failures carry the engine error code as the reason. Returns false when remoteId is
     * empty or JSON building fails, otherwise whatever Tracer.addWithTiming returns.
     */
    public final boolean addConnectTrace(boolean isSuccess, int errorCode) {
        if (remoteId == null || remoteId.isEmpty()) {
            Log.e(TAG, "add trace failed: " + (isCloudDesktop() ? "desktop" : "app") + "Id is invalid!!");
            return false;
        }
        try {
            JSONObject connectTrace = new JSONObject();
            if (isCloudDesktop()) {
                connectTrace.put("event", "DesktopConnect");
            } else {
                connectTrace.put("event", "AppConnect");
            }
            connectTrace.put("subs", "ClientStarted");
            if (isSuccess) {
                connectTrace.put("status", "success");
            } else {
                connectTrace.put("status", "error");
                connectTrace.put("reason", Integer.toString(errorCode));
            }
            connectTrace.put("details", "ASP");
            connectTrace.put("context", remoteId);
            return Tracer.addWithTiming(connectTrace.toString(), remoteId, 3);
        } catch (JSONException e) {
            Log.e(TAG, "add trace failed: " + e);
            return false;
        }
    }

    /**
     * GL strings can only be read with a current context, so a 1x1 offscreen EGL surface is
     * created and made current just for the query. The result is "vendor renderer"; "unknown" is
     * appended if any step throws.
     */
    public final String gatherGpuInfo() {
        StringBuilder info = new StringBuilder();
        try {
            EglCore eglHelper = new EglCore(null, 2);
            EGLSurface eglSurface = eglHelper.createOffscreenSurface(1, 1);
            eglHelper.makeCurrent(eglSurface);
            info.append(GLES20.glGetString(GLES20.GL_VENDOR));
            info.append(" ");
            info.append(GLES20.glGetString(GLES20.GL_RENDERER));
            eglHelper.releaseSurface(eglSurface);
            eglHelper.release();
        } catch (Exception e) {
            Log.e(TAG, "gatherGpuInfo err: " + e.toString());
            info.append("unknown");
        }
        return info.toString();
    }

    /**
     * Classifies a device only by a case-sensitive name match; a name containing both words counts
     * as a mouse because "Mouse" is tested first, and a device matching neither is ignored.
     */
    public final void handleInputDeviceByName(int deviceId, String inputDeviceName) {
        if (TextUtils.isEmpty(inputDeviceName)) {
            return;
        }

        if (inputDeviceName.contains("Mouse")) {
            onMouseAttached(deviceId);
        } else if (inputDeviceName.contains("Keyboard")) {
            onKeyboardAttached(deviceId);
        }
    }

    /**
     * Engine callback for USB disk changes. Null or empty lists are ignored, so the last known
     * list stays in place. The list is filtered in place, stored, and then sent to the UI thread.
     */
    @Override
    public void onUDisksUpdate(List<UDisk> udisks) {
        Log.i(TAG, "onUDisksUpdate udisks = " + udisks);
        if (udisks == null || udisks.isEmpty()) {
            return;
        }
        filterUdisks(udisks);
        this.udisks = udisks;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (useFlutter) {
                    Map<String, Object> body = new HashMap();
                    // Flutter gets the disks as a JSON array string built from the stored list.
                    body.put("udisks", udisksToJson());
                    if (flutterChannel != null) {
                        flutterChannel.invokeMethod("onUdiskChanged", body);
                    }
                } else {
                    ControlsManager.getInstance().updateUDisks(udisks);
                }
            }
        });
    }

    /**
     * Removes null entries and disks without a name or path in place. The connect and disconnect
     * helpers call getName().equals and getPath().equals on every entry, so only named disks with
     * a path reach them.
     */
    public final void filterUdisks(List<UDisk> udisks) {
        Iterator<UDisk> it = udisks.iterator();
        UDisk temp;
        while (it.hasNext()) {
            temp = it.next();
            if (temp == null) {
                Log.i(TAG, "filterUDisks removed disk is null");
                it.remove();
            } else if (TextUtils.isEmpty(temp.getName()) || TextUtils.isEmpty(temp.getPath())) {
                Log.i(TAG, "filterUDisks removed disk name = " + temp.getName() + " , path = " + temp.getPath());
                it.remove();
            }
        }
    }

    @Override
    public void onPeripheralsUpdate(List<ExtDevice> displays) {
    }

    /**
     * Only logs; no memory is released here.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(TAG, "#onTrimMemory: level = " + level);
        Log.i(TAG, "#onTrimMemory: " + this);
    }

    /**
     * Cloud screen scaling is offered only for a Windows guest and only when ControlsManager has
     * it enabled; a null guest type returns false.
     */
    public boolean isSupportCloudScreenScale() {
        Log.i(TAG, "isSupportCloudScreenScale mGuestOsType = " + guestOsType);
        return guestOsType != null && (guestOsType.equals("Windows") && ControlsManager.getInstance().isCloudScreenScaleEnabled());
    }

    public boolean isDesktopGroup() {
        return isDesktopGroup;
    }

    /**
     * Returns true whether or not a stream view exists.
     */
    public boolean simulateMouseClick(boolean isVirtualMouseClick) {
        if (streamView != null) {
            streamView.simulateMouseClick(isVirtualMouseClick);
        } else {
            Log.e(TAG, "simulateMouseClick invalid mStreamView:");
        }
        return true;
    }

    /**
     * Switches off the on-screen virtual mouse while a physical one is connected and records the
     * device id so its removal can be matched later.
     */
    public final void onMouseAttached(int deviceId) {
        collapseDragView();
        if (ControlsManager.getInstance().getMouseFragment() != null
                && ControlsManager.getInstance().getMouseFragment().isVisible()) {
            ControlsManager.getInstance().getMouseFragment().setVirtualMouseEnabled(false);
        }
        MyApplication.externalMouseIds.add("external_mouse_" + deviceId);
    }

    /**
     * Tells the visible keyboard and shortcut panels that a physical keyboard is present, then
     * records the id for removal handling.
     */
    public final void onKeyboardAttached(int deviceId) {
        if (ControlsManager.getInstance().getKeyboardFragment() != null
                && ControlsManager.getInstance().getKeyboardFragment().isVisible()) {
            ControlsManager.getInstance().getKeyboardFragment().setExternalKeyboardConnected(true);
        }
        if (ControlsManager.getInstance().getShortcutFragment() != null
                && ControlsManager.getInstance().getShortcutFragment().isVisible()) {
            ControlsManager.getInstance().getShortcutFragment().setExternalKeyboardConnected(true);
        }
        collapseDragView();
        MyApplication.externalKeyboardIds.add("external_keyboard_" + deviceId);
    }

    /**
     * Asks the engine for a new video resolution. The callback always gets an empty string, even
     * when no engine delegate exists.
     */
    public void setPixelResolution(final ResultCallback callback, int width, int height) {
        if (streamView != null && streamView.getASPEngineDelegate() != null) {
            streamView.getASPEngineDelegate().setVideoProfile(width, height, 0, null);
        } else {
            Log.e(TAG, "setPixelResolution invalid context, mStreamView:" + streamView);
        }
        if (callback != null) {
            callback.onResult("");
        }
    }

    /**
     * Registers this activity for every engine callback it handles; destroyStreamContext undoes
     * the same six registrations. It must run before streamView.start so early events are not
     * lost. It also routes engine logging to onLogMessage.
     */
    public void setUpStreamContext() {
        Log.e(TAG, "setUpStreamContext");
        if (streamView != null && streamView.getASPEngineDelegate() != null) {
            StreamView.ASPEngineDelegate streamContext = streamView.getASPEngineDelegate();
            streamContext.registerASPEngineListener(this);

            // A custom media player is installed only when the stream config enables it.
            if (StreamConfig.getInstance().isCustomPlayerEnabled()) {
                streamContext.setMediaStreamPlayer(new CustomMediaStreamPlayer());
            }

            streamContext.registerStatisticsListener(this);
            streamContext.registerSystemPermissionListener(this);
            streamContext.registerExtDeviceListener(this);
            streamContext.registerWindowViewListener(this);
            streamContext.registerResolutionUpdateListener(this);
        }

        LoggerHolder.setLogger(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "#onConfigurationChanged: " + this + " config = " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        Log.i(TAG, "#onPostResume: " + this);
    }

    @Override
    public void onUserLeaveHint() {
        Log.i(TAG, "#onUserLeaveHint: " + this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "#onRestoreInstanceState: " + this);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "#onSaveInstanceState: " + this);
        super.onSaveInstanceState(outState);
    }

    /**
     * Does not call super, so the back key never closes the session; leaving goes through
     * disconnectAsp.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "#onBackPressed: " + this);
    }

    /**
     * Restores the native control setup: mouse or touch mode from preferences, the ControlsManager
     * overlay and touch feedback. It dereferences streamView and dragView, so it must run after
     * onCreate has assigned both.
     */
    public final void restoreInputMode() {
        String mode = SpUtils.getString(this, "select_mode");
        if (streamView.getASPEngineDelegate() != null) {
            streamView.getASPEngineDelegate().enableMouseMode(TextUtils.equals(mode, "mouse"));
        }
        ControlsManager.getInstance().attach(this);

        if (mouseRestorePending) {
            // Uses the drag view's message queue to delay device registration by 500 ms.
            dragView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerInputDevices();
                }
            }, 500);
        }

        if (FeedbackUtils.isFeedbackSupported()) {
            boolean showFeedback = SpUtils.getBoolean(this, "feedback_key", true);
            enableTouchFeedback(showFeedback);
        }

        // mode1 is read before the empty default is written, so on a first run enableMouseMode2
        // gets false and touch mode applies.
        String mode1 = SpUtils.getString(MyApplication.getAppContext(), "select_mode");
        if (TextUtils.isEmpty(mode1)) {
            SpUtils.putString(MyApplication.getAppContext(), "select_mode", "touch");
        }
        enableMouseMode2((TextUtils.equals(mode1, "mouse")));
    }

    /**
     * Returns the engine's result, or false when there is no engine delegate.
     */
    public boolean enableMouseMode2(boolean enabled) {
        boolean ret = false;
        if (streamView != null && streamView.getASPEngineDelegate() != null) {
            ret = streamView.getASPEngineDelegate().enableMouseMode(enabled);
        } else {
            Log.e(TAG, "enableMouseMode invalid context, mStreamView:" + streamView);
        }
        return ret;
    }

    public void enableTouchFeedback(boolean enable) {
        if (streamView != null) {
            streamView.enableTouchFeedback(enable);
        }
    }

    /**
     * Forwards permission results to the engine, which may have asked for them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (streamView != null && streamView.getASPEngineDelegate() != null) {
            streamView.getASPEngineDelegate().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    /**
     * Marks the activity as backgrounded, pausing statistics handling, and tells Flutter and the
     * stream view that the host paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        inBackground = true;
        if (useFlutter) {
            flutterEngine.getLifecycleChannel().appIsInactive();
        }
        streamView.onHostPause();
        Log.i(TAG, "#onPause: " + this);
    }

    @Override
    public void onPolicyUpdate(String id) {
        Log.i(TAG, "onPolicyUpdate");
    }

    @Override
    public void onShellSurfaceActivate(int id) {
        Log.e(TAG, "onShellSurfaceActivate " + id);
    }

    /**
     * A minimized remote window ends the session with the reason "minimized".
     */
    @Override
    public void onShellSurfaceStateChange(int id, AspShellSurfaceState shellSurfaceState) {
        Log.e(TAG, "onShellSurfaceStateChange " + id + ", aspShellSurfaceState " + shellSurfaceState);

        if (AspShellSurfaceState.ASP_SHELL_SURFACE_STATE_MINIMIZED == shellSurfaceState) {
            disconnectAsp("minimized");
        }
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        handleInputDeviceChange(deviceId, true);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        handleInputDeviceChange(deviceId, false);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        // not handled
    }

    /**
     * Attach path: unknown ids and virtual devices are skipped. From API 29 only external devices
     * count; on older APIs every non-virtual device is checked by name. Detach needs no device
     * lookup because removal works on the stored ids.
     */
    public final void handleInputDeviceChange(int deviceId, boolean add) {
        Log.i(TAG, "inputDeviceAddOrRemove : deviceId = " + deviceId + ", add = " + add);
        if (add) {
            InputDevice inputDevice = InputDevice.getDevice(deviceId);
            if (inputDevice == null || inputDevice.isVirtual()) {
                return;
            }
            String inputDeviceName = inputDevice.getName();
            Log.i(TAG, "inputDeviceAddOrRemove : name = " + inputDeviceName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean isExternal = inputDevice.isExternal();
                if (isExternal) {
                    handleInputDeviceByName(deviceId, inputDeviceName);
                }
            } else {
                handleInputDeviceByName(deviceId, inputDeviceName);
            }
        } else {
            onInputDeviceDetached(deviceId);
        }
    }

    /**
     * Always grants the engine's system permission request.
     */
    @Override
    public boolean onRequestSystemPermission(SystemPermission systemPermission) {
        Log.i(TAG, "onRequestSystemPermission");
        return true;
    }

    @Override
    public void onSessionSuccess() {
        Log.i(TAG, "onSessionSuccess");
    }

    /**
     * Only the first connection, when no reconnect dialog exists, is traced and starts the
     * performance cycle; a successful reconnect only dismisses the dialog.
     */
    @Override
    public void onConnectionSuccess() {
        Log.i(TAG, "onConnectionSuccess");
        if (reconnectFragment == null) {
            addConnectTrace(true, 0);
            schedulePerformanceTrace();
        }
        stopReconnect(false);
    }

    @Override
    public void onDisconnected(int reason) {
        Log.i(TAG, "onDisconnected reason: " + reason);
        handleDisconnect(reason);
    }

    /**
     * Failures during a reconnect are not traced, and both cases end through handleDisconnect.
     */
    @Override
    public void onConnectionFailure(int reason, String errorMsg) {
        Log.i(TAG, "onConnectionFailure errorCode:" + reason + " errorMsg:" + errorMsg);
        if (reconnectFragment == null) {
            addConnectTrace(false, reason);
        }
        handleDisconnect(reason);
    }

    @Override
    public void onReconnect() {
        Log.i(TAG, "onReconnect");
        startReconnect();
    }

    /**
     * Copies the engine stats into a map on the calling thread, then updates the latency badge and
     * forwards the stats on the UI thread. Each foreground update also offers the stream type to
     * the memory-dump cycle. Updates that arrive in the background are dropped completely.
     */
    @Override
    public void onStatisticsInfoUpdate(final IStatisticsListener.StatisticsInfo info) {
        if (!inBackground) {
            final Map<String, Object> stats = new HashMap<>();
            stats.put("mReceiveFps", info.mReceiveFps);
            stats.put("mRenderFps", info.mRenderFps);
            stats.put("mDownstreamBandwithMBPerSecond", info.mDownstreamBandwithMBPerSecond);
            stats.put("mUpstreamBandwithMBPerSecond", info.mUpstreamBandwithMBPerSecond);
            stats.put("mP2pFullLinkageLatencyMS", info.mP2pFullLinkageLatencyMS);
            stats.put("mNetworkLatencyMS", info.mNetworkLatencyMS);
            stats.put("mLostRate", info.mLostRate);
            stats.put("mServerRenderLatencyMS", info.mServerRenderLatencyMS);
            stats.put("mPingGatewayRttMs", info.mPingGatewayRttMS);
            stats.put("mServerEncoderLatencyMS", info.mServerEncoderLatencyMS);
            stats.put("mServerTotalLatencyMS", info.mServerTotalLatencyMS);
            stats.put("mTotalDownstreamBandwidth", info.mTotalDownstreamBandwidth);
            stats.put("mStreamType", info.mStreamType);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Network latency is truncated to whole milliseconds for the badge.
                    dragView.updateLatency((int) (info.mNetworkLatencyMS));
                    if (useFlutter) {
                        if (flutterChannel != null) {
                            flutterChannel.invokeMethod("onStatisticsInfoUpdate", stats);
                        }
                    } else {
                        updateStatisticsInfo(info);
                    }
                }
            });

            uploadPerformanceTrace(info.mStreamType);
        }
    }

    public IStatisticsListener.StatisticsInfo getStatisticsInfo() {
        return this.statisticsInfo;
    }

    /**
     * Caches the latest stats for getStatisticsInfo even while the panel is hidden, and pushes
     * them only when the statistics panel is showing.
     */
    public void updateStatisticsInfo(IStatisticsListener.StatisticsInfo info) {
        if (info == null) {
            return;
        }
        statisticsInfo = info;
        if (ControlsManager.getInstance().isStatisticsShowing()) {
            ControlsManager.getInstance().updateStatisticsInfo(info);
        }
    }

    @Override
    public void onEngineError(int errorCode, String errorMsg) {
        Log.i(TAG, "onEngineError errorCode:" + errorCode + " errorMsg:" + errorMsg);
    }

    @Override
    public void onFirstFrameRendered(long firstFrameTime) {
        Log.i(TAG, "onFirstFrameRendered");
        hideLoading();
    }

    /**
     * When a stream view exists, keys go to the remote session and the stream view's result is
     * returned without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown => " + event);
        if (streamView != null) {
            return streamView.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown => " + event);
        if (streamView != null) {
            return streamView.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Maps engine log levels onto the app logger, or onto android.util.Log in debug mode. FATAL is
     * logged as an error, and any other level is dropped.
     */
    @Override
    public void onLogMessage(String tag, String msg, LogLevel level) {
        switch (level) {
        case LOG_LEVEL_INFO:
            if (StreamConfig.getInstance().isDebugMode()) {
                android.util.Log.i(tag, msg);
            } else {
                Log.i(tag, msg);
            }
            break;
        case LOG_LEVEL_WARNING:
            if (StreamConfig.getInstance().isDebugMode()) {
                android.util.Log.w(tag, msg);
            } else {
                Log.w(tag, msg);
            }
            break;
        case LOG_LEVEL_ERROR:
        case LOG_LEVEL_FATAL:
            if (StreamConfig.getInstance().isDebugMode()) {
                android.util.Log.e(tag, msg);
            } else {
                Log.e(tag, msg);
            }
            break;
        default:
            break;
        }
    }

    /**
     * The engine reports the current and maximum DPI scale. Both are persisted per remote id (the
     * maximum only once per cache lifetime), and the control UI is updated on the UI thread.
     */
    @Override
    public void onMonitorsDpiConfig(final int dpi, int maxSupportDpi) {
        Log.i(TAG, "onMonitorsDpiConfig-dpi = " + dpi + " , maxSupportDpi = " + maxSupportDpi);
        saveCloudScreenSelectedScale(dpi);
        saveCloudScreenMaxSupportScale(maxSupportDpi);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ControlsManager.getInstance().updateCloudScreenScale(dpi);
            }
        });
    }

    /**
     * A resolution change can change the supported maximum, so the cached and stored maximum are
     * cleared and the next DPI report stores a fresh one.
     */
    @Override
    public void onResolutionUpdate(int oldWidth, int oldHeight, int width, int height) {
        Log.i(TAG, "onResolutionUpdate-oldWidth = " + oldWidth + " , oldHeight = " + oldHeight + " , width = " + width
                + " , height = " + height);
        resetCloudScreenMaxScale();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "#onStop: " + this);
        streamView.onHostStop();
        // Engine logs stop reaching this activity once it is stopped.
        LoggerHolder.setLogger(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
        if (useFlutter) {
            flutterEngine.getLifecycleChannel().appIsResumed();
        }
        Log.i(TAG, "#onResume: " + this);
        // A reconnect dialog created while the activity could not show it is shown now;
        // IllegalStateException from the fragment manager is logged and ignored.
        if (reconnectFragment != null) {
            try {
                if (!reconnectFragment.isAdded()) {
                    reconnectFragment.showDialog(obtainFragmentManager(), null);
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "onResume, handle exception " + e);
            }
        }
        streamView.onHostResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (streamView != null && streamView.getASPEngineDelegate() != null) {
            streamView.getASPEngineDelegate().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tears down in dependency order: engine listeners are removed while streamView is still set,
     * then the view is destroyed and disposed, then the overlay is released. The external device
     * ids are cleared only on the native path.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "#onDestroy: " + this);
        super.onDestroy();
        destroyStreamContext();
        streamView.onHostDestroy();
        streamView.dispose();
        if (useFlutter) {
            if (flutterView != null) {
                flutterView.detachFromFlutterEngine();
                flutterEngine.destroy();
            }
        } else {
            ControlsManager.getInstance().release();
            if (inputManager != null) {
                inputManager.unregisterInputDeviceListener(this);
            }
            MyApplication.externalMouseIds.clear();
            MyApplication.externalKeyboardIds.clear();
        }
        reconnectFragment = null;
        flutterChannel = null;
        streamView = null;
        LoggerHolder.setLogger(null);
    }

    /**
     * Undoes setUpStreamContext; does nothing if the view or delegate is already gone.
     */
    public void destroyStreamContext() {
        Log.e(TAG, "destroyStreamContext");
        if (streamView == null || streamView.getASPEngineDelegate() == null) {
            return;
        }
        StreamView.ASPEngineDelegate streamContext = streamView.getASPEngineDelegate();
        streamContext.unregisterASPEngineListener(this);
        streamContext.unregisterStatisticsListener(this);
        streamContext.unregisterSystemPermissionListener(this);
        streamContext.unregisterExtDeviceListener(this);
        streamContext.unregisterWindowViewListener(this);
        streamContext.unregisterResolutionUpdateListener(this);
    }

    /**
     * Applies a scale to the engine and stores it as the selected scale for this remote id; it
     * assumes the engine delegate exists.
     */
    public void applyCloudScreenScale(int cloudScreenScale) {
        streamView.getASPEngineDelegate().setCloudScreenScale(cloudScreenScale);
        saveCloudScreenSelectedScale(cloudScreenScale);
    }

    /**
     * Toggles between control mode and the floating drag button: the drag view is always the
     * opposite of the controls. In Flutter mode the current drag position is sent so the overlay
     * can align with it. The native path shows the controls but never hides them here.
     */
    public void setControlMode(boolean control) {
        if (useFlutter) {
            int visibility = control ? View.VISIBLE : View.INVISIBLE;
            flutterRenderer.setVisibility(visibility);
            flutterView.setVisibility(visibility);
            flutterContainer.setVisibility(visibility);
            if (control) {
                sendPosition(dragView.getX(), dragView.getY(), dragView.getViewGravity());
            }
            controlVisible = control;
        } else {
            if (control) {
                ControlsManager.getInstance().show("control");
            }
        }
        dragView.setVisibility(control ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Builds the Flutter overlay: engine, Dart entrypoint, plugins, view and channel, in that
     * order. The channel is attached to this activity before it is added to the engine. Finally
     * the current controlVisible state is applied to the new views.
     */
    public final void initFlutterView(String dartEntrypoint) {
        if (dartEntrypoint.isEmpty()) {
            Log.e(TAG, "dartEntrypoint is null");
            return;
        }
        flutterRenderer = new FlutterSurfaceView(this, true);
        flutterView = new FlutterView(this, flutterRenderer);
        flutterEngine = new FlutterEngine(this, null, false);
        flutterEngine.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint(
                FlutterInjector.instance().flutterLoader().findAppBundlePath(), "bread_crumb"));
        new ShimPluginRegistry(flutterEngine);
        flutterEngine.getPlugins().add(new AppFlutterPlugin());
        flutterEngine.getPlugins().add(new h.a.e.e.b_2());
        flutterEngine.getPlugins().add(new h.a.e.a.a());
        flutterView.attachToFlutterEngine(flutterEngine);
        flutterContainer = (FrameLayout)findViewById(R.id.flutter_container);
        flutterContainer.addView(flutterView);
        flutterChannel = new FlutterChannelPlugin();
        flutterChannel.attachActivity(this);
        flutterEngine.getPlugins().add(flutterChannel);
        setControlMode(controlVisible);
    }

    /**
     * Startup order matters: read extras, size and configure the stream view, register listeners,
     * set the guest OS and scale, and only then start the stream. The drag view is looked up
     * afterwards, before the control UI that depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "#onCreate: " + this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stream_view);
        performanceHandler = new PerformanceHandler();
        intentExtras = getIntent().getExtras();
        // Missing extras make getInt throw; the exception is swallowed and the fields keep their
        // defaults (desktop client, null id).
        try {
            clientType = intentExtras.getInt("clientType");
            remoteId = intentExtras.getString("id", "");
            isDesktopGroup = intentExtras.getBoolean("isDesktopGroup");
            guestOsType = intentExtras.getString("guestOSType");
        } catch (Exception e) {
            Log.e(TAG, "failed to parse isDesktop!");
        }
        loadingLayout = findViewById(R.id.fl_loading_gif);
        loadingGif = (GifView) findViewById(R.id.iv_loading_gif);
        loadingText = (TextView) findViewById(R.id.tv_loading_des);
        if (clientType == CLIENT_TYPE_APP) {
            loadingText.setText(R.string.connect_app_loading_des);
        }

        StreamConfig engineConfig = StreamConfig.getInstance();
        // Marks the stream as not ready before a new session starts.
        engineConfig.setStreamReady(false);
        streamView = (StreamView) findViewById(R.id.stream_view);

        ViewGroup.LayoutParams lp = streamView.getLayoutParams();
        lp.width = engineConfig.getViewWidth();
        lp.height = engineConfig.getViewHeight();
        streamView.setLayoutParams(lp);

        streamView.setVideoProfile(engineConfig.getVideoWidth(), engineConfig.getVideoHeight(), 0, null);
        streamView.scaleStreamVideo(StreamView.ScaleType.FIT_STREAM_CONTENT);
        streamView.enableDesktopMode(false);

        setUpStreamContext();

        if (guestOsType != null && !guestOsType.isEmpty() && streamView.getASPEngineDelegate() != null) {
            streamView.getASPEngineDelegate().setGuestOSType(guestOsType);
        }

        // Falls back to 125 on large screens or 150 otherwise when no scale is stored for this
        // remote id.
        int selectedScale = getCloudScreenSelectedScale();
        Log.i(TAG, "onCreate selectedScale = " + selectedScale);
        applyCloudScreenScale(selectedScale);

        streamView.start(intentExtras);
        dragView = (DragView) findViewById(R.id.drag_view);
        rootLayout = (FrameLayout) findViewById(R.id.root);
        dragView.setClickListener(new DragViewClickListener() {
            @Override
            public void onDragViewListener(String gravity, String drag) {
                FeedbackUtils.performClickFeedback();
                Log.i(TAG, "onDragViewListener");
                setControlMode(!controlVisible);
            }
        });

        if (useFlutter) {
            initFlutterView("bread_crumb");
        } else {
            restoreInputMode();
        }
    }

    /**
     * Called when the first frame renders: hides the loading screen, frees the GIF once and
     * reveals the drag button, all on the UI thread.
     */
    public final void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (loadingGif != null) {
                    loadingGif.release();
                    loadingGif = null;
                }
                if (dragView != null) {
                    dragView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void toggleSoftKeyboard(boolean show) {
        if (show) {
            streamView.showSoftKeyBoard();
        } else {
            streamView.hideSoftKeyBoard();
        }
    }

    /**
     * Returns the stored list itself, or a new empty list when no update has arrived yet.
     */
    public synchronized List<UDisk> getUdisks() {
        if (udisks == null) {
            return new ArrayList<>();
        }
        return udisks;
    }

    /**
     * Joins the disks into a JSON array; the countdown puts a comma after every entry but the
     * last. For two disks count goes 2 to 1 (comma) then 1 to 0 (none), giving "[{...},{...}]". A
     * null or empty list gives "[]".
     */
    public synchronized String udisksToJson() {
        StringBuilder sb = new StringBuilder();
        if (udisks != null) {
            int count = udisks.size();
            if (udisks.size() > 0) {
                sb.append("[");
                for (UDisk temp : udisks) {
                    sb.append(udiskToJson(temp));
                    count--;
                    if (count > 0) {
                        sb.append(",");
                    }
                }
                sb.append("]");
                return sb.toString();
            }
            return "[]";
        }
        return "[]";
    }

    /**
     * Builds one JSON object by hand with Name, Path, Status and Policy as string fields,
     * inserting each value as it is.
     */
    public final String udiskToJson(UDisk disk) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"Name\":\"").append(disk.getName()).append("\",")
                .append("\"Path\":\"").append(disk.getPath()).append("\",")
                .append("\"Status\":\"").append(disk.getStatus()).append("\",")
                .append("\"Policy\":\"").append(disk.getPolicy()).append("\"}");
        return sb.toString();
    }

    /**
     * Connects the first disk whose name and path both match; returns false when nothing matches
     * or no list exists.
     */
    public synchronized boolean connectUdisk(String udiskName, String udiskId) {
        if (udisks == null) {
            return false;
        }
        if (udisks.size() > 0) {
            for (UDisk temp : udisks) {
                if (temp.getName().equals(udiskName) && temp.getPath().equals(udiskId)) {
                    temp.connect();
                    Log.i(TAG, "connectUdisk name = " + udiskName + " , path = " + udiskId);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same matching rule as connectUdisk, but disconnects the disk.
     */
    public synchronized boolean disconnectUdisk(String udiskName, String udiskId) {
        if (udisks == null) {
            return false;
        }
        if (udisks.size() > 0) {
            for (UDisk temp : udisks) {
                if (temp.getName().equals(udiskName) && temp.getPath().equals(udiskId)) {
                    temp.disconnect();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Forwards to dispatchShortcutKeyEvents with the F1 and F2 slots zero, so at most three keys
     * are pressed.
     */
    public void dispatchShortcutKeys(int ctrl, int alt, int action, int key) {
        dispatchShortcutKeyEvents(ctrl, alt, action, 0, 0, key);
    }

    /**
     * Presses the non-zero keys in the order ctrl, alt, shift, F1, F2 and releases them in
     * reverse, so the combination is fully held before anything lifts. Each up event reuses its
     * key's down time so the pair matches, and the last argument becomes every event's meta state.
     * Example: ctrl and F1 set, others zero, sends ctrl down, F1 down, F1 up, ctrl up.
     */
    public void dispatchShortcutKeyEvents(int ctrl, int alt, int shift, int keyF1, int keyF2, int action) {
        Log.i(TAG, "dispatchShortcutKeyEvent " + ctrl + " " + alt + " " + shift + " " + keyF1 + " " + keyF2 + " " + action);
        long ctrlDownTime, altDownTime, shiftDownTime, keyF1DownTime, keyF2DownTime, eventTime;

        ctrlDownTime = SystemClock.uptimeMillis();
        eventTime = SystemClock.uptimeMillis();
        if (ctrl != 0) {
            streamView.sendKeyEvent(new KeyEvent(ctrlDownTime, eventTime, KeyEvent.ACTION_DOWN, ctrl, 0, action));
        }
        altDownTime = SystemClock.uptimeMillis();
        eventTime = SystemClock.uptimeMillis();
        if (alt != 0) {
            streamView.sendKeyEvent(new KeyEvent(altDownTime, eventTime, KeyEvent.ACTION_DOWN, alt, 0, action));
        }
        shiftDownTime = SystemClock.uptimeMillis();
        eventTime = SystemClock.uptimeMillis();
        if (shift != 0) {
            streamView.sendKeyEvent(new KeyEvent(shiftDownTime, eventTime, KeyEvent.ACTION_DOWN, shift, 0, action));
        }
        keyF1DownTime = SystemClock.uptimeMillis();
        eventTime = SystemClock.uptimeMillis();
        if (keyF1 != 0) {
            streamView.sendKeyEvent(new KeyEvent(keyF1DownTime, eventTime, KeyEvent.ACTION_DOWN, keyF1, 0, action));
        }
        keyF2DownTime = SystemClock.uptimeMillis();
        eventTime = SystemClock.uptimeMillis();
        if (keyF2 != 0) {
            streamView.sendKeyEvent(new KeyEvent(keyF2DownTime, eventTime, KeyEvent.ACTION_DOWN, keyF2, 0, action));
        }
        eventTime = SystemClock.uptimeMillis();
        if (keyF2 != 0) {
            streamView.sendKeyEvent(new KeyEvent(keyF2DownTime, eventTime, KeyEvent.ACTION_UP, keyF2, 0, action));
        }
        eventTime = SystemClock.uptimeMillis();
        if (keyF1 != 0) {
            streamView.sendKeyEvent(new KeyEvent(keyF1DownTime, eventTime, KeyEvent.ACTION_UP, keyF1, 0, action));
        }
        eventTime = SystemClock.uptimeMillis();
        if (shift != 0) {
            streamView.sendKeyEvent(new KeyEvent(shiftDownTime, eventTime, KeyEvent.ACTION_UP, shift, 0, action));
        }
        eventTime = SystemClock.uptimeMillis();
        if (alt != 0) {
            streamView.sendKeyEvent(new KeyEvent(altDownTime, eventTime, KeyEvent.ACTION_UP, alt, 0, action));
        }
        eventTime = SystemClock.uptimeMillis();
        if (ctrl != 0) {
            streamView.sendKeyEvent(new KeyEvent(ctrlDownTime, eventTime, KeyEvent.ACTION_UP, ctrl, 0, action));
        }
    }

    /**
     * Sends only a down event; the caller must follow with dispatchUserKeyUpEvent.
     */
    public void dispatchUserKeyDownEvent(int keyCode) {
        Log.i(TAG, "dispatchUserKeyDownEvent with code: " + keyCode);
        streamView.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Sends a full press and release sharing one down time, with the given meta state on both
     * events.
     */
    public void dispatchUserKeyEvent(int keyCode, int metaState) {
        // Codes from 10000 upwards are stream view events rather than key codes
        if (keyCode >= 10000) {
            Log.i(TAG, "dispatchUserKeyEvent STREAM_ViEW_EVENT: " + keyCode);
        } else {
            Log.i(TAG, "dispatchUserKeyEvent with code: " + keyCode);
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis();
            streamView.sendKeyEvent(new KeyEvent(downTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
            eventTime = SystemClock.uptimeMillis();
            streamView.sendKeyEvent(new KeyEvent(downTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0, metaState));
        }
    }

    public void dispatchUserKeyUpEvent(int keyCode) {
        Log.i(TAG, "dispatchUserKeyDownEvent with code: " + keyCode);
        streamView.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Loads the stored maximum once and caches it. If nothing is stored, the cache stays invalid
     * and 200 is returned, so the next call reads the preferences again.
     */
    public int getCloudScreenMaxSupportScale() {
        if (cachedMaxScale == Constants.INVALID_VALUE) {
            cachedMaxScale = SpUtils.getInt(this, "cloud_screen_max_support_scale_" + remoteId);
            Log.i(TAG, "getCloudScreenMaxSupportScale mCloudScreenMaxSupportScale = " + cachedMaxScale + " \uff0c remoteId =" + remoteId);
            if (cachedMaxScale != Constants.INVALID_VALUE) {
                return cachedMaxScale;
            } else {
                return defaultMaxScale;
            }
        } else {
            return cachedMaxScale;
        }
    }

    /**
     * Reads the selected scale for this remote id on every call without caching.
     */
    public int getCloudScreenSelectedScale() {
        int currentScale = SpUtils.getInt(this, "cloud_screen_selected_scale_" + remoteId);
        Log.i(TAG, "getCloudScreenSelectedScale currentScale = " + currentScale + " \uff0c remoteId =" + remoteId);
        if (currentScale == Constants.INVALID_VALUE) {
            return StreamConfig.getInstance().isLargeScreen() ? defaultDesktopScale : defaultScale;
        }
        return currentScale;
    }

    public void saveCloudScreenSelectedScale(int scale) {
        Log.i(TAG, "saveCloudScreenSelectedScale scale = " + scale + " \uff0c remoteId =" + remoteId);
        SpUtils.putInt(this,"cloud_screen_selected_scale_" + remoteId, scale);
    }

    /**
     * Only the first report after a reset is taken into the cache, and preferences are written
     * only when they hold no value yet, so an existing stored maximum is kept until
     * resetCloudScreenMaxScale clears it.
     */
    public final void saveCloudScreenMaxSupportScale(int maxScale) {
        if (cachedMaxScale == Constants.INVALID_VALUE) {
            cachedMaxScale = maxScale;
            int scale = SpUtils.getInt(this,"cloud_screen_max_support_scale_" +remoteId);
            Log.i(TAG, "saveCloudScreenMaxSupportScale scaleInSp = " + scale + " \uff0c remoteId =" + remoteId);
            if (scale == Constants.INVALID_VALUE) {
                SpUtils.putInt(this,"cloud_screen_max_support_scale_" + remoteId, maxScale);
            }
        }
    }

    public final void resetCloudScreenMaxScale() {
        cachedMaxScale = Constants.INVALID_VALUE;
        SpUtils.putInt(this, "cloud_screen_max_support_scale_" + remoteId, Constants.INVALID_VALUE);
    }

    /**
     * Always cancels the performance trace, but only the first reason is kept and only the first
     * call finishes the activity.
     */
    public void disconnectAsp(String reason) {
        Log.i(TAG, "disconnect asp with " + reason);
        cancelPerformanceTrace();
        if (disconnectReason.isEmpty()) {
            disconnectReason = reason;
            finish();
        }
    }

    /**
     * Returns the disconnect reason to the caller as the "reason" extra with RESULT_OK.
     */
    @Override
    public void finish() {
        Log.i(TAG, "finish with " + disconnectReason);
        Intent intent = new Intent();
        intent.putExtra("reason", this.disconnectReason);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * During a reconnect the reason becomes "reconnect"; otherwise it is the engine's numeric code
     * as a string.
     */
    public void handleDisconnect(int reason) {
        if (reconnectFragment == null) {
            disconnectAsp(Integer.toString(reason));
        } else {
            disconnectAsp("reconnect");
        }
    }

    /**
     * Sends the drag button position to Flutter in dp, rounded by pxToDp, together with its
     * gravity.
     */
    public void sendPosition(float x, float y, String gravity) {
        final Context context = getApplicationContext();
        Map<String, Object> body = new HashMap<>();
        body.put("gravity", gravity);
        double dp_x = pxToDp(context, x);
        double dp_y = pxToDp(context, y);
        Log.i(TAG, "sendPosition : x= " + x + " , y= " + y + " , dp_x= " + dp_x + " , dp_y = " + dp_y);
        body.put("x", dp_x);
        body.put("y", dp_y);
        if (flutterChannel != null) {
            flutterChannel.invokeMethod("onPositionChanged", body);
        }
    }

    public boolean isCloudDesktop() {
        Log.i(TAG, "isCloudDeskTop mClientType = " + clientType);
        return clientType == CLIENT_TYPE_DESKTOP;
    }

    /**
     * Shows the reconnect dialog on the UI thread, creating it only if needed. It does nothing
     * while the window's decor view is not visible; onResume then shows any dialog that already
     * exists.
     */
    public void startReconnect() {
        if (getWindow().getDecorView().getVisibility() != View.VISIBLE) {
            Log.w(TAG, "startReconnect: block actions due to app background...");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (reconnectFragment == null) {
                        reconnectFragment = new ReconnectDialogFragment();
                        reconnectFragment.setCloudDesktop(isCloudDesktop());
                    }
                    if (!reconnectFragment.isAdded()) {
                        reconnectFragment.showDialog(obtainFragmentManager(), null);
                    }
                } catch (IllegalStateException e) {
                    Log.w(TAG, "startReconnect, handle exception " + e);
                }
            }
        });
    }

    /**
     * Dismisses and forgets the reconnect dialog, then disconnects if asked. Like startReconnect,
     * it is skipped entirely while the window is not visible.
     */
    public void stopReconnect(final boolean disConnect) {
        if (getWindow().getDecorView().getVisibility() != View.VISIBLE) {
            Log.w(TAG, "stopReconnect: block actions due to app background...");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (reconnectFragment != null) {
                    try {
                        reconnectFragment.dismissDialog();
                    } catch (IllegalStateException e) {
                        Log.w(TAG, "stopReconnect, handle exception " + e);
                    }
                    reconnectFragment = null;
                }
                if (disConnect) {
                    disconnectAsp("disconnect");
                }
            }
        });
    }
}
