/*
 * Java side of a native remote-session engine. It loads the native libraries once per process,
 * calls nativeSetup, and builds several native-backed helper objects (EngineDji, GestureDji,
 * CpdDji and others) that share the engine's mNativeObjPtr. After construction the host attaches a
 * SurfaceView or TextureView, which reaches native code through SurfaceHolder callbacks or the
 * texture setters, and then calls one of the start overloads. Touch, mouse, keyboard and joystick
 * input is translated into compact native calls, and listeners are either passed straight to
 * native code or held by a helper object. The cpdStarted flag pairs startCpd with the native CPD
 * status callback, and release/dispose tear everything down in a fixed order.
 */
package com.aliyun.wuying.aspsdk.aspengine;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Range;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.WindowManager;

import app.camera.CameraItem;
import app.camera.CpdHelper;
import app.camera.ExtDeviceListener;
import app.camera.TraceListener;
import app.engine.util.AspEngineUtils;
import app.engine.util.DeviceUtil;
import app.engine.util.Logger;
import app.permission.PermissionsManager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.ini4j.BasicProfile;
import org.ini4j.Wini;
import org.json.JSONObject;

/**
 * ASPEngine is for accessing the cloud desktop.
 */
public class ASPEngine implements IASPEngine {

    /**
     * Custom directory for the native libraries, shared by every instance. Null selects
     * System.loadLibrary from the app's default library location. setLibraryPath ignores changes
     * once nativeLibLoaded is true.
     */
    private static String libraryPath = null;
    /**
     * Process-wide flag set only after every required library has loaded and nativeInit has
     * returned. A later instance skips loading, and init() uses this flag to decide whether to
     * build the native-backed helpers at all.
     */
    private static boolean nativeLibLoaded = false;

    private Context appContext;
    /**
     * These helper objects are created in init() only when the native libraries loaded, so any of
     * them may be null. Most public methods check engineDji for null before use. release()
     * disposes them and sets them back to null.
     */
    private EngineDji engineDji;
    private GestureDji gestureDji;
    private MediaStreamPlayerDji mediaStreamPlayerDji;
    private CpdDji cpdDji;
    private NetworkDetectionDji networkDetectionDji;
    private WindowViewDji windowViewDji;

    /**
     * When true (the default), the CPD status callback initialises CpdHelper as soon as native
     * code reports status 0. When false, it waits for startCpd. Set through
     * enableSDKLoadCpdToStart.
     */
    private boolean cpdLoadOnStart = true;

    private TextureView textureView = null;

    // ag surface
    private TextureView agTextureView = null;
    /**
     * Set to true on DOWN or POINTER_DOWN and false on UP or POINTER_UP in handleTouchEvent. It
     * lets a MOVE that arrives with no recorded down be detected and turned into a DOWN on devices
     * that need it.
     */
    private boolean touchDown = false;

    /**
     * Starts at 0 and is replaced by setNativeObjPtr. init() copies its current value into each
     * helper object, so the helpers hold whatever value it had after nativeSetup. A negative value
     * passed to setNativeObjPtr triggers release().
     */
    private long mNativeObjPtr = 0;
    /**
     * Set by either start overload (empty ids become "0"). Used as the CPD listener key, passed to
     * CpdHelper.init and added to trace payloads when non-null.
     */
    private String desktopId;

    private MediaStreamPlayer mediaStreamPlayer = null;

    private IOrientationUpdateListener orientationListener = null;

    /**
     * Compared case-insensitively with "android" by the touch and keyboard code. An Android guest
     * gets pointer-down/up folded into plain down/up, keeps volume keys, and uses raw key-code
     * conversion. Changed by setGuestOSType.
     */
    private String guestOsType = "windows";

    private NetworkMonitor networkMonitor = null;
    private NetworkMonitor.NetworkChangeListener networkChangeListener = null;

    /**
     * Scratch buffer reused on every touch event, with up to 10 pointers of 6 shorts each: id, x,
     * y, pressure, touchMajor, touchMinor. Each call overwrites its contents, so it only holds the
     * most recent event.
     */
    public short[] pointerArray = new short[10 * 6];
    /**
     * Copied from the constructor's disableCpd argument. When true, cpdDji is never created,
     * addCpd and stopCpd do nothing, and nativeSetup receives cpdMode 1.
     */
    private boolean cpdDisabled = false;
    /**
     * Rendezvous flag between startCpd and the status-0 CPD callback. Whichever arrives first sets
     * it to true. The second one sees true, clears it and calls CpdHelper.init, so init runs once
     * per pairing. stopCpd also clears it.
     */
    private boolean cpdStarted = false;

    /**
     * CPD callback
     */
    private CpdStatusCallback cpdStatusCallback = new CpdStatusCallback() {

        @Override
        public int callback(int status) {
            // Registered by addCpd under desktopId. Every status is logged and traced, but only
            // status 0 leads to camera streaming setup and possibly CpdHelper.init. The method
            // returns 0 regardless of status.
            Logger.logInfo("ASPEngineJ", "CpdStatusCallback cpd init status : " + status);
            String cbTrace = "CpdStatusCallback_" + status;
            sendTrace(cbTrace, null);
            if (status == 0) {
                Context context = null;
                // The video SurfaceView's context is preferred over the application context. When
                // no SurfaceView was attached, the application context stored by the constructor
                // is used.
                if (videoSurfaceView != null) {
                    context = videoSurfaceView.getContext();
                } else {
                    context = appContext;
                }

                // Frames from CpdHelper's camera items are handed to native code with their full
                // array length. This listener is installed on every status-0 callback, even when
                // cpdDji or the context turns out to be null below.
                CpdHelper.getInstance().setStreamListener(new CameraItem.StreamListener() {
                    @Override
                    public void onStreamUpdate(String deviceId, byte[] data) {
                        nativeWriteCameraStreamData(deviceId, data, data.length);
                    }
                });

                Logger.logInfo("ASPEngineJ", "mCpdCallback 1mCpdDji : " + cpdDji + " context : " + context);
                if (cpdDji != null && context != null) {
                    Logger.logInfo("ASPEngineJ",
                            "mCpdCallback 2mCpdDji : " + cpdDji + " context : " + context
                                    + ",mEnableSDKLoadCpdToStart:" + cpdLoadOnStart + ",mNeedCpdStart:" + cpdStarted);

                    String startTrace = "startCpd_" + cpdStarted + "_"
                            + cpdLoadOnStart;
                    sendTrace(startTrace, null);
                    // Example: with cpdLoadOnStart false and startCpd not yet called, cpdStarted
                    // goes false→true and init waits. When startCpd is called later, it sees true,
                    // resets the flag and calls init itself. If startCpd came first, this branch
                    // finds true, resets it and calls init here.
                    if (cpdLoadOnStart || cpdStarted) {
                        cpdStarted = false;
                        CpdHelper.getInstance().init(context, cpdDji, desktopId);
                    } else {
                        cpdStarted = true;
                    }
                } else {
                    Logger.logInfo("ASPEngineJ", "mCpdCallback 3mCpdDji : " + cpdDji + " context : " + context);
                }
            }

            return 0;
        }
    };
    /**
     * Maps each caller listener to the single wrapper handed to native code.
     * unregisterStatisticsListener can then pass the very same wrapper object back, and duplicate
     * registrations are ignored.
     */
    private HashMap<IStatisticsListener, StatisticsListenerWrapper> statisticsListeners =
            new HashMap<IStatisticsListener, StatisticsListenerWrapper>();

    ///////////////////////////////////
    // ASP surface managements

    // The engine initialized with video surface view object
    private SurfaceView videoSurfaceView = null;

    // The engine initialized with ag surface view object
    private SurfaceView agSurfaceView = null;

    // Window manager for monitoring the screen orientation change
    private WindowManager windowManager = null;
    /**
     * Set by stop() and cleared after a successful nativeStart. While true, surfaceChanged stops
     * reporting orientation to the engine.
     */
    private boolean stopped = false;
    /**
     * Set once by dispose() and never cleared. Like stopped, it makes the video surface callback
     * skip orientation updates.
     */
    private boolean disposed = false;
    /**
     * Pending mouse presses keyed by MotionEvent down time, filled on ACTION_DOWN and emptied on
     * the matching UP or CANCEL. sendMouseEvent can then report the button recorded at press time.
     */
    private HashMap<Long, ASPEventsConverter.MouseActionBean> mouseActions = new HashMap<Long, ASPEventsConverter.MouseActionBean>();
    /**
     * Guards release() so that a repeated call, whether from dispose, finalize or a negative
     * native pointer, skips the teardown after the first.
     */
    private AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Taken from the constructor's upload argument and passed to CpdHelper.setPreviewEnabled in
     * addCpd.
     */
    private boolean cpdEnabled = true;

    /**
     * When false, videoSurfaceCallback ignores size and orientation changes, and only then do
     * register/unregisterVideoSurfaceHandler reach the engine.
     */
    private boolean internalSurfaceMode = true;
    private IASPEngineTraceListener traceListener = null;
    /**
     * Set only by startCpd. sendTrace stays silent while this is null or empty, even if a trace
     * listener is registered. The start overloads use a local variable of the same name that does
     * not touch this field.
     */
    private String traceId = null;
    /**
     * Hands CpdHelper a callback that routes its trace events through sendTrace, so they carry the
     * same traceId and desktopId fields as the engine's own traces.
     */
    private TraceListener traceSender = new TraceListener() {
        @Override
        public void onSendTrace(String name, String params) {
            sendTrace(name, params);
        }
    };

    /**
     * Keeps the native ag surface in step with the attached ag SurfaceView. Creation pushes the
     * live surface, destruction pushes null, and size changes go to EngineDji.setSize.
     */
    private SurfaceHolder.Callback agSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.logInfo("ASPEngineJ",
                    "onAGSurface  surfaceChanged format " + format + " w " + width + " h " + height);
            if (engineDji != null) {
                // Size changes are forwarded only once engineDji exists. Before init completes, or
                // after release, they are dropped.
                engineDji.setSize(width, height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.logInfo("ASPEngineJ", "onAGSurface ag surfaceCreated ");
            refreshAgSurface(false);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.logInfo("ASPEngineJ", "onAGSurface ag surfaceDestroyed ");
            refreshAgSurface(true);
        }
    };
    /**
     * Keeps the native video surface in step with the attached video SurfaceView. Creation and
     * destruction go through refreshVideoSurface. A size change is also treated as a possible
     * rotation, and the display rotation and the new width and height are sent to the engine.
     */
    private SurfaceHolder.Callback videoSurfaceCallback =
            new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Logger.logInfo("ASPEngineJ",
                            "onVideoSurface  surfaceChanged format " + format + " w " + width + " h " + height);

                    // With an external surface handler, the host owns orientation, so size changes
                    // are ignored entirely here.
                    if (!internalSurfaceMode) {
                        Logger.logInfo("ASPEngineJ", "Screen orientation change has been disabled.");
                        return;
                    }

                    // windowManager and engineDji are dereferenced without null checks. This
                    // branch relies on setSurface having stored a WindowManager and on init having
                    // created the engine.
                    if (!disposed && !stopped) {
                        windowManager.getDefaultDisplay().getRotation();
                        // Check the screen orientation and tells the remote if necessary.
                        int rotation = windowManager.getDefaultDisplay().getRotation();
                        // Portrait means rotation 0 or 180. The value is only logged and stored in
                        // lastPortrait, and does not affect what is sent.
                        boolean currentPortrait = (rotation == Surface.ROTATION_0
                                                   || rotation == Surface.ROTATION_180);
                        Logger.logInfo("ASPEngineJ", "Last portrait: " + lastPortrait
                                       + ", new portrait: " + currentPortrait
                                       + ", rotation " + rotation);
                        // Each Surface rotation constant maps one-to-one to a ScreenRotation
                        // value. Example: a device turned to landscape with rotation 90 and a
                        // 2400×1080 surface sends ROTATION_90, 2400, 1080.
                        switch (rotation) {
                        case Surface.ROTATION_0:
                            engineDji.onScreenOrientationChanged(ScreenRotation.ROTATION_0, width, height);
                            break;
                        case Surface.ROTATION_90:
                            engineDji.onScreenOrientationChanged(ScreenRotation.ROTATION_90, width, height);
                            break;
                        case Surface.ROTATION_180:
                            engineDji.onScreenOrientationChanged(ScreenRotation.ROTATION_180, width, height);
                            break;
                        case Surface.ROTATION_270:
                            engineDji.onScreenOrientationChanged(ScreenRotation.ROTATION_270, width, height);
                            break;
                        // An unknown rotation value returns before lastPortrait is updated, so the
                        // previous value stays.
                        default:
                            return;
                        }
                        lastPortrait = currentPortrait;
                    } else {
                        Logger.logInfo("ASPEngineJ", "Engine stopped: " + stopped + ", disposed: " + disposed);
                    }
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Logger.logInfo("ASPEngineJ", "onVideoSurface video surfaceCreated ");
                    refreshVideoSurface(false);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Logger.logInfo("ASPEngineJ", "onVideoSurface  video surfaceDestroyed ");
                    refreshVideoSurface(true);
                }
            };
    /**
     * Starts as null, meaning no orientation has been seen yet. It is updated after each
     * successful rotation report.
     */
    private Boolean lastPortrait = null;

    /**
     * Builds one JSON object per event with traceId, optional desktopId, fixed
     * osType/Type/eventName fields, the action name and optional extra text. It is sent under the
     * "Camera" category. Nothing is sent without a listener and a non-empty traceId, and JSON
     * errors are only logged.
     */
    private void sendTrace(String traceName, String extra) {
        if (traceListener != null && !TextUtils.isEmpty(traceId)) {
            try {
                JSONObject traceInfo = new JSONObject();
                traceInfo.put("traceId", traceId);
                if (desktopId != null) {
                    traceInfo.put("desktopId", desktopId);
                }
                traceInfo.put("osType", "android");
                traceInfo.put("Type", "2");
                traceInfo.put("action", traceName);
                if (extra != null) {
                    traceInfo.put("extra", extra);
                }
                traceInfo.put("eventName", "AspSdkTrackOpenCamera");
                traceListener.onSendTrace("Camera", traceInfo.toString());
            } catch (Exception e) {
                Log.w("Trace", "Build trace JSON failed", e);
            }
        }
    }

    /**
     * @param pointerIndex -1 stands for no given pointer index
     * @param pointerIds null stands for send all
     */
    private boolean handleTouchEvent(int pointerIndex, int[] pointerIds, MotionEvent motionEvent) {
        // Finger-mouse events come from a touch gesture standing in for a mouse. They skip the
        // mouse shortcut below and are sent as touch, with the finger flag set.
        boolean fromFingerMouse = AspEngineUtils.isFingerMouseEvent(motionEvent);
        // A real mouse event (source exactly SOURCE_MOUSE) that reaches the touch path becomes a
        // move to its integer-truncated position, with its current button state, flagged relative.
        // It always reports true.
        if (motionEvent.getSource() == InputDevice.SOURCE_MOUSE && !fromFingerMouse) {
            final float y = motionEvent.getY();
            final float x = motionEvent.getX();
            int buttonState = motionEvent.getButtonState();
            Logger.logDebug("ASPEngineJ",
                    String.format("onTouch: mouse, source:%d", motionEvent.getSource()));
            nativeSendMouseMoveEvent((int)x, (int)y,
                    ASPEventsConverter.getAspMouseButtonState(buttonState), AspSource.SOURCE_MOUSE.getValue(), true);
            return true;
        }

        int count = motionEvent.getPointerCount();
        // On devices passing the AspEngineUtils vendor check with an Android guest, only the first
        // two pointers are packed. Example: a 3-finger event is sent with count 2.
        if (count > 2 && AspEngineUtils.isXiaomi()
                && "android".equalsIgnoreCase(guestOsType)) {
            Logger.logDebug("ASPEngineJ",
                    "onTouch: deal with xiaomi device, only 2 pointer available!");
            count = 2;
        }
        // The action is read after the count is clamped. It may be rewritten below, and the
        // rewritten value is what gets mapped to the ASP touch action.
        int action = motionEvent.getActionMasked();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
            touchDown = true;
            Logger.logInfo("ASPEngineJ", "record touch down");
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
            touchDown = false;
            Logger.logInfo("ASPEngineJ", "record touch up");
        } else if (DeviceUtil.shouldFixMissingTouchDown() && action == MotionEvent.ACTION_MOVE
                && !touchDown
               && !"android".equalsIgnoreCase(guestOsType)) {
            // a move without a preceding down is sent as a down
            Logger.logInfo("ASPEngineJ", "start move action, but hava not touch down.");
            action = MotionEvent.ACTION_DOWN;
        }
        // A caller-supplied index wins over the event's own action index.
        // sendTouchEvent(MotionEvent) passes getActionIndex, so for that path both are the same.
        int actionIndex = pointerIndex >= 0 ? pointerIndex :  motionEvent.getActionIndex();
        // More than 10 pointers would overflow the 60-short buffer, and zero pointers leave
        // nothing to send. Both cases are rejected before the buffer is touched.
        if (count > 10 || count <= 0) {
            Logger.logError("ASPEngineJ", String.format("onTouch: only support %d pointers, capture:%d\n", 10, count));
            return false;
        }
        Logger.logDebug("ASPEngineJ", String.format("onTouch: count=%d, action=%d, actionIndex=%d", count, action, actionIndex));

        // pointerId, x, y, pressure, touchMajor, touchMinor
        Arrays.fill(pointerArray, (short)0);

        // i is kept after the loop so that it points at the first unused slot, where the end
        // marker is written.
        int i = 0;
        for ( ; i < count; i++) {
            // The pointer id is narrowed through byte and coordinates through int to short. Values
            // beyond the short range wrap rather than clamp, so coordinates above 32767 wrap.
            pointerArray[i * 6 + 0] = (short)(byte)motionEvent.getPointerId(i);
            pointerArray[i * 6 + 1] = (short)(int)motionEvent.getX(i);
            pointerArray[i * 6 + 2] = (short)(int)motionEvent.getY(i);
            // Pressure is scaled from its float range to 0–255. Example: 0.5 becomes 127 after
            // truncation, and 1.0 becomes 255.
            pointerArray[i * 6 + 3] = (short)(int)(motionEvent.getPressure(i) * 255);
            pointerArray[i * 6 + 4] = (short)(int)motionEvent.getTouchMajor(i);
            pointerArray[i * 6 + 5] = (short)(int)motionEvent.getTouchMinor(i);

            Logger.logInfo("ASPEngineJ",
                String.format("######### mPointerArr onTouch: pointer:%d, x=%f, y=%f, action=%d, TouchMajor=%f, TouchMinor=%f, TouchSize=%f",
                    (byte)i,
                    motionEvent.getX(i),
                    motionEvent.getY(i),
                    action,
                    motionEvent.getTouchMajor(i),
                    motionEvent.getTouchMinor(i),
                    motionEvent.getSize(i)));
        }

        // With fewer than 10 pointers, the slot after the last one gets id -1 and zeros so that
        // the native reader knows where the list ends. Example: 2 pointers fill shorts 0–11, and
        // short 12 is -1. With exactly 10 there is no room, and the count alone bounds the list.
        if (i < 10) {
            // pointer end flag:PointerId = -1
            pointerArray[i * 6 + 0] =  -1;
            pointerArray[i * 6 + 1] = 0;
            pointerArray[i * 6 + 2] = 0;
            pointerArray[i * 6 + 3] = 0;
            pointerArray[i * 6 + 4] = 0;
            pointerArray[i * 6 + 5] = 0;
        }

        short[] pointArrayToSend = pointerArray;
        int sendCount = count;
        // With a pointer-id filter, only the listed ids that are present in the event are repacked
        // into a new array, in filter order. Their ids are renumbered 0, 1, 2… and ids absent from
        // the event are skipped. The filtered array has no end marker, so the native side uses
        // sendCount.
        if (pointerIds != null) {
            // filter to extract the pointers.
            pointArrayToSend = new short[pointerIds.length * 6];
            sendCount = 0;
            int packId = 0;
            boolean actionHit = false;
            for (int filterId = 0; filterId < pointerIds.length; filterId++) {
                // findPointerIndex maps the caller's pointer id to its index in this event, which
                // is also its slot in pointerArray because slots were filled by index. It returns
                // -1 when the id is absent.
                int isIndex = motionEvent.findPointerIndex(pointerIds[filterId]);
                if (isIndex >= 0) {
                    if (actionIndex == isIndex) {
                        Logger.logInfo("ASPEngineJ", "Matched action index " + isIndex + " : " + actionIndex);

                        // make coordinary with pointerArrayToSend
                        actionIndex = packId;
                        actionHit = true;
                    }
                    // Example: filter {7, 3} where id 3 is at index 0 and is the action pointer.
                    // It is packed second with new id 1, and actionIndex becomes 1 so that it
                    // refers to the repacked array.
                    pointArrayToSend[packId * 6 + 0] = (short)packId;
                    pointArrayToSend[packId * 6 + 1] = pointerArray[isIndex * 6 + 1];
                    pointArrayToSend[packId * 6 + 2] = pointerArray[isIndex * 6 + 2];
                    pointArrayToSend[packId * 6 + 3] = pointerArray[isIndex * 6 + 3];
                    pointArrayToSend[packId * 6 + 4] = pointerArray[isIndex * 6 + 4];
                    pointArrayToSend[packId * 6 + 5] = pointerArray[isIndex * 6 + 5];
                    packId++;
                    sendCount++;
                }
            }
            // A down or up whose acting pointer was filtered out is not sent at all, and false is
            // returned. A MOVE has no single acting pointer, so it is still sent with the
            // surviving pointers.
            if (action != MotionEvent.ACTION_MOVE) {
                // donot have action index, do not send.
                if (!actionHit) {
                    return false;
                }
            }
        }
        // sendCount is at most 10, or at most the filter length, so it fits in a byte for filters
        // of up to 127 ids.
        byte pointerCount = (byte)sendCount;
        ASPEventsConverter.TouchAction touchAction = ASPEventsConverter.TouchAction.ASP_TOUCH_ACTION_UP;


        // For an Android guest, POINTER_DOWN and POINTER_UP are folded into plain DOWN and UP.
        // Other guests receive the distinct pointer-down and pointer-up actions.
        boolean androidRemote = "android".equalsIgnoreCase(guestOsType);
        // Any action not listed, such as CANCEL, keeps the preset UP value, so it is sent as a
        // touch release.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchAction = ASPEventsConverter.TouchAction.ASP_TOUCH_ACTION_DOWN;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (androidRemote) {
                    touchAction = ASPEventsConverter.TouchAction.ASP_TOUCH_ACTION_DOWN;
                } else {
                    touchAction = ASPEventsConverter.TouchAction.ASP_TOUCH_ACTION_POINTER_DOWN;
                }
                break;

            case MotionEvent.ACTION_UP:
                touchAction = ASPEventsConverter.TouchAction.ASP_TOUCH_ACTION_UP;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (androidRemote) {
                    touchAction = ASPEventsConverter.TouchAction.ASP_TOUCH_ACTION_UP;
                } else {
                    touchAction = ASPEventsConverter.TouchAction.ASP_TOUCH_ACTION_POINTER_UP;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                touchAction = ASPEventsConverter.TouchAction.ASP_TOUCH_ACTION_MOVE;
                break;
        }

        Log.d("ASPEventsConverter", String.format("touch action, Android: %d , ASP:%d", action, touchAction.ordinal()));

        // Byte narrowing of actionIndex assumes it is below 128, which holds because it is an
        // index under 10 or a repacked position.
        return nativeSendTouchEvent(pointerCount, (byte)touchAction.getValue(), (byte)actionIndex, pointArrayToSend, fromFingerMouse);
    }

    /**
     * Keeps the application context so that the engine does not hold the caller's Activity. It
     * records the CPD preview and internal-surface options and then does all native and helper
     * setup in init.
     */
    public ASPEngine(Context context, boolean displayRotation, boolean customCapturer,
                     boolean upload, boolean enableResolutionCap, boolean internalSurface,
                     boolean clipboard, boolean disableCpd) {
        appContext = context.getApplicationContext();
        // The upload argument becomes the CPD preview switch that addCpd hands to CpdHelper.
        cpdEnabled = upload;
        internalSurfaceMode = internalSurface;
        init(displayRotation, customCapturer, enableResolutionCap, clipboard, disableCpd);
    }

    /**
     * Runs once per instance. It loads the native libraries, with one retry from the default
     * location, connects logging, calls nativeSetup, optionally reports the largest H.264 decode
     * size, and builds the helper objects. It also sets a default media stream player, initialises
     * PermissionsManager and starts network monitoring. When the libraries fail to load, only the
     * native-free parts run.
     */
    private void init(boolean displayRotation, boolean customCapturer,
                      boolean enableResolutionCap, boolean clipboard, boolean disableCpd) {
        Logger.logInfo("ASPEngineJ", "aspengine-sdk version code: 1");
        Logger.logInfo("ASPEngineJ", "aspengine-sdk version name: 3.2.2026072007-android");
        Logger.logInfo("ASPEngineJ", "Manufacture: " + Build.MANUFACTURER);
        Logger.logInfo("ASPEngineJ", "Brand: " + Build.BRAND);
        Logger.logInfo("ASPEngineJ", "Model: " + Build.MODEL);
        this.cpdDisabled = disableCpd;
        // If loading from a custom path fails, that path is dropped and the default location is
        // tried once more. No retry happens when loading already used the default location,
        // because libraryPath is null then.
        if (!loadNativeLibraries()) {
            if (libraryPath != null) {
                Logger.logError("ASPEngineJ", "Try to reload native libraries from default location");
                if (!nativeLibLoaded) {
                    libraryPath = null;
                }
                loadNativeLibraries();
            }
        }

        // The native log bridge is connected only when a default log adapter exists.
        // EngineDji.nativeInit must run before setLogAdapter hands it over.
        if (Logger.getDefaultAdapter() != null) {
            EngineDji.nativeInit();

            EngineDji.setLogAdapter(Logger.getDefaultAdapter());
        }

        // Everything in this block calls native methods, so it runs only when the libraries
        // loaded. Otherwise engineDji and the other helpers stay null, and most later calls become
        // no-ops or fail.
        if (nativeLibLoaded) {
            nativeSetup(displayRotation, customCapturer, clipboard, disableCpd ? 1 : 0);

            // Codec capability APIs need API level 21. Below that the cap is skipped with a
            // warning, and native code gets no maximum resolution.
            if (enableResolutionCap) {
                Logger.logDebug("ASPEngineJ", "setMaxSupportedVideoResolution");
                MediaCodecInfo mediaCodecInfo = null;
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
                    Logger.logWarning("ASPEngineJ",
                            "Unable to check codec capability due to api level lower than 21");
                } else {
                    String mimeType = "video/avc";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Picks the first decoder, not encoder, in the full codec list that
                        // advertises video/avc, compared case-insensitively. Later decoders are
                        // not considered even if they support larger sizes.
                        MediaCodecInfo[] mciList = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
                        if (mciList != null) {
                            for (int i = 0; i < mciList.length; i++) {
                                MediaCodecInfo mediaCodecInfo1 = mciList[i];
                                if (!mediaCodecInfo1.isEncoder()) {
                                    String[] types = mediaCodecInfo1.getSupportedTypes();
                                    for (int j = 0; j < types.length; j++) {
                                        if (types[j].equalsIgnoreCase(mimeType)) {
                                            mediaCodecInfo = mediaCodecInfo1;
                                            break;
                                        }
                                    }
                                    if (mediaCodecInfo != null) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The chosen decoder's types are scanned again with a case-sensitive match, so
                    // only the exact "video/avc" entry sets the cap.
                    if (mediaCodecInfo != null) {
                        String[] types = mediaCodecInfo.getSupportedTypes();
                        if (types != null) {
                            for (String type : types) {
                                Logger.logInfo("ASPEngineJ",
                                        "Match resolution cap for codec type: " + type);
                                if (mimeType.equals(type)) {
                                    MediaCodecInfo.CodecCapabilities caps = mediaCodecInfo.getCapabilitiesForType(type);
                                    MediaCodecInfo.VideoCapabilities videoCap = caps.getVideoCapabilities();
                                    if (videoCap != null) {
                                        Range<Integer> heightRange = videoCap.getSupportedHeights();
                                        Range<Integer> widthRange = videoCap.getSupportedWidths();
                                        Logger.logDebug("ASPEngineJ", "get codec res ranges for type " + type
                                                + " : " + widthRange.getLower() + "-" + widthRange.getUpper() + " "
                                                + heightRange.getLower() + "-" + heightRange.getUpper());
                                        // Only the upper bounds are reported. Example: widths
                                        // 64–3840 and heights 64–2160 send 3840×2160. Each
                                        // dimension's maximum is taken on its own, so the pair may
                                        // exceed what the decoder accepts together.
                                        nativeSetMaxSupportedVideoResolution(mimeType, widthRange.getUpper(),
                                                heightRange.getUpper());
                                    } else {
                                        Logger.logWarning("ASPEngineJ",
                                                "Unable to get video cap for " + mimeType);
                                    }
                                } else {
                                    Logger.logInfo("ASPEngineJ",
                                            "Bypass matching resolution cap for codec type: " + type);
                                }
                            }
                        } else {
                            Logger.logWarning("ASPEngineJ", "Unable to get types for " + mimeType);
                        }
                    } else {
                        Logger.logWarning("ASPEngineJ",
                                "Unable to find codec info for " + mimeType);
                    }
                }
            }

            // Each helper object is created and then given mNativeObjPtr as it stands after
            // nativeSetup. The orientation listener is attached to engineDji here and detached
            // again in release().
            engineDji = EngineDji.createEngineDji();
            engineDji.setEnginePointer(this.mNativeObjPtr);
            engineDji.setOrientationUpdateListener(new EngineOrientationListener(this));
            gestureDji = GestureDji.createGestureDji();
            gestureDji.setEnginePointer(this.mNativeObjPtr);
            mediaStreamPlayerDji = MediaStreamPlayerDji.createMediaStreamPlayerDji();
            mediaStreamPlayerDji.setEnginePointer(this.mNativeObjPtr);

            // Without CPD, cpdDji stays null, and every CPD path that checks it is skipped.
            if (!disableCpd) {
                cpdDji = CpdDji.createCpdDji();
                cpdDji.setEnginePointer(this.mNativeObjPtr);
            }
            networkDetectionDji = NetworkDetectionDji.createNetworkDetectionDji();
            networkDetectionDji.setEnginePointer(this.mNativeObjPtr);
            windowViewDji = WindowViewDji.createWindowViewDji();
            windowViewDji.setEnginePointer(this.mNativeObjPtr);
            // UDP starts enabled and is turned off again for one specific brand-and-model pair,
            // for any device with a second listed brand, and for any API level up to 26. Example:
            // API 26 disables it, and API 28 on another device leaves it on.
            engineDji.enableUDP(true);
            String samsungBrand = "samsung";
            String otherBrand = "CPA001";
            String samsungModel = "SM-C5000";
            if ((samsungBrand != null && samsungBrand.equals(Build.BRAND)
                 && samsungModel != null && samsungModel.equals(Build.MODEL))
                || (otherBrand != null && otherBrand.equals(Build.BRAND))
                || Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                engineDji.enableUDP(false);
            }
        } else {
            Logger.logError("ASPEngineJ",
                    "Unable to fully instantiate ASPEngine due to native libraries are not loaded!");
        }

        // Installs the helper media stream player when CPD is enabled. This goes through
        // mediaStreamPlayerDji, which exists only when the native libraries loaded.
        if (!disableCpd) {
            setMediaStreamPlayer(null);
        }

        try {
            // PermissionsManager needs an Application. Any failure here, such as a context that is
            // not an Application, is logged and ignored. setSurface and setTextureView repeat the
            // call with the view's application context.
            PermissionsManager.getInstance().init((Application)appContext.getApplicationContext());
        } catch (Exception e) {
            Logger.logError("ASPEngineJ", "PermissionsManager init error");
        }

        // Network availability is forwarded to native code as state 1 and loss as state 0,
        // together with the monitor's NetworkInfo. The monitor is started here and stopped in
        // dispose().
        networkMonitor = NetworkMonitor.getInstance(appContext);
        networkChangeListener = new NetworkMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkAvailable(NetworkMonitor.NetworkInfo info) {
                notifyNetworkChange(1, info);
            }

            @Override
            public void onNetworkLost(NetworkMonitor.NetworkInfo info) {
                notifyNetworkChange(0, info);
            }
        };
        networkMonitor.registerListener(networkChangeListener);
        Logger.logInfo("ASPEngineJ", "NetWorkMonitor set context");
        networkMonitor.startMonitor();
    }

    /**
     * Pushes the ag SurfaceView's current surface to native code, or null when clearing or when
     * the surface is no longer valid, together with the view's size. Nothing happens while no ag
     * SurfaceView is attached.
     */
    private void refreshAgSurface(boolean clearSurface) {
        if (agSurfaceView != null) {
            // clearSurface is true only from surfaceDestroyed and dispose. Native code then
            // receives null without the holder being read.
            Surface surface = clearSurface ? null : agSurfaceView.getHolder().getSurface();
            if (null != surface) {
                if (!surface.isValid()) {
                    Logger.logInfo("ASPEngineJ",
                            "Set invalid ag surface " + surface + " to ASPEngine");
                    surface = null;
                } else {
                    Logger.logInfo("ASPEngineJ",
                            "Set valid ag surface " + surface + " to ASPEngine");
                }
            }
            // Width and height come from the view, not from the surfaceChanged arguments. They may
            // be 0 before the view has been laid out.
            nativeSetAgSurfae(surface, agSurfaceView.getWidth(), agSurfaceView.getHeight());
        }
    }

    /**
     * Same as refreshAgSurface but for the video SurfaceView, sending nativeSetSurface instead. An
     * invalid surface is replaced by null so that native code never receives a dead surface.
     */
    private void refreshVideoSurface(boolean clearSurface) {
        if (videoSurfaceView != null) {
            Surface surface = clearSurface ? null : videoSurfaceView.getHolder().getSurface();
            if (null != surface) {
                if (!surface.isValid()) {
                    Logger.logInfo("ASPEngineJ", "Set invalid surface " + surface + " to ASPEngine");
                    surface = null;
                } else {
                    Logger.logInfo("ASPEngineJ", "Set valid surface " + surface + " to ASPEngine");
                }
            }
            nativeSetSurface(surface, videoSurfaceView.getWidth(), videoSurfaceView.getHeight());
        }
    }

    /**
     * Used by the TextureView path, where the host supplies the Surface. The call is ignored
     * unless setTextureView stored an ag TextureView first, and the size is read from that view.
     */
    private void updateAgTextureSurface(Surface surface) {
        if (agTextureView != null) {
            if (null != surface) {
                if (!surface.isValid()) {
                    Logger.logInfo("ASPEngineJ",
                            "onSurfaceAgTexture Set invalid ag surface " + surface + " to ASPEngine");
                    surface = null;
                } else {
                    Logger.logInfo("ASPEngineJ",
                            "onSurfaceAgTexture Set valid ag surface " + surface + " to ASPEngine");
                }
            } else {
                Logger.logInfo("ASPEngineJ", "onSurfaceAgTexture Set ag surface null to ASPEngine");
            }
            nativeSetAgSurfae(surface, agTextureView.getWidth(), agTextureView.getHeight());
        }
    }

    /**
     * Video counterpart of updateAgTextureSurface. setTextureView must be called before
     * setTextureSurface, or the surface is dropped because textureView is null.
     */
    private void updateTextureSurface(Surface surface) {
        if (textureView != null) {
            if (null != surface) {
                if (!surface.isValid()) {
                    Logger.logInfo("ASPEngineJ",
                            "onSurfaceTexture Set invalid surface " + surface + " to ASPEngine");
                    surface = null;
                } else {
                    Logger.logInfo("ASPEngineJ",
                            "onSurfaceTexture Set valid surface " + surface + " to ASPEngine");
                }
            } else {
                Logger.logInfo("ASPEngineJ", "onSurfaceTexture Set surface null to ASPEngine");
            }
            Logger.logInfo("ASPEngineJ",
                    "onSurfaceTexture setTextureNativeSurface width:" + textureView.getWidth() + ",height:" + textureView.getHeight());
            nativeSetSurface(surface, textureView.getWidth(), textureView.getHeight());
        }
    }

    //ASP surface managements end
    ///////////////////////////////////

    /**
     * Release the engine.
     */
    private void release() {
        // The flag is checked and then set in two steps. The guard stops repeat calls that come
        // one after another, not two calls racing on different threads.
        if (released.get()) {
            return;
        }

        released.set(true);

        // CPD is stopped before the other helpers are disposed. stopCpd returns at once when CPD
        // was disabled.
        stopCpd();
        if (gestureDji != null) {
            gestureDji.dispose();
            gestureDji = null;
        }

        if (networkDetectionDji != null) {
            networkDetectionDji.dispose();
            networkDetectionDji = null;
        }

        if (windowViewDji != null) {
            windowViewDji.dispose();
            windowViewDji = null;
        }

        // Release the MediaStreamPlayer object
        if (mediaStreamPlayer != null) {
            mediaStreamPlayer.release();
            mediaStreamPlayer = null;
        }

        // The engine helper goes last, and its orientation listener is removed before dispose so
        // that no callback reaches this object during teardown.
        if (engineDji != null) {
            engineDji.setOrientationUpdateListener(null);
            engineDji.dispose();
            engineDji = null;
        }
    }

    private void notifyNetworkChange(int type, NetworkMonitor.NetworkInfo networkInfo) {
        nativeNotifyNetworkChange(type, networkInfo);
    }

    private Surface onAcquireVideoSurfaceCallback(boolean widthBigEnough, int width, int height) {
        Logger.logDebug("ASPEngineJ",
                "onAcquireVideoSurfaceCallback, not implemented yet");
        return null;
    }

    /**
     * Takes effect only before the libraries are loaded. It is static, so it affects every engine
     * created afterwards, and it is read by the next loadNativeLibraries call.
     */
    public static void setLibraryPath(String path) {
        if (!nativeLibLoaded) {
            libraryPath = path;
        }
    }

    /* @throws Throwable the {@code Exception} raised by this method
     */
    @Override public void finalize() throws Throwable {
        super.finalize();

        // Garbage collection can reach dispose through finalize. release() is guarded by its flag,
        // but the remaining dispose steps run again each time.
        dispose();
    }

    /**
     * Loads the native libraries once per process, in dependency order. Failure of any required
     * library is caught and logged and leaves nativeLibLoaded false. The return value is the flag
     * itself, so a call made after an earlier success also returns true.
     */
    private boolean loadNativeLibraries() {
        Logger.logInfo("ASPEngineJ", "Native library loaded: " + nativeLibLoaded);
        if (!nativeLibLoaded) {
            try {
                // The default location loads a short list by library name. The custom path loads a
                // longer list of full file names in a fixed order, so that each library's
                // dependencies are already loaded.
                if (libraryPath == null) {
                    Logger.logInfo("ASPEngineJ", "Loading native libraries from default location.");
                    System.loadLibrary("c++_shared");
                    System.loadLibrary("crypto-1.1");
                    System.loadLibrary("ssl-1.1");
                    System.loadLibrary("ASPEngineN");
                    // This library is optional: a failure is logged as a warning and does not stop
                    // the remaining load steps.
                    try{
                        System.loadLibrary("sdwindow");
                    }catch (Throwable tr){
                        Logger.logWarning("ASPEngineJ", "can not find sdwindow.");
                        tr.printStackTrace();
                    }

                } else {
                    Logger.logInfo("ASPEngineJ", "Loading native libraries from " + libraryPath);

                    // Paths are built as libraryPath plus a separator plus the file name. Example:
                    // "/data/libs" gives "/data/libs/libssl-1.1.so".
                    final String libPath = libraryPath + File.separator;
                    System.load(libPath + "libintl.so");
                    System.load(libPath + "libffi.so");
                    System.load(libPath + "libiconv.so");
                    System.load(libPath + "libglib-2.0.so");
                    System.load(libPath + "libgthread-2.0.so");
                    System.load(libPath + "libgmodule-2.0.so");
                    System.load(libPath + "libgobject-2.0.so");
                    System.load(libPath + "libgio-2.0.so");

                    System.load(libPath + "libcrypto-1.1.so");
                    System.load(libPath + "libssl-1.1.so");

                    System.load(libPath + "libxdp.so");
                    System.load(libPath + "libsdlog.so");
                    System.load(libPath + "libtracer.so");
                    System.load(libPath + "libstreamingkit.so");
                    System.load(libPath + "libasp-client-sdk.so");
                    // CPD libs
                    try {
                        // The CPD libraries form one optional group. The first failure skips the
                        // rest of the group but not the core libraries that follow.
                        System.load(libPath + "libudisk.so");
                        System.load(libPath + "libvirtusbdrv.so");
                        System.load(libPath + "libcpd_sdk.so");
                        System.load(libPath + "libcpd_utils.so");
                        System.load(libPath + "libcpdproxy.so");
                        System.load(libPath + "liblocalnetproxy.so");
                        System.load(libPath + "libusbredirdrv.so");
                        System.load(libPath + "libusbredirmngdrv.so");
                        System.load(libPath + "libprinter.so");
                    } catch (Throwable e) {
                        Logger.logWarning("ASPEngineJ",
                                "Failed to load CPD related native libraries: " + e.getMessage());
                    }

                    System.load(libPath + "libASPEngineCore.so");

                    System.load(libPath + "libc++_shared.so");
                    System.load(libPath + "libASPEngineN.so");
                }

                // nativeInit runs only after every required library loaded, and the flag is set
                // only when it returns normally. Any Error, such as UnsatisfiedLinkError, or
                // Exception on the way leaves the flag false.
                nativeInit();
                nativeLibLoaded = true;
            } catch (Error e) {
                Logger.logError("ASPEngineJ", "Failed to load native libraries: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Logger.logError("ASPEngineJ", "Failed to load native libraries: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Logger.logWarning("ASPEngineJ",
                    "Native libraries have already been loaded!!!");
        }

        return nativeLibLoaded;
    }

    /**
     * Only a change of value is acted on. A negative pointer also releases the Java-side helpers,
     * while 0 or a positive value is just stored.
     */
    public void setNativeObjPtr(long nativePtr) {
        Logger.logInfo("ASPEngineJ", "setNativeObjPtr " + nativePtr);
        if (mNativeObjPtr != nativePtr) {
            mNativeObjPtr = nativePtr;
            if (nativePtr < 0) {
                release();
            }
        }
    }

    /**
     * Delegates socket binding to the network monitor and returns false when there is none.
     */
    public boolean bindNetwork(int networkType, String host) {
        if (networkMonitor != null) {
            return networkMonitor.bindSocketToNetwork(networkType, host);
        }
        return false;
    }

    /**
     * Tears down in a fixed order: it marks the engine disposed, drops the trace listener so that
     * sendTrace goes quiet, releases CpdHelper and the helpers, disposes native state, clears and
     * detaches every surface and holder callback, and stops network monitoring.
     */
    @Override
    public void dispose() {
        Logger.logDebug("ASPEngineJ", "dispose");
        disposed = true;
        // Clearing the trace listener first means the stopCpd traces sent during release() are not
        // delivered.
        traceListener = null;
        CpdHelper.getInstance().release();
        release();
        // Native disposal comes before the surfaces are cleared, so the native surface setters
        // below run after nativeDispose.
        nativeDispose();
        // Each attached view gets a null surface before its reference is dropped. SurfaceViews
        // also lose their holder callbacks, so later surface events do not reach this engine.
        if (textureView != null) {
            updateTextureSurface(null);
            textureView = null;
        }
        if (agTextureView != null) {
            updateAgTextureSurface(null);
            agTextureView = null;
        }
        if (videoSurfaceView != null) {
            refreshVideoSurface(true);
            videoSurfaceView.getHolder().removeCallback(videoSurfaceCallback);
            videoSurfaceView = null;
        }
        if (agSurfaceView != null) {
            refreshAgSurface(true);
            agSurfaceView.getHolder().removeCallback(agSurfaceCallback);
            agSurfaceView = null;
        }
        // The monitor comes from a shared getInstance, and only this engine's listener is removed
        // before monitoring is stopped.
        if (networkMonitor != null) {
            networkMonitor.unregisterListener(networkChangeListener);
            networkMonitor.stopMonitor();
        }
    }

    /**
     * Attaches the video SurfaceView. It moves the holder callback from any previous view to the
     * new one, pushes the current surface at once, points CPD at the app's native library
     * directory, and re-initialises PermissionsManager. Passing null detaches the old view and
     * sends nothing to native code.
     */
    @Override
    public void setSurface(SurfaceView surfaceView) {
        Logger.logInfo("ASPEngineJ", "setSurface " + surfaceView);
        // The WindowManager is taken from the first non-null view passed to any surface setter and
        // kept after that. The orientation code in videoSurfaceCallback depends on it.
        if (windowManager == null && surfaceView != null) {
            windowManager =
                    (WindowManager)surfaceView.getContext().getApplicationContext().getSystemService(
                            Context.WINDOW_SERVICE);
        }
        if (videoSurfaceView != null) {
            videoSurfaceView.getHolder().removeCallback(videoSurfaceCallback);
        }
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(videoSurfaceCallback);
        }
        videoSurfaceView = surfaceView;
        // The surface is pushed right away because surfaceCreated may already have fired before
        // the callback was added. An uncreated or invalid surface is sent as null.
        refreshVideoSurface(false);

        // video surface changed, cpd set native lib path.
        if (cpdDji != null && !cpdDisabled && videoSurfaceView != null) {
            // CPD needs the directory of the app's own native libraries. It is taken from the
            // view's application info each time a view is attached.
            cpdDji.setNativeLibPath(videoSurfaceView.getContext().getApplicationInfo().nativeLibraryDir);
        }

        if (videoSurfaceView != null) {
            try {
                PermissionsManager.getInstance().init((Application)videoSurfaceView.getContext().getApplicationContext());
            } catch (Exception e) {
                Logger.logError("ASPEngineJ", "PermissionsManager init error");
            }
        }
    }

    /**
     * Returns the holder's surface even when it is not yet valid, and null only when no
     * SurfaceView is attached.
     */
    public Surface getSurface() {
        //only get surface if the video surface view exists and the holder is created.
        return (videoSurfaceView != null && videoSurfaceView.getHolder() != null) ?
               videoSurfaceView.getHolder().getSurface() : null;
    }

    @Override
    public void setTextureView(TextureView textureView, TextureView textureAgSurface) {
        // Only stores the two TextureViews and the WindowManager. Their surfaces reach native code
        // later through setTextureSurface and setAgTextureSurface, which ignore surfaces while the
        // matching view is null.
        Logger.logInfo("ASPEngineJ",
                "onSurface setTextureView " + textureView + ",textureAgSurface:" + textureAgSurface);
        this.textureView = textureView;
        this.agTextureView = textureAgSurface;
        if (this.windowManager == null && textureView != null) {
            this.windowManager =
                    (WindowManager)textureView.getContext().getApplicationContext().getSystemService(
                            Context.WINDOW_SERVICE);
        }

        // The ag TextureView is not used for the CPD library path or PermissionsManager; only the
        // video TextureView is.
        if (cpdDji != null && !cpdDisabled) {
            if (this.textureView != null) {
                cpdDji.setNativeLibPath(this.textureView.getContext().getApplicationInfo().nativeLibraryDir);
            }
        }

        if (this.textureView != null) {
            try {
                PermissionsManager.getInstance().init((Application)this.textureView.getContext().getApplicationContext());
            } catch (Exception e) {
                Logger.logError("ASPEngineJ", "PermissionsManager init error");
            }
        }

    }

    @Override
    public void setTextureSurface(Surface surface) {
        updateTextureSurface(surface);
    }

    @Override
    public void setAlignStreamResolutionWithSurfaceSize(boolean align) {
        Logger.logInfo("ASPEngineJ", "Align stream resolution with surface size " + align);
        engineDji.setAlignStreamResolutionWithSurfaceSize(align);
    }

    @Override
    public void setLocalWindowSize(int width, int height) {
        Logger.logInfo("ASPEngineJ",
                "setLocalWindowSize width: " + width + ", height: " + height);
        nativeSetLocalWindowSize(width, height);
    }

    @Override
    public void setAgTextureSurface(Surface surface) {
        updateAgTextureSurface(surface);
    }

    /**
     * Ag counterpart of setSurface. It moves agSurfaceCallback to the new view and pushes its
     * current surface, but does not touch CPD or PermissionsManager.
     */
    @Override
    public void setAgSurface(SurfaceView agSurfaceView) {
        Logger.logInfo("ASPEngineJ", "setAgSurface " + agSurfaceView);
        if (windowManager == null && agSurfaceView != null) {
            windowManager =
                    (WindowManager)agSurfaceView.getContext().getApplicationContext().getSystemService(
                            Context.WINDOW_SERVICE);
        }
        if (this.agSurfaceView != null) {
            this.agSurfaceView.getHolder().removeCallback(agSurfaceCallback);
        }
        if (agSurfaceView != null) {
            agSurfaceView.getHolder().addCallback(agSurfaceCallback);
        }
        this.agSurfaceView = agSurfaceView;
        // As with the video view, the surface is pushed immediately in case surfaceCreated already
        // happened before the callback was registered.
        refreshAgSurface(false);
    }

    /**
     * Starts a session from a base64 connection ticket. The ticket is decoded as INI text, and
     * host, port, token and TLS settings are read from its Desktop section. CPD is then registered
     * unless disabled, and nativeStart is called. A null config throws, and an empty ticket only
     * logs an error.
     */
    @Override
    public void start(final ConnectionConfig config) {
        if (config == null) {
            throw new RuntimeException("no connection config");
        }

        if (engineDji != null) {
            engineDji.setClientType(config.type);
        }

        // Local copies of the config fields. The traceId here is a local variable passed to
        // nativeStart, separate from the field used by sendTrace.
        String id = config.id;
        String appStreamUser = config.user;
        final String connectionTicket = config.connectionTicket;
        final boolean useVPC = config.useVPC;
        final String traceId = config.uuid;

        if (engineDji != null) {
            engineDji.setSdkStarttime(AspEngineUtils.timestamp);
        }

        // cpd impl,set native lib path.
        if (cpdDji != null && !cpdDisabled) {
            // The CPD native library path comes from the video SurfaceView's context when one is
            // attached, and otherwise from the application context.
            Context context = null;
            if (videoSurfaceView != null) {
                context = videoSurfaceView.getContext();
                cpdDji.setNativeLibPath(context.getApplicationInfo().nativeLibraryDir);
            } else if (appContext != null) {
                context = appContext;
                cpdDji.setNativeLibPath(context.getApplicationInfo().nativeLibraryDir);
            } else {
                Logger.logWarning("ASPEngineJ", "do not set native lib path to cpd, can not use cpd module!!");
            }
        }

        Logger.logInfo("ASPEngineJ", "start with ticket");
        if (connectionTicket != null && !connectionTicket.contentEquals("")) {
            if (TextUtils.isEmpty(id)) {
                Logger.logInfo("ASPEngineJ",
                        "the id of desktop is empty, it will impact statistics");
                // An empty desktop id becomes "0". desktopId is assigned before addCpd, so the CPD
                // init listener is registered under this value.
                id = "0";
            }

            desktopId = id;
            // the ticket is a base64 encoded ini document
            byte[] res = Base64.decode(connectionTicket, Base64.DEFAULT);
            // The decoded bytes are turned into a String, re-encoded as UTF-8 and decoded again.
            // The result is then read as an INI document.
            byte[] bytes = new String(res).getBytes(Charset.forName("UTF-8"));
            String decoded = new String(bytes);
            StringReader sr = new StringReader(decoded);
            try {
                BasicProfile profile = new Wini(sr);
                // TLS is forced only when ForceTlsType is exactly "1". Any other value gives
                // false.
                boolean forceTls = profile.fetch("Desktop", "ForceTlsType").contentEquals("1");
                // The gateway token is the concatenation of the two token parts, in order.
                // Example: parts "ab" and "cd" give "abcd".
                final String token =
                        profile.fetch("Desktop", "GWTokenPart1") + profile.fetch("Desktop", "GWTokenPart2");

                // useVPC selects the VPC endpoint as host instead of the gateway domain address.
                // The single GatewayPort value is passed as both the HTTP and the UDP port below.
                final String serverHost = useVPC ? profile.fetch("Desktop", "VPCEndpoint") : profile.fetch("Desktop", "GatewayDomainAddress");
                final String serverPort = profile.fetch("Desktop", "GatewayPort");
                profile.fetch("Desktop", "GatewayWssPort");

                Logger.logInfo("ASPEngineJ",
                        "startWidthTicket");
                if (TextUtils.isEmpty(id)) {
                    Logger.logInfo("ASPEngineJ",
                            "the id of desktop is empty, it will impact statistics");
                    id = "0";
                }

                // addCpd runs before nativeStart, so the CPD status callback is registered before
                // the session starts.
                if (!cpdDisabled) {
                    addCpd();
                }
                // send start order to native
                nativeStart(id, appStreamUser, serverHost, serverPort, serverPort, "",
                        token, forceTls, connectionTicket, traceId, useVPC, cpdDisabled);
                // stopped is cleared only after nativeStart is called without an IOException from
                // INI parsing. A failed parse leaves the engine in its previous state.
                stopped = false;
            } catch (IOException e) {
                Logger.logError("ASPEngineJ",
                        "Failed to start engine due to exception: " + e.getMessage());
                e.printStackTrace();
            }

            sr.close();
        } else {
            Logger.logError("ASPEngineJ",
                    "Can not start engine without providing connection ticket!");
        }
    }

    /**
     * Starts a session from explicit host, ports and token, with no ticket. nativeStart gets an
     * empty ticket and useVpc false. Otherwise this overload follows the same order as the ticket
     * path: client type, CPD library path, addCpd, then nativeStart.
     */
    @Override
    public void start(final IPConnectionConfig config) {
        if (config == null) {
            throw new RuntimeException("no connection config");
        }

        if (engineDji != null) {
            engineDji.setClientType(config.type);
        }

        String id =  config.id;
        final String host = config.host;
        final String httpPort = config.port;
        final String udpPort = config.udpPort;
        final String token = config.token;
        final boolean enableTLS = config.enableTls;
        final String traceId = config.uuid;

        Logger.logInfo("ASPEngineJ", "start");
        if (TextUtils.isEmpty(id)) {
            Logger.logInfo("ASPEngineJ",
                    "the id of desktop is empty, it will impact statistics");
            id = "0";
        }

        // desktopId is set before addCpd because the CPD init listener is keyed by it.
        desktopId = id;
        if (cpdDji != null && !cpdDisabled) {
            Context context = null;
            if (videoSurfaceView != null) {
                context = videoSurfaceView.getContext();
                cpdDji.setNativeLibPath(context.getApplicationInfo().nativeLibraryDir);
            } else if (appContext != null) {
                context = appContext;
                cpdDji.setNativeLibPath(context.getApplicationInfo().nativeLibraryDir);
            } else {
                Logger.logWarning("ASPEngineJ", "do not set native lib path to cpd, can not use cpd module!!");
            }
        }

        if (!cpdDisabled) {
            addCpd();
        }
        // send start order to native
        nativeStart(desktopId, "", host, httpPort, udpPort, "",
                    token, enableTLS, "", traceId, false, cpdDisabled);
        stopped = false;
    }

    @Override
    public void stop() {
        Logger.logInfo("ASPEngineJ", "stop");
        // The flag is set before nativeStop so that surfaceChanged callbacks arriving during
        // shutdown no longer report orientation.
        stopped = true;
        nativeStop();
    }

    @Override
    public void setVPNOption(String server, String user, String password, String serverKey) {
        nativeSetVPNOption(server, user, password, serverKey);
    }

    /**
     * engineDji is used without a null check here, so this requires a successful native load.
     */
    @Override
    public void setCloudOrientation(ScreenRotation screenOrientation) {
        engineDji.setOrientation(screenOrientation);
    }

    @Override
    public void onScreenRotaionChange(int rotaion) {
        CpdHelper.getInstance().setLogLevel(rotaion);
    }

    @Override
    public void enableStatistics(boolean enable, boolean debug) {
        Logger.logInfo("ASPEngineJ", "enableStatistics " + enable);
        nativeEnableStatistics(enable, debug);
    }

    @Override
    public void enableDesktopMode(boolean enable) {
        Logger.logInfo("ASPEngineJ", "enableDesktopMode " + enable);
        nativeEnableDesktopMode(enable);
    }

    @Override
    public boolean enableMouseMode(boolean enable) {
        Logger.logInfo("ASPEngineJ", "enableMouseMode " + enable);
        return nativeEnableMouseMode(enable);
    }

    @Override
    public boolean setMouseModeType(ASPMouseMode mode) {
        return nativeSetMouseMode(mode.getValue());
    }

    @Override
    public boolean supportMouseWheelSingleHanded() {
        return nativeSupportMouseWheelSingleHanded();
    }

    @Override
    public void enableDesktopGesture(boolean forbidden) {
        Logger.logInfo("ASPEngineJ", "enableDesktopGesture " + forbidden);
        if (engineDji != null) {
            engineDji.enableDesktopGesture(forbidden);
        }
    }

    @Override
    public void setToQualityFirst() {
        if (engineDji != null) {
            engineDji.setToQualityFirst();
        }
    }

    @Override
    public void setToFpsFirst() {
        if (engineDji != null) {
            engineDji.setToFpsFirst();
        }
    }

    @Override
    public void setToSmartMode() {
        if (engineDji != null) {
            engineDji.setToSmartMode();
        }
    }

    @Override
    public void toggleServerCursorMode(boolean enabled) {
    }

    @Override
    public void setGraphicsBitrate(int bitrateMbps) {
        if (engineDji != null) {
            engineDji.setGraphicsBitrate(bitrateMbps);
        }
    }

    @Override
    public void setToCustomPicture(int width, int height) {
        setToCustomPicture(width, height, ASPFlowType.FLOW_TYPE_UNSET);
    }

    @Override
    public void setToCustomPicture(int width, int height, ASPFlowType flowType) {
        if (engineDji != null) {
            engineDji.setToCustomPicture(width, height, flowType.getValue());
        }
    }

    /**
     * Only sets the preference. It is read later when the CPD status callback reaches status 0.
     */
    @Override
    public void enableSDKLoadCpdToStart(boolean enable) {
        this.cpdLoadOnStart = enable;
    }

    @Override
    public void mute(boolean mute) {
        Logger.logInfo("ASPEngineJ", "mute " + mute);
        if (engineDji != null) {
            engineDji.mute(mute);
        }
    }

    @Override
    public void requestIFrame() {
        Logger.logInfo("ASPEngineJ", "Request a new video IFrame");
        if (engineDji != null) {
            engineDji.requestIFrame();
        }
    }

    /**
     * Translates an Android key event into ASP key events. It drops volume keys for non-Android
     * guests, maps the mouse back button to the secondary button, sends any shift release or
     * temporary ctrl press that ASPEventsConverter asks for, updates lock modifiers, sends the
     * key, and finally releases the temporary ctrl keys.
     */
    @Override
    public boolean sendKeyboardEvent(KeyEvent keyEvent) {
        Logger.logInfo("ASPEngineJ", "sendKeyboardEvent  " + keyEvent.toString());
        // For guests other than Android, volume up, down and mute are not forwarded, and false is
        // returned.
        if (!"android".equalsIgnoreCase(guestOsType) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE)) {
           return false;
        }
        // A back key coming from a mouse becomes a secondary-button press or release. The press
        // carries the secondary button state, and the release carries 0.
        if (keyEvent.getSource() == InputDevice.SOURCE_MOUSE) {
            Logger.logDebug("ASPEngineJ", String.format("sendKeyboardEvent: Mouse button code:%d, action:%d", keyEvent.getKeyCode(), keyEvent.getAction()));
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // the back key of a mouse is sent as its secondary button
                nativeSendMouseButtonEvent(ASPEventsConverter.getAspMouseButton(MotionEvent.BUTTON_SECONDARY), keyEvent.getAction()==KeyEvent.ACTION_DOWN?ASPEventsConverter.getAspMouseButtonState(MotionEvent.BUTTON_SECONDARY):0,
                        keyEvent.getAction() == KeyEvent.ACTION_DOWN, AspSource.SOURCE_MOUSE.getValue(), true);
                return true;
            }
        }

        // Shift releases are sent before the key itself, as ASPEventsConverter decides for this
        // event.
        if (ASPEventsConverter.needReleaseShiftLeft(keyEvent)) {
            nativeSendKeyEvent(ASPEventsConverter.getAspKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT), false);
        }

        if (ASPEventsConverter.needReleaseShiftRight(keyEvent)) {
            nativeSendKeyEvent(ASPEventsConverter.getAspKeyCode(KeyEvent.KEYCODE_SHIFT_RIGHT), false);
        }

        boolean ctrlLeft = false;
        boolean ctrlRight = false;
        // A ctrl key pressed here is remembered in ctrlLeft/ctrlRight so that the matching release
        // is sent after the key.
        if (ASPEventsConverter.needPressCtrlLeft(keyEvent)) {
            Logger.logInfo("ASPEngineJ", "need aaa CtrlL Downn  ");
            ctrlLeft = true;
            nativeSendKeyEvent(ASPEventsConverter.getAspKeyCode(KeyEvent.KEYCODE_CTRL_LEFT), true);
        }

        if (ASPEventsConverter.needPressCtrlRight(keyEvent)) {
            Logger.logInfo("ASPEngineJ", "need add  CtrlR Downn  ");
            ctrlRight = true;
            nativeSendKeyEvent(ASPEventsConverter.getAspKeyCode(KeyEvent.KEYCODE_CTRL_RIGHT), true);
        }


        int keyCode = keyEvent.getKeyCode();

        // Raw key-code conversion is used for keyboard-source events on devices passing the
        // AspEngineUtils vendor check, and for any Android guest.
        boolean rawkeyboard = AspEngineUtils.isXiaomi() && keyEvent.getSource() == InputDevice.SOURCE_KEYBOARD;
        boolean isAndroidGuest = "android".compareToIgnoreCase(guestOsType) == 0;
        int aspKeyCode = ASPEventsConverter.convertKeyCode(rawkeyboard || isAndroidGuest, keyCode);
        int keyEventAction = keyEvent.getAction();

        // Only down and up with a known ASP code are sent. A code of 0, or another action such as
        // ACTION_MULTIPLE, returns false with only a log line.
        if (aspKeyCode != 0 && (keyEventAction == KeyEvent.ACTION_DOWN || keyEventAction == KeyEvent.ACTION_UP)) {
            // Lock states are packed as scroll lock 1, num lock 2, caps lock 4. Example: num lock
            // and caps lock on gives 6. They are sent to the engine before every forwarded key.
            int modifiers = (keyEvent.getMetaState() & KeyEvent.META_SCROLL_LOCK_ON) != 0 ? 1 : 0;
            modifiers |= (keyEvent.getMetaState() & KeyEvent.META_NUM_LOCK_ON) != 0 ? 2 : 0;
            modifiers |= (keyEvent.getMetaState() & KeyEvent.META_CAPS_LOCK_ON) != 0 ? 4 : 0;
            setKeyboardLockModifiers(modifiers, null);
            boolean rval = nativeSendKeyEvent(aspKeyCode, keyEventAction == KeyEvent.ACTION_DOWN);

            // The key's own result is returned, and the ctrl releases are sent afterwards without
            // affecting it.
            if (ctrlLeft) {
                Logger.logInfo("ASPEngineJ", "need add CtrlL Up  ");
                nativeSendKeyEvent(ASPEventsConverter.getAspKeyCode(KeyEvent.KEYCODE_CTRL_LEFT), false);
            }

            if ( ctrlRight) {
                Logger.logInfo("ASPEngineJ", "neeed ass CtrlR Up  ");
                nativeSendKeyEvent(ASPEventsConverter.getAspKeyCode(KeyEvent.KEYCODE_CTRL_RIGHT), false);
            }

            return rval;
        } else {
            Logger.logInfo("ASPEngineJ", "aspKeyCode maybe 0 ");
        }
        return false;
    }

    @Override
    public void sendKeyboardEvent(KeyEvent event, IRemoteResult callback) {
    }

    @Override
    public void setKeyboardLockModifiers(int lockModifiers, IRemoteResult callback) {
        if (engineDji != null) {
            engineDji.setKeyboardLockModifiers(lockModifiers);
        }
    }

    @Override
    public boolean sendMouseEvent(float screenX, float screenY, float wheelDeltaX, float wheelDeltaY, int code, int buttonCode, int buttonStates) {
        // Short form that treats the event as coming from a mouse in absolute mode.
        return sendMouseEvent(screenX, screenY, wheelDeltaX, wheelDeltaY, code, buttonCode, buttonStates, AspSource.SOURCE_MOUSE, false);
    }

    @Override
    public boolean sendMouseEvent(float screenX, float screenY, float wheelDeltaX, float wheelDeltaY, int code, int buttonCode, int buttonStates, AspSource mouseSource, boolean isRelativeMode) {
        // Dispatches on the MotionEvent action code. Moves and hovers send integer-truncated
        // positions, presses and releases send float positions with the button, and scroll sends
        // integer wheel deltas. Unlisted codes send nothing, and the method returns true in every
        // case.
        switch (code) {
            case MotionEvent.ACTION_MOVE: {
                nativeSendMouseMoveEvent((int)screenX, (int)screenY, ASPEventsConverter.getAspMouseButtonState(buttonStates), mouseSource.getValue(), isRelativeMode);
                break;
            }
            // CANCEL is handled like UP, so a cancelled press still reaches the remote as a
            // release.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                nativeSendMouseButtonEventAxis(ASPEventsConverter.getAspMouseButton(buttonCode), ASPEventsConverter.getAspMouseButtonState(buttonStates), false,screenX, screenY, mouseSource.getValue(), isRelativeMode);
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                nativeSendMouseButtonEventAxis(ASPEventsConverter.getAspMouseButton(buttonCode), ASPEventsConverter.getAspMouseButtonState(buttonStates), true, screenX, screenY, mouseSource.getValue(), isRelativeMode);
                break;
            }
            case MotionEvent.ACTION_BUTTON_PRESS: {
                nativeSendMouseButtonEventAxis(ASPEventsConverter.getAspMouseButton(buttonCode), ASPEventsConverter.getAspMouseButtonState(buttonStates), true, screenX, screenY, mouseSource.getValue(), isRelativeMode);
                break;
            }
            case MotionEvent.ACTION_BUTTON_RELEASE: {
                nativeSendMouseButtonEventAxis(ASPEventsConverter.getAspMouseButton(buttonCode), ASPEventsConverter.getAspMouseButtonState(buttonStates), false, screenX, screenY, mouseSource.getValue(), isRelativeMode);
                break;
            }
            case MotionEvent.ACTION_SCROLL: {
                nativeSendMouseWheelEvent((int)(wheelDeltaX), (int)(wheelDeltaY), ASPEventsConverter.getAspMouseButtonState(buttonStates));
                break;
            }
            // Hover moves are skipped when buttonCode is 4 or 125; any other value is forwarded as
            // a plain move.
            case MotionEvent.ACTION_HOVER_MOVE: {
                if (buttonCode == 4 || buttonCode == 125) {
                    break;
                }
                nativeSendMouseMoveEvent((int)screenX, (int)screenY, ASPEventsConverter.getAspMouseButtonState(buttonStates), mouseSource.getValue(), isRelativeMode);
                break;
            }
        }

        return true;
    }

    /**
     * Builds button information for one MotionEvent, normalises wheel deltas and mouse source, and
     * forwards everything to the coordinate-based sendMouseEvent.
     */
    @Override
    public boolean sendMouseEvent(MotionEvent motionEvent, boolean isRelativeMode) {
        // mouseActions is shared across calls. It links an UP or CANCEL to the DOWN that started
        // the same gesture, through their common down time.
        HashMap<Long, ASPEventsConverter.MouseActionBean> actions = mouseActions;
        ASPEventsConverter.MouseActionBean bean;
        // On DOWN the whole button state is recorded as the acting button. A DOWN whose down time
        // is already in the map replaces the older entry.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            bean = new ASPEventsConverter.MouseActionBean();
            bean.downTime = motionEvent.getDownTime();
            bean.actionButton = motionEvent.getButtonState();
            bean.buttonState = motionEvent.getButtonState();
            actions.put(bean.downTime, bean);
        } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                && actions.containsKey(motionEvent.getDownTime())
                && (bean = actions.get(motionEvent.getDownTime())) != null) {
            // The release reports the button saved at press time, because the up event's own
            // button state may no longer include the released button. All pending entries are then
            // cleared, not just this one.
            bean.buttonState = motionEvent.getButtonState();
            actions.clear();
        } else {
            // Any other action gets a new bean. From API 23 the acting button comes from
            // getActionButton, and earlier levels fall back to the button state.
            bean = new ASPEventsConverter.MouseActionBean();
            bean.downTime = motionEvent.getDownTime();
            bean.buttonState = motionEvent.getButtonState();
            bean.actionButton = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? motionEvent.getActionButton() : motionEvent.getButtonState();
        }
        float hScroll = motionEvent.getAxisValue(MotionEvent.AXIS_HSCROLL);
        float vScroll = motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
        // Absolute mouse wins over relative mouse when both source flags match. Anything else is
        // reported as unknown.
        AspSource source = motionEvent.isFromSource(InputDevice.SOURCE_MOUSE) ? AspSource.SOURCE_MOUSE
                : motionEvent.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE) ? AspSource.SOURCE_MOUSE_RELATIVE : AspSource.SOURCE_UNKNOW;
        // Any non-zero scroll is reduced to one notch of ±120, keeping only its sign. Example:
        // vScroll 0.3 becomes 120, -2.0 becomes -120, and 0 stays 0.
        float wheelDeltaX = hScroll != 0.0F ? (hScroll > 0.0F ? 120.0F : -120.0F) : hScroll;
        float wheelDeltaY = vScroll != 0.0F ? (vScroll > 0.0F ? 120.0F : -120.0F) : vScroll;
        return sendMouseEvent(motionEvent.getX(), motionEvent.getY(), wheelDeltaX, wheelDeltaY, motionEvent.getAction(),
                bean.actionButton, bean.buttonState, source, isRelativeMode);
    }

    /**
     * Uses relative mode by default, unlike the coordinate overload, which defaults to absolute.
     */
    @Override
    public boolean sendMouseEvent(MotionEvent motionEvent) {
        return sendMouseEvent(motionEvent, true);
    }

    @Override
    public void sendMouseEvent(MotionEvent motionEvent, IRemoteResult callback) {
    }

    @Override
    public void sendTouchEvent(MotionEvent motionEvent, IRemoteResult callback) {
    }

    /**
     * Passes the event's own action index and no pointer filter, so every pointer up to the limits
     * in handleTouchEvent is sent.
     */
    @Override
    public boolean sendTouchEvent(MotionEvent motionEvent) {
        Logger.logDebug("ASPEngineJ",
                "actionIndex:" + motionEvent.getActionIndex() + "  motionEvent: " + motionEvent.toString());
        return handleTouchEvent(motionEvent.getActionIndex(), null, motionEvent);
    }

    /**
     * Lets the caller choose the acting pointer index and limit the event to certain pointer ids.
     * handleTouchEvent renumbers the ids it keeps.
     */
    @Override
    public boolean sendTouchEvent(int actionIndex, int[] pointerIds, MotionEvent motionEvent) {
        return handleTouchEvent(actionIndex, pointerIds, motionEvent);
    }

    @Override
    public boolean sendGamePadEvent(int code, String jsAction) {
        return false;
    }

    @Override
    public void sendGamePadEvent(String gamePadEvent, IRemoteResult callback) {
    }

    @Override
    public boolean sendGamePadConnected(int code, int deviceType) {
        return false;
    }

    @Override
    public boolean sendGamePadDisconnected(int code) {
        return false;
    }

    @Override
    public boolean sendJoystickPlugin(int deviceId) {
        Logger.logInfo("ASPEngineJ", "joystick plugin device id: " + deviceId);
        return nativeSendJoystickPlugin(deviceId);
    }

    private native boolean nativeSendJoystickPlugin(int deviceId);

    @Override
    public boolean sendJoystickUnplug(int deviceId) {
        Logger.logInfo("ASPEngineJ", "joystick unplug device id: " + deviceId);
        return nativeSendJoystickUnplug(deviceId);
    }

    private native boolean nativeSendJoystickUnplug(int deviceId);

    @Override
    public boolean sendJoystickKeyEvent(int deviceId, KeyEvent keyEvent) {
        // The L2 and R2 buttons are sent as full-scale trigger values, 1.0 on down and 0.0 on up,
        // instead of as key events. Other actions on those buttons fall through to a plain key
        // event.
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_L2: {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    return nativeSendJoystickTrigger(deviceId, true, 1.0f);
                } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    return nativeSendJoystickTrigger(deviceId, true, 0.0f);
                }
                break;
            }
            case KeyEvent.KEYCODE_BUTTON_R2: {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    return nativeSendJoystickTrigger(deviceId, false, 1.0f);
                } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    return nativeSendJoystickTrigger(deviceId, false, 0.0f);
                }
                break;
            }
        }
        // For the key event, any action other than ACTION_DOWN counts as a release.
        return nativeSendJoystickKeyEvent(deviceId, keyEvent.getAction() == KeyEvent.ACTION_DOWN, keyEvent.getKeyCode());
    }

    private native boolean nativeSendJoystickKeyEvent(int deviceId, boolean down, int keyCode);

    // axis 0, 1: l2 r2, 2, 3: ls, 4, 5: rs
    private float[] joystickAxes = new float[6];

    /**
     * Uses the event's X and Y axes as the left stick. The other overload takes the stick position
     * from the caller.
     */
    @Override
    public boolean sendJoystickMotionEvent(int deviceId, MotionEvent motionEvent) {
        return sendJoystickMotionEvent(deviceId, motionEvent, motionEvent.getAxisValue(MotionEvent.AXIS_X), motionEvent.getAxisValue(MotionEvent.AXIS_Y));
    }

    @Override
    public boolean sendJoystickMotionEvent(int deviceId, MotionEvent motionEvent, float x, float y) {
        // send when axis change
        float l2 = motionEvent.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        // A trigger is sent while it is pressed and once more when it returns to 0, because the
        // stored previous value is still positive then. Example: L2 reading 0.6 then 0 sends 0.6,
        // then 0, and after that nothing more until it is pressed again.
        float r2 = motionEvent.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        if (joystickAxes[0] > 0.0 || l2 > 0.0) {
            nativeSendJoystickTrigger(deviceId, true, l2);
        }
        joystickAxes[0] = l2;
        if (joystickAxes[1] > 0.0 || r2 > 0.0) {
            nativeSendJoystickTrigger(deviceId, false, r2);
        }
        joystickAxes[1] = r2;
        // Y is inverted before sending. The right stick's RZ axis below is inverted the same way,
        // while X and Z keep their sign.
        y = -y;
        // A stick is sent while any current or previous component is non-zero, which also sends
        // one final centred position after release.
        if (isAxisActive(joystickAxes[2]) || isAxisActive(joystickAxes[3]) || isAxisActive(x) || isAxisActive(y)) {
            nativeSendJoystickAxis(deviceId, true, x, y);
        }
        joystickAxes[2] = x;
        joystickAxes[3] = y;

        float rx = motionEvent.getAxisValue(MotionEvent.AXIS_Z);
        float ry = -motionEvent.getAxisValue(MotionEvent.AXIS_RZ);
        if (isAxisActive(joystickAxes[4]) || isAxisActive(joystickAxes[5]) || isAxisActive(rx) || isAxisActive(ry)) {
            nativeSendJoystickAxis(deviceId, false, rx, ry);
        }
        joystickAxes[4] = rx;
        joystickAxes[5] = ry;
        // Returns false even after sending axis or trigger data.
        return false;
    }

    /**
     * Counts an axis as active when its magnitude, scaled by 0x7FFF and truncated, is at least 1.
     * Example: 0.00002 scales to 0.65 and counts as idle, while 0.001 scales to 32 and counts as
     * active.
     */
    private boolean isAxisActive(float axis) {
        int v = (int)(Math.abs(axis) * 0x7FFF);
        return v > 0;
    }

    private native boolean nativeSendJoystickTrigger(int deviceId, boolean left, float value);

    private native boolean nativeSendJoystickAxis(int deviceId, boolean left, float x, float y);

    @Override
    public void sendClipboardType(ClipboardDataType dataType) {
        nativeSendClipboardType(dataType.getValue());
    }

    /**
     * Null text is dropped with a log line. Other text is sent as UTF-8 bytes with their byte
     * count, so "é" is sent as 2 bytes.
     */
    @Override
    public void sendClipboardContent(int preference, int clipId, String clipboardText) {
        if (clipboardText == null) {
            Logger.logInfo("ASPEngineJ",
                    "sendClipboardContent is null");
            return;
        }
        byte[] ba = clipboardText.getBytes(StandardCharsets.UTF_8);
        nativeSendClipboardContent(preference, clipId, ba, ba.length);
    }

    @Override
    public void setVideoProfile(int videoWidth, int videoHeight, int fps,
                                IRemoteResult callback) {
        Logger.logInfo("ASPEngineJ",
                "setVideoProfile w " + videoWidth + ", h " + videoHeight + ", f " + fps);
        nativeSetVideoProfile(videoWidth, videoHeight, fps, callback);
    }

    @Override
    public void setOverlayMode(boolean enable) {
        Logger.logInfo("ASPEngineJ", "setOverlayMode " + enable);
        nativeSetOverlayMode(enable);
    }

    /**
     * Values below 100 are rejected with a log line. Example: 90 is ignored, while 150 reaches
     * native code.
     */
    @Override
    public void setCloudScreenScale(int scale) {
        Logger.logInfo("ASPEngineJ", " setScreenNative scale " + scale);
        if (scale < 100) {
            Logger.logInfo("ASPEngineJ", " setScreenNative error, min scale value is 100");
            return;
        }
        nativeSetScreenNativeScale(scale);
    }

    @Override
    public void setSurfaceRotation(int surfaceOrientation) {
        nativeSetSurfaceRotation(surfaceOrientation);

    }

    @Override
    public void pause(IRemoteResult callback) {
        Logger.logInfo("ASPEngineJ", "pause");
        nativePause(callback);
    }

    @Override
    public void resume(IRemoteResult callback) {
        Logger.logInfo("ASPEngineJ", "resume");
        nativeResume(callback);
    }

    @Override
    public void rebind() {
        Logger.logInfo("ASPEngineJ", "rebind");
        nativeRebind();
    }

    @Override
    public void registerASPEngineListener(IASPEngineListener listener) {
        nativeRegisterASPEngineListener(listener);
    }

    @Override
    public void unregisterASPEngineListener(IASPEngineListener listener) {
        nativeUnregisterASPEngineListener(listener);
    }

    /**
     * The listener is kept here as well so that sendTrace can report CPD events through it, and it
     * is also registered with native code.
     */
    @Override
    public void registerASPEngineTraceListener(IASPEngineTraceListener listener) {
        this.traceListener = listener;
        nativeRegisterASPEngineTraceListener(listener);
    }

    /**
     * Clears the local listener whatever argument is passed, while native code is asked to remove
     * only that listener.
     */
    @Override
    public void unregisterASPEngineTraceListener(IASPEngineTraceListener listener) {
        this.traceListener = null;
        nativeUnregisterASPEngineTraceListener(listener);
    }

    @Override
    public void unregisterClipboardListener(IClipboardListener listener) {
        nativeUnregisterClipboardListener(listener);
    }

    @Override
    public void registerClipboardListener(IClipboardListener listener) {
        nativeRegisterClipboardListener(listener);
    }

    @Override
    public void setImeCommit(String text, IRemoteResult callback) {
        Logger.logInfo("ASPEngineJ", "setImeCommit: " + text);
        nativeSetImeCommit(text, callback);
    }

    @Override
    public void setImePreedit(String text, IRemoteResult callback) {
        nativeSetImePreedit(text, callback);
    }

    @Override
    public void setMouseModeCursorBitmap(Bitmap bitmap) {
        Logger.logInfo("ASPEngineJ", "setMouseModeCursorBitmap " + bitmap);
        nativeSetMouseModeCursorBitmap(bitmap);
    }

    @Override
    public boolean setImeStatus(int status) {
        return nativeSetImeStatus(status);
    }

    @Override
    public boolean setImeType(ASPIMEType type) {
        return nativeSetImeType(type.getValue());
    }

    @Override
    public void registerIMEListener(IIMEListener listener) {
        nativeRegisterIMEListener(listener);
    }

    @Override
    public void unregisterIMEListener(IIMEListener listener) {
        nativeUnregisterIMEListener(listener);
    }

    @Override
    public void registerCursorListener(ICursorListener listener) {
        nativeRegisterASPCursorListener(listener);
    }

    @Override
    public void unregisterCursorListener(ICursorListener listener) {
        nativeUnregisterASPCursorListener(listener);
    }

    @Override
    public void registerClipCursorListener(IClipCursorListener listener) {
        nativeRegisterASPClipCursorListener(listener);
    }

    @Override
    public void unregisterClipCursorListener(IClipCursorListener listener) {
        nativeUnregisterASPClipCursorListener(listener);
    }

    /**
     * Null and already-registered listeners are ignored. Otherwise one wrapper is created,
     * remembered, and registered with native code.
     */
    @Override
    public void registerStatisticsListener(IStatisticsListener listener) {
        if ((listener != null) && !statisticsListeners.containsKey(listener)) {
            StatisticsListenerWrapper wrapper = new StatisticsListenerWrapper(listener);
            statisticsListeners.put(listener, wrapper);
            nativeRegisterStatisticReportListener(wrapper);
        }
    }

    /**
     * Looks up the same wrapper that was registered so that native code can match it, then forgets
     * the mapping. Unknown listeners are ignored.
     */
    @Override
    public void unregisterStatisticsListener(IStatisticsListener listener) {
        if ((listener != null) && statisticsListeners.containsKey(listener)) {
            StatisticsListenerWrapper wrapper = statisticsListeners.get(listener);
            nativeUnregisterStatisticReportListener(wrapper);
            statisticsListeners.remove(listener);
        }
    }

    @Override
    public void registerAudioVolumeListener(IAudioVolumeListener listener) {
        // Not implemented
    }

    @Override
    public void unregisterAudioVolumeListener(IAudioVolumeListener listener) {
        // Not implemented
    }

    @Override
    public void registerResolutionUpdateListener(IResolutionUpdateListener listener) {
        nativeRegisterResolutionUpdateListener(listener);
    }

    @Override
    public void unregisterResolutionUpdateListener(IResolutionUpdateListener listener) {
        nativeUnregisterResolutionUpdateListener(listener);
    }

    @Override
    public void registerThumbnailListener(IThumbnailListener listener) {
        nativeRegisterASPThumbnailListener(listener);
    }

    @Override
    public void unregisterThumbnailListener(IThumbnailListener listener) {
        nativeUnregisterASPThumbnailListener(listener);
    }

    @Override
    public void registerExtDeviceListener(ExtDeviceListener listener) {
        CpdHelper.getInstance().registerExtDeviceListener(listener);
    }

    @Override
    public void unregisterExtDeviceListener(ExtDeviceListener listener) {
        CpdHelper.getInstance().unregisterExtDeviceListener(listener);
    }

    @Override
    public boolean checkCapability(ASPCapability capability) {
        return nativeCheckCapability(capability.getValue());
    }

    @Override
    public void sendClientInfo(String clientInfo) {
        Logger.logInfo("ASPEngineJ", "set client info: " + clientInfo);
        if (engineDji != null && clientInfo != null && !clientInfo.isEmpty()) {
            engineDji.sendClientInfo(clientInfo);
        }
    }

    @Override
    public void registerGestureListener(IGestureListener listener) {
        if (gestureDji != null) {
            gestureDji.addListener(listener);
        }
    }

    @Override
    public void unregisterGestureListener(IGestureListener listener) {
        if (gestureDji != null) {
            gestureDji.removeListener(listener);
        }
    }

    @Override
    public void changeShellSurfaceState(int id, AspShellSurfaceState state) {
        if (windowViewDji != null) {
            windowViewDji.changeShellSurfaceState(id, state);
        }
    }

    @Override
    public void registerWindowViewListener(IWindowViewListener listener) {
        if (windowViewDji != null) {
            windowViewDji.addListener(listener);
        }
    }

    @Override
    public void unregisterWindowViewListener(IWindowViewListener listener) {
        if (windowViewDji != null) {
            windowViewDji.removeListener(listener);
        }
    }

    @Override
    public void disableOrientationCloudControl(boolean disable) {
        nativeDisableOrientationCloudControl(disable);
    }

    /**
     * Only one orientation listener is held, and a new registration replaces the previous one.
     */
    @Override
    public void registerOrientationUpdateListener(IOrientationUpdateListener listener) {
        orientationListener = listener;
    }

    /**
     * The listener is cleared only when it is the one currently registered. Passing any other
     * listener leaves it in place.
     */
    @Override
    public void unregisterOrientationUpdateListener(IOrientationUpdateListener listener) {
        if (orientationListener == listener) {
            orientationListener = null;
        }
    }

    @Override
    public void registerNetworkDetectionListener(INetworkDetectionListener listener) {
        if (networkDetectionDji != null) {
            networkDetectionDji.addListener(listener);
        }
    }

    @Override
    public void unregisterNetworkDetectionListener(INetworkDetectionListener listener) {
        if (networkDetectionDji != null) {
            networkDetectionDji.removeListener(listener);
        }
    }

    @Override
    public void registerFileTransferListener(IFileTransferListener fileTransferListener) {
        if (engineDji != null) {
            engineDji.setFileTransferListener(fileTransferListener);
        }
    }

    @Override
    public void unregisterFileTransferListener(IFileTransferListener fileTransferListener) {
        if (engineDji != null) {
            engineDji.setFileTransferListener(null);
        }
    }

    @Override
    public void registerRequestSystemPermissionListener(IRequestSystemPermissionListener listener) {
        if (listener != null) {
            engineDji.setRequestSystemPermissionInterface(listener);
        }
    }

    @Override
    public void unregisterRequestSystemPermissionListener(IRequestSystemPermissionListener listener) {
        engineDji.unsetRequestSystemPermissionInterface(listener);
    }

    /**
     * Only applies in external-surface mode. With internalSurfaceMode true, or no engine, the
     * handler is silently not registered.
     */
    @Override
    public void registerVideoSurfaceHandler(ISurfaceHandler handler) {
        if (engineDji != null && !internalSurfaceMode) {
            engineDji.setSurfaceHandler(handler);
        }
    }

    @Override
    public void unregisterVideoSurfaceHandler(ISurfaceHandler handler) {
        if (engineDji != null && !internalSurfaceMode) {
            engineDji.unsetSurfaceHandler(handler);
        }
    }

    @Override
    public void setPlayerWindowSize(int windowWidth, int windowHeight) {
        if (engineDji != null) {
            engineDji.setSize(windowWidth, windowHeight);
        }
    }

    @Override
    public void unregisterRuntimeStatusInspector(IRuntimeStatusInspector inspector) {
        if (engineDji != null) {
            engineDji.removeListener(inspector);
        }
    }

    @Override
    public void registerRuntimeStatusInspector(IRuntimeStatusInspector inspector) {
        if (engineDji != null) {
            engineDji.addListener(inspector);
        }
    }

    /**
     * The channel is bound to engineDji before add. The result of add is returned. The channel is
     * bound even when engineDji is null.
     */
    @Override
    public boolean addDataChannel(DataChannel dataChannel) {
        Logger.logInfo("ASPEngineJ", "Add dc " + dataChannel.name());
        dataChannel.setup(engineDji);
        return dataChannel.add();
    }

    @Override
    public void removeDataChannel(DataChannel dataChannel) {
        Logger.logInfo("ASPEngineJ", "Remove dc " + dataChannel.name());
        dataChannel.remove();
    }

    /**
     * Releases any current player and installs the helper object of a new HelperMediaStreamPlayer
     * through mediaStreamPlayerDji. mediaStreamPlayer stays null afterwards, and the native result
     * is returned.
     */
    @Override
    public boolean setMediaStreamPlayer(MediaStreamPlayer player) {
        Logger.logInfo("ASPEngineJ",
                "Set media stream player null");
        if (mediaStreamPlayer != null) {
            mediaStreamPlayer.release();
            mediaStreamPlayer = null;
        }
        MediaStreamPlayer helperPlayer = new HelperMediaStreamPlayer();
        boolean ret = mediaStreamPlayerDji.setMediaStreamPlayer(helperPlayer.mHelper);
        if (ret) {
            mediaStreamPlayer = null;
        }
        return ret;
    }

    @Override
    public void setClientVersion(String version) {
        if (engineDji != null) {
            engineDji.setClientVersion(version);
        }
    }

    /**
     * Empty or null tokens are rejected with a log line before engineDji is used.
     */
    @Override
    public void reconnect(String token) {
        if (TextUtils.isEmpty(token)) {
            Logger.logError("ASPEngineJ", "reconnect token is null !");
            return;
        }
        engineDji.reconnect(token);
    }

    @Override
    public void cancelUploadFiles(int taskId) {
        engineDji.cancelUploadFiles(taskId);
    }

    @Override
    public int uploadApps(boolean overwrite, ArrayList<String> appPaths) {
        return engineDji.uploadApps(overwrite, appPaths);
    }

    @Override
    public int uploadFiles(ArrayList<String> filePaths, String destPath) {
        return engineDji.uploadFiles(filePaths, destPath);
    }

    @Override
    public void setThumbnailDisplay(int streamId, int width, int height) {
        nativeSetThumbnailDisplay(streamId, width, height);
    }

    @Override
    public void suspendThumbnailDisplay() {
        nativeSuspendThumbnailDisplay();
    }

    @Override
    public void resumeThumbnailDisplay() {
        nativeResumeThumbnailDisplay();
    }

    @Override
    public void setGroupControllerSize(int width, int height) {
        if (!cpdDisabled) return;
        nativeSetGroupControllerSize(width, height);
    }

    /**
     * Stored first so that touch and key handling use the new guest type even when no engine
     * exists. It is then forwarded to engineDji when present.
     */
    @Override
    public void setGuestOSType(String type) {
        guestOsType = type;
        if (engineDji != null) {
            engineDji.setGuestOSType(type);
        }
    }

    @Override
    public void setAllExternalStorageEnabled(boolean enabled) {
        CpdHelper.getInstance().setAllExternalStorageEnabled(enabled);
    }

    /**
     * Stores the traceId that enables sendTrace, routes CpdHelper traces through traceSender, and
     * takes part in the cpdStarted rendezvous. When the native status callback has already
     * arrived, CpdHelper is initialised here with the application context.
     */
    @Override
    public void startCpd(String traceId) {
        this.traceId = traceId;
        Logger.logInfo("ASPEngineJ", "to startCpd :" + cpdStarted + ",traceId:" + traceId);
        sendTrace("startCpd_" + cpdStarted, null);
        CpdHelper.getInstance().setTraceListener(traceSender);
        // cpdStarted true means the status-0 callback came first, so init happens now and the flag
        // resets. Otherwise the flag is set so that the callback performs the init later.
        if (cpdStarted) {
            cpdStarted = false;
            CpdHelper.getInstance().init(appContext, cpdDji, desktopId);
        } else {
            cpdStarted = true;
        }
    }

    /**
     * Traces the stop, resets the rendezvous flag, stops CpdHelper, unregisters the status
     * callback for desktopId, and disposes cpdDji. After this, cpdDji is null, and later CPD calls
     * that check it do nothing.
     */
    private void stopCpd() {
        if (cpdDisabled) return;
        sendTrace("stopCpd", null);
        cpdStarted = false;
        CpdHelper.getInstance().stop();
        if (cpdDji != null) {
            cpdDji.registerInitListener(desktopId, null);
            cpdDji.dispose();
            cpdDji = null;
        }
    }

    /**
     * Registers this engine with CPD for desktopId. It passes the preview setting to CpdHelper,
     * adds a port channel listener whose deinit triggers a new scan, and registers
     * cpdStatusCallback. It relies on desktopId having been set by the caller.
     */
    private void addCpd() {
        sendTrace("addCpd", null);
        CpdHelper.getInstance().setPreviewEnabled(this.cpdEnabled);
        if (cpdDji != null) {
            Logger.logInfo("ASPEngineJ",
                    "addCpd registerInitListener vmId: " + desktopId);
            cpdDji.registerPortChannelListener(new IPortChannelListener() {
                @Override
                public void onPortInit(String result) {
                    Logger.logInfo("ASPEngineJ", "addCpd onPortInit");
                    sendTrace("onPortInit", null);
                }

                @Override
                public void onPortDeinit(String result) {
                    Logger.logInfo("ASPEngineJ", "addCpd onPortDeinit");
                    sendTrace("onPortDeinit", null);
                    // After a port channel goes down, CpdHelper scans for devices again.
                    CpdHelper.getInstance().startScan();
                }
            });
            cpdDji.registerInitListener(desktopId, this.cpdStatusCallback);
        }
    }

    /**
     * Adapter passed to native code in place of the caller's IStatisticsListener. Each report
     * string is wrapped in a StatisticsInfo and forwarded. One wrapper exists per registered
     * listener, tracked in statisticsListeners.
     */
    public class StatisticsListenerWrapper {
        private IStatisticsListener mListener = null;

        public StatisticsListenerWrapper(IStatisticsListener listener) {
            mListener = listener;
        }


        public void onStatisticReportUpdate(String report) {
            Logger.logInfo("ASPEngineJ",
                    "onStatisticReportUpdate " + report);
            if (mListener != null) {
                IStatisticsListener.StatisticsInfo info = new IStatisticsListener.StatisticsInfo(report);
                mListener.onStatisticsInfoUpdate(info);
            }
        }
    }

    /**
     * Like addDataChannel: binds the channel to engineDji, then returns the result of add.
     */
    @Override
    public boolean addLyncChannel(LyncChannel lyncChannel){
        Logger.logInfo("ASPEngineJ", "Add lync channel " + lyncChannel.name());
        lyncChannel.setup(engineDji);
        return lyncChannel.add();
    }

    @Override
    public void removeLyncChannel(LyncChannel lyncChannel){
        Logger.logInfo("ASPEngineJ", "Remove lync " + lyncChannel.name());
        lyncChannel.remove();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PermissionsManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(Context context,int requestCode, String[] permissions, int[] grantResults) {
        PermissionsManager.getInstance().onRequestPermissionsResult(context,requestCode, permissions, grantResults);
    }

    private native void nativeSetVPNOption(String gw_host, String gw_port,
                                           String token, String extype);

    /**
     * cpdMode is 1 when CPD is disabled and 0 otherwise, as computed in init.
     */
    private final native void nativeSetup(boolean displayRotation, boolean customCapturer,boolean clipboard,int cpdMode);

    /**
     * The ticket path passes the same gateway port as httpPort and udpPort. The IP path passes its
     * configured ports, an empty ticket and useVpc false. Both pass an empty udpKey.
     */
    private native boolean nativeStart(String dektopId, String user, String host, String httpPort, String udpPort, String udpKey,
                                       String token, boolean forceTls, String ticket, String traceId, boolean useVpc, boolean disabledModule);

    private native void nativeStop();

    private native void nativePause(IRemoteResult callback);

    private native void nativeResume(IRemoteResult callback);

    private native void nativeRebind();

    private native void nativeEnableStatistics(boolean enable, boolean debug);

    private native void nativeEnableDesktopMode(boolean enable);

    private native boolean nativeEnableMouseMode(boolean enable);

    private native boolean nativeSetMouseMode(int modeType);

    private native boolean nativeSupportMouseWheelSingleHanded();

    private native void nativeDisableOrientationCloudControl(boolean disable);

    private final native boolean nativeSetLocalWindowSize(int width, int height);

    private native boolean nativeSendMouseButtonEvent(int ASPMouseButton,
            int ASPMouseButtonState,
            boolean buttonDown,
            int mouseSource,
            boolean relative);

    private native boolean nativeSendMouseButtonEventAxis(int ASPMouseButton,
            int ASPMouseButtonState,
            boolean buttonDown,
            float x,
            float y,
            int mouseSource,
            boolean relative);

    private native boolean nativeSendMouseMoveEvent(int x, int y, int ASPMouseButtonState, int mouseSource, boolean relative);

    private native boolean nativeSendMouseWheelEvent(int wheelDeltaX, int wheelDeltaY, int ASPMouseButtonState);

    /**
     * pointers holds 6 shorts per pointer, in the order built by handleTouchEvent. pointerId
     * carries the acting index, and pointerCount bounds the valid entries.
     */
    private native boolean nativeSendTouchEvent(byte pointerCount, byte action, byte pointerId, short[] pointers, boolean finger);

    private native boolean nativeSendKeyEvent(int rawKeyCode, boolean keyDown);


    private native void nativeSendClipboardType(int dataType);

    // clipboard support
    private native void nativeSendClipboardContent(int preference, int clipId, byte[] clipboardArray, int len);

    private native void nativeSetThumbnailDisplay(int streamId, int width, int height);

    private native void nativeSuspendThumbnailDisplay();

    private native void nativeResumeThumbnailDisplay();

    private native void nativeSetGroupControllerSize(int width, int height);

    private native void nativeSetSurfaceRotation(int surfaceOrientaion);

    private native void nativeSetVideoProfile(int videoWidth, int videoHeight, int fps,
            IRemoteResult callback);

    /**
     * Receives null to detach the surface. Width and height come from the attached view.
     */
    private final native boolean nativeSetSurface(Surface surface, int width, int height);

    private final native boolean nativeSetAgSurfae(Surface surface, int width, int height);

    private native void nativeSetScreenNativeScale(int scale);

    private native void nativeSetOverlayMode(boolean isOverlay);

    // IME
    private native void nativeSetImeCommit(String str, IRemoteResult callback);

    private native void nativeSetImePreedit(String str, IRemoteResult callback);

    private native void nativeSetMouseModeCursorBitmap(Bitmap head);

    private native boolean nativeSetImeStatus(int status);

    private native boolean nativeSetImeType(int type);

    private native void nativeRegisterASPEngineListener(IASPEngineListener listener);

    private native void nativeRegisterASPEngineTraceListener(IASPEngineTraceListener listener);

    private native void nativeUnregisterASPEngineListener(IASPEngineListener listener);

    private native void nativeUnregisterASPEngineTraceListener(IASPEngineTraceListener listener);

    private native void nativeRegisterClipboardListener(IClipboardListener listener);

    private native void nativeUnregisterClipboardListener(IClipboardListener listener);

    /**
     * Called once by loadNativeLibraries right after the libraries load. Its normal return is what
     * sets nativeLibLoaded.
     */
    private static final native void nativeInit();

    private final native void nativeFinalize();

    private native void nativeDispose();

    private native void nativeRegisterASPCursorListener(ICursorListener listener);

    private native void nativeUnregisterASPCursorListener(ICursorListener listener);

    private native void nativeRegisterASPClipCursorListener(IClipCursorListener listener);

    private native void nativeUnregisterASPClipCursorListener(IClipCursorListener listener);

    private native void nativeRegisterIMEListener(IIMEListener eventListener);

    private native void nativeUnregisterIMEListener(IIMEListener eventListener);

    private native void nativeRegisterResolutionUpdateListener(
            IResolutionUpdateListener eventListener);

    private native void nativeUnregisterResolutionUpdateListener(
            IResolutionUpdateListener eventListener);

    private native void nativeRegisterASPThumbnailListener(IThumbnailListener eventListener);

    private native void nativeUnregisterASPThumbnailListener(IThumbnailListener eventListener);

    private native void nativeRegisterStatisticReportListener(StatisticsListenerWrapper listener);

    private native void nativeUnregisterStatisticReportListener(
            StatisticsListenerWrapper listener);

    private native boolean nativeCheckCapability(int capability);

    private native void nativeNotifyNetworkChange(int networkState, NetworkMonitor.NetworkInfo networkInfo);

    private native void nativeSetDumpPath(String workDir);

    private native void nativeWriteCameraStreamData(String deviceId, byte[] data, int len);

    private native void nativeSetMaxSupportedVideoResolution(String codecType, int maxWidth, int maxHeight);
}
