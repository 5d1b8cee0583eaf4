/*
 * Hosts a remote-desktop stream inside an Android FrameLayout. It creates or binds an IASPEngine
 * and gives it either a SurfaceView pair or a TextureView pair as output. It forwards local touch,
 * mouse, joystick, key and clipboard input to the engine, and mirrors most of that input to an
 * optional GroupController. start() reads a Bundle of CONFIG_ keys and builds or reuses the
 * engine, stop() detaches listeners but keeps the engine, and dispose() tears everything down.
 * ASPEngineDelegate caches settings, listeners and channels so applyConfiguration() can replay
 * them onto whichever engine is bound, while engine callbacks drive the scaling and panning of
 * contentLayout.
 */
package com.aliyun.wuying.aspsdk.aspengine.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.aliyun.wuying.aspsdk.aspengine.ASPCapability;
import com.aliyun.wuying.aspsdk.aspengine.ASPFlowType;
import com.aliyun.wuying.aspsdk.aspengine.ASPIMEType;
import com.aliyun.wuying.aspsdk.aspengine.ASPMouseMode;
import com.aliyun.wuying.aspsdk.aspengine.AspClientType;
import com.aliyun.wuying.aspsdk.aspengine.ClipboardData;
import com.aliyun.wuying.aspsdk.aspengine.ClipboardDataType;
import com.aliyun.wuying.aspsdk.aspengine.ConnectionConfig;
import com.aliyun.wuying.aspsdk.aspengine.DataChannel;
import com.aliyun.wuying.aspsdk.aspengine.IASPEngine;
import com.aliyun.wuying.aspsdk.aspengine.IASPEngineListener;
import com.aliyun.wuying.aspsdk.aspengine.IASPEngineTraceListener;
import com.aliyun.wuying.aspsdk.aspengine.IClipCursorListener;
import com.aliyun.wuying.aspsdk.aspengine.IClipboardListener;
import com.aliyun.wuying.aspsdk.aspengine.IDeviceChangeListener;
import com.aliyun.wuying.aspsdk.aspengine.IFileTransferListener;
import com.aliyun.wuying.aspsdk.aspengine.IGestureListener;
import com.aliyun.wuying.aspsdk.aspengine.IIMEListener;
import com.aliyun.wuying.aspsdk.aspengine.INetworkDetectionListener;
import com.aliyun.wuying.aspsdk.aspengine.IOrientationUpdateListener;
import com.aliyun.wuying.aspsdk.aspengine.IPConnectionConfig;
import com.aliyun.wuying.aspsdk.aspengine.IRemoteResult;
import com.aliyun.wuying.aspsdk.aspengine.IRequestSystemPermissionListener;
import com.aliyun.wuying.aspsdk.aspengine.IResolutionUpdateListener;
import com.aliyun.wuying.aspsdk.aspengine.IRuntimeStatusInspector;
import com.aliyun.wuying.aspsdk.aspengine.IStatisticsListener;
import com.aliyun.wuying.aspsdk.aspengine.ISurfaceHandler;
import com.aliyun.wuying.aspsdk.aspengine.IWindowViewListener;
import com.aliyun.wuying.aspsdk.aspengine.LyncChannel;
import com.aliyun.wuying.aspsdk.aspengine.MediaStreamPlayer;
import com.aliyun.wuying.aspsdk.aspengine.ScreenRotation;

import app.camera.ExtDeviceListener;
import app.permission.PermissionsManager;
import app.engine.util.AspEngineUtils;
import app.engine.util.Logger;
import app.engine.util.Md5Utils;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.stream.input.RedundantKeyboardEventFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.FutureTask;

/**
 * start, stop, bindASPEngine and resumeASPEngine synchronize on the view instance, as do joystick
 * plug and unplug. The press snapshot used for IME sync has its own syncLock, because several
 * input paths write it.
 */
public class StreamView extends FrameLayout {
    /**
     * Keys read from the Bundle passed to start(). When CONFIG_CONNECTION_TICKET is present, the
     * desktop id, ticket, VPC flag, user and uuid build a ConnectionConfig. Otherwise host, port,
     * token, TLS and uuid build an IPConnectionConfig, with the same port used for TCP and UDP.
     */
    public static final String CONFIG_HOST_ADDRESS = "host";
    public static final String CONFIG_PORT = "port";
    public static final String CONFIG_TOKEN = "token";
    public static final String CONFIG_USE_TLS = "tls";
    public static final String CONFIG_CA_FILE_PATH = "ca";
    public static final String CONFIG_DESKTOP_ID = "id";
    public static final String CONFIG_CONNECTION_TICKET = "ticket";
    public static final String CONFIG_USE_VPC = "vpc";

    /**
     * Engine options read by start(): statistics flags, builder flags (VD agent check, RTC,
     * permission request, system max resolution, GL cursor, orientation change) and client type.
     * Changing the VD agent or RTC flag between two starts forces a newly built engine.
     */
    public static final String CONFIG_ENABLE_STATISTICS = "perf_stat";
    public static final String CONFIG_ENABLE_GUEST_INFO = "guest_info";
    public static final String CONFIG_ENABLE_VDAGENT_CHECK = "vdagent";
    public static final String CONFIG_CLIENT_TYPE = "clientType";
    public static final String CONFIG_PREFER_RTC_TRANSPORT = "rtc";
    public static final String CONFIG_USER = "user";
    public static final String CONFIG_UUID = "uuid";
    public static final String CONFIG_TAKE_PERMISION_REQ = "takePermissionReq";
    public static final String CONFIG_ALIGN_SYSTEM_MAX_VIDEO_RESOLUTION = "align_sys_max_vid_res";
    public static final String CONFIG_DISABLE_ORIENTATION_CLOUD_CONTROL =  "disable_orientation_cloud_control";
    public static final String CONFIG_ENABLE_GL_CURSOR =  "enable_turbo_cursor";
    public static final String CONFIG_ENALBE_SCREEN_ORIENTATION_CHANGE =  "enable_screen_orientation_change";

    /**
     * These fields are static, so every StreamView shares them. applyScaleType writes them, and
     * applyScale and the pinch handler use them as lower bounds for zoom.
     */
    private static float fitScale = 1.0f;
    private static float minScaleX = 1.0f;
    private static float minScaleY = 1.0f;

    /**
     * Last display rotation sent to the engine; the rotation sensor listener compares the current
     * rotation against it.
     */
    private int rotation;
    private InputManager inputManager;
    private boolean loadCpdToStart = true;
    private IASPEngine.Builder engineBuilder = null;
    private IASPEngine engine = null;

    /**
     * The layout holds two output pairs, SurfaceViews and TextureViews, each with a video view and
     * an overlay ("ag") view. textureViewEnabled decides which pair is visible and handed to the
     * engine. The field starts true, but initView switches to the SurfaceView pair.
     */
    private SurfaceView agSurfaceView = null;
    private SurfaceView surfaceView = null;
    private TextureView textureView = null;
    private TextureView agTextureView = null;
    private boolean textureViewEnabled = true;

    private FrameLayout contentLayout = null;
    private ScaleType scaleType = ScaleType.FILL_STREAM_VIEW;
    /**
     * Stream size from the last resolution update. -1 means unknown, and applyScaleType does
     * nothing until both values are positive. stop and dispose reset them to -1.
     */
    private int remoteWidth = -1;
    private int remoteHeight = -1;
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Anchor y for turning vertical drags into wheel events, shared by the touch listener and
     * onTranslate. -1 means no anchor is set, so the next move only records a position.
     */
    private int wheelMoveY = 0;
    private boolean vdAgentEnabled = true;
    private boolean rtcEnabled = true;
    private DesktopCursorController inputController = null;
    /**
     * Relative mouse mode is wanted when the app enabled it or the remote requested it. It is
     * blocked while forceCloseRelativeMouse is set, which happens when the IME view gains focus.
     */
    private boolean relativeMouseEnabled = false;
    private boolean relativeMouseRequested = false;
    private boolean forceCloseRelativeMouse = false;
    private IMEView imeView = null;
    private AspClientType clientType = AspClientType.ASP_ENGINE_CLIENT_DESKTOP;
    /**
     * Reset on start, stop and dispose so that filtering state does not carry over from one
     * session to the next.
     */
    private final RedundantKeyboardEventFilter keyEventFilter = new RedundantKeyboardEventFilter();
    private float lastTouchX = 0.0f;
    private float lastTouchY = 0.0f;
    // 用于同步访问，避免竞态条件
    private final Object syncLock = new Object();
    /**
     * Snapshot of the first press of the current gesture (position and event time), used by
     * isImeSyncEvent. The value -1 in all three fields means nothing is pending.
     */
    private float pendingDownX = -1;
    private float pendingDownY = -1;
    private long pendingDownTime = -1;
    /**
     * Layer position captured after applyScaleType applies a scale. restoreTransform returns to
     * it, and applyTranslation treats it as the horizontal home position.
     */
    private float screenOffsetX = 0.0f;
    private float screenOffsetY = 0.0f;
    private SensorManager sensorManager = null;

    public interface IViewConfigurationChangeListener {
        void onViewConfigurationChanged(Configuration configuration);
    }

    private IViewConfigurationChangeListener configurationListener = null;
    /**
     * Device ids already announced to the engine as plugged; they prevent duplicate plug messages
     * and limit unplug messages to known devices.
     */
    private final HashSet joystickIds = new HashSet();
    /**
     * Zoom last applied by applyScale. onLayout skips its reset while scaleX is above 1, so the
     * user's zoom survives layout passes that do not rotate the view.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private IGestureListener extGestureListener = null;
    /**
     * Set once setVideoProfile is called, so applyConfiguration replays the profile even when its
     * size is 0 x 0 ("follow the surface").
     */
    private boolean videoProfileSet = false;
    private GroupController groupController = null;
    /**
     * When true, touch events are shifted by the root view's translation before any other
     * handling.
     */
    private boolean translateMotionEvent = true;
    /**
     * Surface rotation in quarter turns (0 to 3). It is honoured only in texture mode, where
     * onLayout rotates the TextureViews and applyScaleType inverts the aspect ratio for 1 and 3.
     */
    private int surfaceRotation = 0;
    private IContentViewListener contentViewListener = null;
    private Surface videoSurface = null;
    private Surface agSurface = null;
    /**
     * volatile so that writes made in the TextureView callbacks are visible to resume requests,
     * whichever thread those arrive on.
     */
    private volatile boolean videoSurfaceAvailable = false;
    private volatile boolean agSurfaceAvailable = false;
    /**
     * Records a resume asked for while a texture surface was missing. It is cleared by the
     * deferred resume itself, by stop and by dispose.
     */
    private volatile boolean pendingResume = false;
    private IRemoteResult pendingResumeResult = null;
    /**
     * Last text the engine read from or wrote to the local clipboard. It is forwarded to the group
     * controller, including when a new controller is set.
     */
    private String clipboardText = null;
    private ASPIMEType imeType = ASPIMEType.ASP_IME_TYPE_CLOUD;
    private boolean screenOrientationChangeEnabled = true;
    private String guestOsType = "";

    /**
     * Tracks the lifecycle of the overlay TextureView's surface. On availability it sizes the
     * buffer to the view, wraps the SurfaceTexture in a Surface, marks the overlay side available,
     * gives the Surface to any engine and then tries resumePendingEngine. The flag must be set
     * before that call, because a deferred resume needs both flags true.
     */
    private TextureView.SurfaceTextureListener agTextureListener =  new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.logInfo("StreamView", "onSurfaceAgTextureAvailable width:" + width + ", height:" + height
                    + ",surfaceTexture:" + surface);
            surface.setDefaultBufferSize(width, height);
            setAgSurface(new Surface(surface));
            setAgSurfaceAvailable(true);
            if (getEngine() != null) {
                getEngine().setAgTextureSurface(getAgSurface());
            }
            if (getContentViewListener() != null) {
                getContentViewListener().onAgSurfaceTextureAvailable();
            }
            resumePendingEngine();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
            Logger.logInfo("StreamView", "onSurfaceAgTextureDestroyed");
            // On destruction the flag is cleared first and the engine is given null before the
            // Surface is released, so the engine stops holding it beforehand. Returning true lets
            // the TextureView release the SurfaceTexture itself.
            setAgSurfaceAvailable(false);
            if (getEngine() != null) {
                getEngine().setAgTextureSurface(null);
            }
            if(getAgSurface() != null) {
                getAgSurface().release();
                setAgSurface(null);
            }
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logger.logInfo("StreamView", "onSurfaceAgTextureSizeChanged width：" + width + ",height:" + height);
            surface.setDefaultBufferSize(width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * Same lifecycle as the overlay listener, applied to the main video TextureView and driving
     * videoSurface, videoSurfaceAvailable and setTextureSurface. Whichever of the two surfaces
     * becomes available second is the one whose callback runs a deferred resume.
     */
    private TextureView.SurfaceTextureListener videoTextureListener =  new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.logInfo("StreamView", "onSurfaceTextureAvailable width:" + width + ", height:" + height
                    + ",surfaceTexture:" + surface);
            surface.setDefaultBufferSize(width, height);
            setVideoSurface(new Surface(surface));
            setVideoSurfaceAvailable(true);
            if (getEngine() != null) {
                getEngine().setTextureSurface(getVideoSurface());
            }
            if (getContentViewListener() != null) {
                getContentViewListener().onVideoSurfaceTextureAvailable();
            }
            resumePendingEngine();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
            Logger.logInfo("StreamView", "onSurfaceTextureDestroyed");
            setVideoSurfaceAvailable(false);
            if (getEngine() != null) {
                getEngine().setTextureSurface(null);
            }
            if(getVideoSurface() != null) {
                getVideoSurface().release();
                setVideoSurface(null);
            }
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logger.logInfo("StreamView", "onSurfaceTextureSizeChanged width：" + width + ",height:" + height);
            surface.setDefaultBufferSize(width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * Stable proxy objects registered with the engine in place of the app's listeners, so the app
     * can replace or clear its listeners without the engine's registration changing.
     */
    private EngineListenerProxy engineListenerProxy = new EngineListenerProxy();
    private EngineTraceListenerProxy traceListenerProxy = new EngineTraceListenerProxy();
    private ASPEngineDelegate engineDelegate = new ASPEngineDelegate();

    /**
     * Installed on contentLayout in initView. Each touch first refreshes relative mouse mode and
     * lets the IME view check for a double click. The event then follows one of three paths: real
     * mouse input, touch-to-wheel emulation, or plain touch. Each path mirrors what it sends to
     * the group controller when one is set.
     */
    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            updateRelativeMouseMode();

            if (getImeView() != null) {
                getImeView().handleDoubleClick(motionEvent);
            }

            // Subtracting the root view's translation undoes any shift applied to the whole
            // window, so coordinates match the unshifted content. setTranslateMotionEvent(false)
            // skips this step.
            if (isTranslateMotionEvent()) {
                Matrix matrix = new Matrix();
                matrix.postTranslate(-getRootView().getTranslationX(), -getRootView().getTranslationY());
                motionEvent.transform(matrix);
            }

            // The last point is stored even when no engine is bound, because the multi-pointer
            // branch below replays it as a mouse move. With no engine, returning false leaves the
            // gesture unconsumed.
            setLastTouchX(motionEvent.getX());
            setLastTouchY(motionEvent.getY());
            if (getEngine() == null) {
                return false;
            }

            // Mouse path: events whose source is exactly SOURCE_MOUSE, except finger-mouse events
            // on a finger-mouse device, which fall through to the touch branch. adjustMotionEvent
            // rewrites coordinates from the raw screen position, making them relative to
            // StreamView instead of contentLayout.
            if (motionEvent.getSource() == InputDevice.SOURCE_MOUSE
                    && !(AspEngineUtils.isFingerMouseDevice() && AspEngineUtils.isFingerMouseEvent(motionEvent))) {
                adjustMotionEvent(motionEvent);

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // setWheelMoveY(-1) 手抬起，会重置滚轮的位置
                    setWheelMoveY(-1);
                }
                final boolean result = getEngine().sendMouseEvent(motionEvent);

                if (getGroupController() != null) {
                    getGroupController().sendMouseEvent(motionEvent);
                }

                // 调整同步窗口
                if (motionEvent.getAction() == MotionEvent.ACTION_BUTTON_PRESS &&
                        getPendingDownX() == -1 && getPendingDownY() == -1 && getPendingDownTime() == -1) {
                    // Only the first press is recorded, because the guard requires all three
                    // pending fields to be -1. Later presses before a release leave the snapshot
                    // unchanged. The lock pairs with isImeSyncEvent and clearPendingDown, which
                    // other input paths also call.
                    synchronized (getSyncLock()) {
                        setPendingDownX(motionEvent.getX());
                        setPendingDownY(motionEvent.getY());
                        setPendingDownTime(motionEvent.getEventTime());
                    }
                }

                // On release, a short, quick press (as judged by isImeSyncEvent) sends IME status
                // 255 to the engine and the group controller. The snapshot is cleared in either
                // case, so the next press starts fresh.
                if (getEngine() != null && motionEvent.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                    if (isImeSyncEvent(motionEvent)) {
                        getEngine().setImeStatus(255);
                        if (getGroupController() != null) {
                            getGroupController().setImeStatus(255);
                        }
                    }
                    clearPendingDown();
                }
                return result;
            } else {
                // The cursor controller gets the event first; when it reports the event as
                // handled, nothing is sent to the engine here.
                if (getInputController() != null && getInputController().handleTouchEvent(motionEvent)) {
                    return true;
                }

                // When a second finger goes down and mouse mode is off (and the isHarmonyOs()
                // check is false), a synthetic mouse move to the last recorded touch point is sent
                // first, with the boolean argument false. The touch event itself is still
                // forwarded further below.
                if (!AspEngineUtils.isHarmonyOs() &&
                        !getASPEngineDelegate().isMouseModeEnabled() &&
                        motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN &&
                        motionEvent.getPointerCount() > 1 ) {
                    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_MOVE, getLastTouchX(), getLastTouchY(), 0);
                    event.setSource(InputDevice.SOURCE_MOUSE);
                    getEngine().sendMouseEvent(event, false);
                    if (getGroupController() != null) {
                        getGroupController().sendMouseEvent(event, false);
                    }
                }
                // Touch-to-wheel emulation covers two cases. The first is a touchscreen event with
                // an unknown tool type when isHarmonyOs() is true; the second is a single-pointer
                // finger-mouse event while mouse mode is on. In both cases vertical finger
                // movement becomes scroll events instead of touch, and wheelMoveY holds the last y
                // that produced a scroll.
                if( (AspEngineUtils.isHarmonyOs() && motionEvent.getSource() == InputDevice.SOURCE_TOUCHSCREEN && motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN)
                        || (AspEngineUtils.isFingerMouseDevice() && AspEngineUtils.isFingerMouseEvent(motionEvent)
                                && getASPEngineDelegate().isMouseModeEnabled()
                                && motionEvent.getPointerCount() == 1)){
                    // simulate mouse wheel from touch movement
                    float y = motionEvent.getY();
                    // An anchor of -1 means none is set yet, so the first event of a gesture only
                    // records y and sends nothing.
                    if(getWheelMoveY() != -1){
                        float step = (y - getWheelMoveY());

                        // When the engine supports fine single-handed wheel input, every move
                        // sends the raw pixel delta and moves the anchor. For example, anchor 500
                        // and y 512 sends a wheel value of 12.
                        if (getEngine().supportMouseWheelSingleHanded()){
                            setWheelMoveY((int) y);
                            float simulateWheel = (int) step;
                            getEngine().sendMouseEvent(0.0f, 0.0f, 0.0f, simulateWheel, MotionEvent.ACTION_SCROLL, 0, 4);
                            if (getGroupController() != null) {
                                getGroupController().sendMouseEvent(0.0f, 0.0f, 0.0f, simulateWheel, MotionEvent.ACTION_SCROLL, 0, 4);
                            }
                        } else {
                            // Otherwise movement is quantised: only a move of more than 70 px from
                            // the anchor sends one notch of plus or minus 120 and resets the
                            // anchor. With anchor 500 and y 580, the step of 80 sends +120 and the
                            // anchor becomes 580. A following y of 540 gives a step of -40, which
                            // sends nothing and keeps the anchor.
                            int WHEEL_ANGLE_PER_HEIGHT = 70;
                            if (Math.abs(step) > WHEEL_ANGLE_PER_HEIGHT) {
                                setWheelMoveY((int) y);
                                int WHEEL_ANGLE_PER_LEVEL = 120;
                                float simulateWheel = step > 0 ? WHEEL_ANGLE_PER_LEVEL : -WHEEL_ANGLE_PER_LEVEL;
                                getEngine().sendMouseEvent(0.0f, 0.0f, 0.0f, simulateWheel, MotionEvent.ACTION_SCROLL, 0, 4);
                                if (getGroupController() != null) {
                                    getGroupController().sendMouseEvent(0.0f, 0.0f, 0.0f, simulateWheel, MotionEvent.ACTION_SCROLL, 0, 4);
                                }
                            }
                        }
                    }else{
                        setWheelMoveY((int) y);
                    }

                    // Lifting the finger drops the anchor, so the next gesture does not start with
                    // a jump from the old position.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        setWheelMoveY(-1);
                    }
                } else {
                    // Plain touch is forwarded without adjustMotionEvent. It uses the same press
                    // and release bookkeeping as the mouse path, but keyed on ACTION_DOWN and
                    // ACTION_UP.
                    final boolean result = getEngine().sendTouchEvent(motionEvent);

                    if (getGroupController() != null) {
                        getGroupController().sendTouchEvent(motionEvent);
                    }

                    // 调整同步窗口
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN &&
                            getPendingDownX() == -1 && getPendingDownY() == -1 && getPendingDownTime() == -1) {

                        synchronized (getSyncLock()) {
                            setPendingDownX(motionEvent.getX());
                            setPendingDownY(motionEvent.getY());
                            setPendingDownTime(motionEvent.getEventTime());
                        }
                    }

                    if (getEngine() != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (isImeSyncEvent(motionEvent)) {
                            getEngine().setImeStatus(255);
                            if (getGroupController() != null) {
                                getGroupController().setImeStatus(255);
                            }
                        }

                        clearPendingDown();
                    }
                    return result;
                }
            }

            // Reached only after the wheel-emulation branch; the event counts as consumed even
            // though no touch event was sent.
            return true;
        }
    };

    /**
     * Watches device hot-plug. On add, only devices whose sources include the gamepad or joystick
     * bits are announced to the engine. On removal, every id is passed to unplugJoystick, which
     * ignores ids it never plugged. Registered in initView and unregistered in dispose.
     */
    private final InputManager.InputDeviceListener joystickListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device == null) {
                Logger.logError("StreamView", "onInputDeviceAdded : getDevice " + deviceId + "is null");
                return ;
            }
            int sources = device.getSources();
            boolean isJoystickSource = StreamView.this.isJoystickSource(sources);
            Logger.logInfo("StreamView", "Joystick onInputDeviceAdded: " + isJoystickSource + ": deviceId:" + deviceId);
            if (isJoystickSource) {
                StreamView.this.plugJoystick(deviceId);
            }
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
            Logger.logInfo("StreamView", "Joystick onInputDeviceChanged : " + deviceId);
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            Logger.logInfo("StreamView", "Joystick onInputDeviceRemoved deviceId:" + deviceId);
            StreamView.this.unplugJoystick(deviceId);
        }
    };

    /**
     * Engine callbacks that update view geometry and then forward to the listener the app
     * registered through ASPEngineDelegate.registerResolutionUpdateListener, if there is one.
     */
    private IResolutionUpdateListener resolutionListener = new IResolutionUpdateListener() {
        @Override
        public void onMonitorsDpiConfig(int defaultDpi, int maxSupportDpi) {
            Logger.logInfo("StreamView", "onMonitorsDpiConfig  dpi： " + defaultDpi +
                    " maxSupportDpi " + maxSupportDpi);
            if (engineDelegate != null && engineDelegate.getResolutionListener() != null) {
                engineDelegate.getResolutionListener().onMonitorsDpiConfig(defaultDpi, maxSupportDpi);
            }
        }

        @Override
        public void onResolutionUpdate(int originalWidth, int originalHeight, int width, int height) {
            Logger.logInfo("StreamView", "onResolutionUpdate stream ow " + originalWidth +
                    " oh " + originalHeight + " w " + width + " h " + height);
            Logger.logInfo("StreamView", "current view width " + StreamView.this.getWidth() +
                    " height " + StreamView.this.getHeight());

            // The new stream size is stored before applyScaleType runs, because that method reads
            // remoteWidth and remoteHeight and does nothing while either is -1. The group
            // controller and IME view receive the same size.
            remoteWidth = width;
            remoteHeight = height;
            if (getGroupController() != null) {
                getGroupController().setGroupControllerSize(width, height);
            }
            applyScaleType(scaleType);
            if (getImeView() != null) {
                getImeView().setCursorY(width, height);
            }
            if (engineDelegate != null && engineDelegate.getResolutionListener() != null) {
                engineDelegate.getResolutionListener().onResolutionUpdate(originalWidth, originalHeight, width, height);
            }
        }
    };

    /**
     * Bridges the local system clipboard and the engine. onClipboardRead is the engine pulling
     * local text, and onClipboardWrite is the engine pushing remote content into the local
     * clipboard.
     */
    private IClipboardListener clipboardListener = new IClipboardListener() {
        @Override
        public ClipboardData onClipboardRead() {
            // Only the text of the first clip item is offered. It is encoded with the platform
            // default charset and tagged with type 1 and selection 0, cached in clipboardText and
            // forwarded to the group controller. A missing clip, an empty clip, a missing text or
            // any exception returns null.
            ClipboardManager clipboardManager = null;
            if (getContext() != null) {
                clipboardManager =  (ClipboardManager) getContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            }
            if (clipboardManager != null) {
                try {
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        ClipData.Item item = clipData.getItemAt(0);
                        if (item != null && item.getText() != null) {
                            ClipboardData data = new ClipboardData();
                            data.setData(item.getText().toString().getBytes());
                            data.setType(1);
                            data.setSelection(0);
                            clipboardText = item.getText().toString();
                            if (getGroupController() != null) {
                                getGroupController().sendClipboardContent(0, 1, getClipboardText());
                            }
                            return data;
                        }
                    }
                    return null;
                } catch (Exception e) {
                    Logger.logError("StreamView", "onClipboardRead  error: " + e.toString());
                }
            } else {
                Logger.logError("StreamView", "onClipboardRead,but getClipboardManager is null");
            }
            return null;
        }

        @Override
        public void onClipboardWrite(int selection, byte[] data) {
            Logger.logInfo("StreamView", "onClipboardWrite  type " + selection);

            ClipboardManager clipboardManager = null;
            if (getContext() != null) {
                clipboardManager = (ClipboardManager) getContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            }
            if(clipboardManager != null) {
                if(selection != ClipboardDataType.CLIPBOARD_UTF8_TEXT.getValue()) { // clear clip content
                    // Selections other than UTF-8 text clear the local clipboard instead of
                    // writing to it. On API 28 and later this uses clearPrimaryClip; earlier
                    // versions set an empty plain-text clip.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        clipboardManager.clearPrimaryClip();
                    } else {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, null));
                    }
                } else {
                    // record the digest of the written data
                    String md5 = Md5Utils.md5Hex(data);
                    // syncClipboard compares against this stored digest. When the local clipboard
                    // later holds exactly these bytes, the text is recognised as having come from
                    // the remote side and is not announced back, which prevents a copy loop
                    // between the two ends.
                    AspEngineUtils.putPreference(getContext().getApplicationContext(), "clipboardData", md5);
                    try {
                        // The data is decoded as UTF-8 and placed as a plain-text clip. Any
                        // exception here is logged, and the digest written above stays in place.
                        clipboardText = new String(data, "UTF-8");
                        ClipData pd = ClipData.newPlainText("", getClipboardText());
                        clipboardManager.setPrimaryClip(pd);
                        if (getGroupController() != null) {
                            getGroupController().sendClipboardContent(0, selection, getClipboardText());
                        }
                    } catch (Exception e) {
                        Logger.logError("StreamView", "onClipboardWrite  error: " + e.toString());
                    }
                }
            } else {
                Logger.logError("StreamView", "onClipboardWrite,but getClipboardManager is null");
            }
        }
    };

    /**
     * The engine reports a clip-cursor string: a non-empty string requests relative mouse mode and
     * an empty one withdraws the request. The flag is then overwritten with the result of
     * updateRelativeMouseMode, so it stays true only when server mouse mode was actually accepted.
     */
    private final IClipCursorListener clipCursorListener = new IClipCursorListener() {
        @Override
        public void onClipCursorUpdate(String s) {
            Logger.logInfo("StreamView", "onClipCursorUpdate: " + s);
            setRelativeMouseRequested(!"".equals(s));
            setRelativeMouseRequested(updateRelativeMouseMode());
        }
    };

    /**
     * Handles gestures the engine recognised on the stream. Double-click and long-press go to the
     * app's extGestureListener, a pinch changes the contentLayout zoom, and a drag either pans
     * zoomed content or, when the content does not overflow the screen, becomes wheel scrolling.
     */
    private IGestureListener gestureListener = new IGestureListener() {
        // Drag-to-wheel tuning. A jump of more than 120 px between callbacks only re-anchors.
        // Without fine wheel support, a move must exceed 70 px to earn a notch, and one notch is
        // 120 units.
        private float LIMIT_TRANSLATE_V = 120;
        private float WHEEL_ANGLE_PER_HEIGHT = 70;
        private int WHEEL_ANGLE_PER_LEVEL = 120;

        @Override
        public void onDoubleClick(int modifier) {
            Logger.logInfo("StreamView", "onDoubleClick");
            if(getExtGestureListener() != null) {
                getExtGestureListener().onDoubleClick(modifier);
            }
        }

        @Override
        public void onLongPress(int modifier) {
            Logger.logInfo("StreamView", "onLongPress");
            if(getExtGestureListener() != null) {
                getExtGestureListener().onLongPress(modifier);
            }
        }

        @Override
        public void onScale(float spanX, float spanY, float focusX, float focusY) {
            Logger.logInfo("StreamView", "onScale sx " + spanX + " sy " + spanY + " cx " + focusX + " cy " + focusY +
                    " scaleX " + getContentLayout().getScaleX() + " scaleY " + getContentLayout().getScaleY() +
                    " width " + getWidth() + " height " + getHeight());

            // The pinch span becomes a scale increment relative to the view size; a span of 200 px
            // on a 1000 px-wide view adds 0.2 to the current scale.
            float scaleX = getContentLayout().getScaleX() + spanX / getWidth();
            float scaleY = getContentLayout().getScaleY() + spanY / getHeight();
            float scale;
            // Orientation comes from the last layout pass when one is known, otherwise from the
            // view's current proportions.
            boolean landscape = getLastPortrait() != null ? !getLastPortrait() : getWidth() >= getHeight();
            boolean useScaleY;
            // In landscape with a vertical fit minimum that is not 1 (set by FIT_STREAM_CONTENT
            // letterboxing), the axis with the larger relative span drives the zoom. Otherwise a
            // portrait view follows the y span, and a square or landscape view follows the x span.
            if (landscape && getMinScaleY() != 1.0f) {
                useScaleY = !(Math.abs(spanX / getWidth()) > Math.abs(spanY / getHeight()));
            } else {
                useScaleY = getWidth() < getHeight();
            }

            if (useScaleY){
                scale = scaleY;
            }else{
                scale = scaleX;
            }

            // The scale is clamped between fitScale and 5. For example, 1.0 plus 0.2 gives 1.2,
            // while shrinking below a fitScale of 0.7 stays at 0.7. The same value is passed for
            // both axes, and applyTranslation(0, 0) then re-clamps the position for the new size.
            scale = Math.min(Math.max(scale, fitScale), 5f);
            Logger.logInfo("StreamView", "onScale scale " + scale);
            applyScale(scale, scale, focusX, focusY);
            applyTranslation(0.0f, 0.0f);
        }

        // hasBigger asks whether the zoomed content overflows the screen along the axis that
        // matters for the current orientation. It does not count a zoomed size exactly equal to
        // the configured video size. Overflowing content is panned; otherwise the vertical drag
        // becomes wheel scrolling against the wheelMoveY anchor shared with the touch path.
        @Override
        public void onTranslate(float translateX, float translateY) {
            Logger.logInfo("StreamView", "onTranslate tx " + translateX + " ty " + translateY);

            boolean hasBigger = false;
            if(getLastPortrait() != null ? getLastPortrait() : getWidth() < getHeight()){
                Logger.logInfo("StreamView", "onTranslate getRealWidth " + getRealWidth() + " mScreenWidth "+
                        screenWidth );
                hasBigger = getRealWidth() > screenWidth && getRealWidth() != engineDelegate.getVideoWidth();
            }else{
                Logger.logInfo("StreamView", "onTranslate getRealHeight " + getRealHeight() + " mScreenHeight "+
                        screenHeight);
                hasBigger = getRealHeight() > screenHeight && getRealHeight() != engineDelegate.getVideoHeight();
            }

            if(!hasBigger){
                Logger.logInfo("StreamView", "mLastWheelMoveY " + wheelMoveY );
                if(wheelMoveY != -1){
                    float step = (translateY - wheelMoveY);
                    // A jump of more than 120 px counts as a new gesture: the anchor moves and
                    // nothing is sent. From anchor 300, a ty of 450 only re-anchors at 450.
                    if(Math.abs(step) > LIMIT_TRANSLATE_V){
                        wheelMoveY = (int) translateY;
                        return;
                    }

                    // With fine wheel support the pixel delta is sent directly; with anchor 300
                    // and ty 340, the value 40 is sent and the anchor moves to 340.
                    if(getEngine().supportMouseWheelSingleHanded()){
                        int simulateWheel = (int) step;
                        wheelMoveY = (int) translateY;
                        Logger.logInfo("StreamView", "sendMouseEvent simulateWheel new simulateWheel : " + simulateWheel);
                        getEngine().sendMouseEvent(0.0f, 0.0f, 0.0f, simulateWheel, MotionEvent.ACTION_SCROLL, 0, 4);
                    }else {
                        // Moves of 70 px or less are dropped without moving the anchor, so small
                        // drags add up until they cross the threshold. With anchor 300, a ty of
                        // 390 sends +120 and re-anchors at 390.
                        if(!(Math.abs(step) > WHEEL_ANGLE_PER_HEIGHT)){
                            return;
                        }
                        int simulateWheel = step > 0 ? WHEEL_ANGLE_PER_LEVEL : -WHEEL_ANGLE_PER_LEVEL;
                        wheelMoveY = (int) translateY;
                        Logger.logInfo("StreamView","sendMouseEvent simulateWheel old simulateWheel : " + simulateWheel);
                        getEngine().sendMouseEvent(0.0f, 0.0f, 0.0f, simulateWheel, MotionEvent.ACTION_SCROLL, 0, 4);
                    }
                }else{
                    wheelMoveY = (int) translateY;
                }
            }else{
                // Panning is applied only when the content overflows on at least one axis;
                // applyTranslation then keeps it within bounds.
                if(getRealWidth() > screenWidth || getRealHeight() > screenHeight){
                    applyTranslation(translateX, translateY);
                }
            }
        }
    };

    /**
     * Uses accelerometer events only as a frequent trigger to re-read the display rotation. The
     * engine is told only when that rotation differs from the last one sent. Registered on attach
     * and unregistered on detach.
     */
    private SensorEventListener rotationSensorListener = new SensorEventListener(){

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (windowManager != null) {
                int rotation = windowManager.getDefaultDisplay().getRotation();
                if (rotation != StreamView.this.rotation) {
                    StreamView.this.rotation = rotation;
                    notifyEngineRotation(rotation);
                }
            }
        }
    };

    /**
     * Lets the engine place the video SurfaceView as a sub-window within the overlay SurfaceView.
     * Remote coordinates are scaled by the ratio of the overlay view's size to the remote stream
     * size. For example, an overlay width of 1000 and a remote width of 2000 give 0.5, so tx 400
     * becomes a left margin of 200 and a width of 800 becomes 400.
     */
    private final ISurfaceHandler surfaceHandler = new ISurfaceHandler() {
        @Override
        public void changeConfiguration(int windowId, int tx, int ty, int width, int height) {
            if (surfaceView == null || agSurfaceView == null) {
                Logger.logError("StreamView", "change surface configuration mSurfaceView or mAgSurfaceView is null, "
                        + "window id " + windowId + ", x " + tx + ", y " + ty + ", width " + width + ", height " + height);
                return;
            }

            float widthScale = (float)agSurfaceView.getWidth() / getRemoteWidth();
            float heightScale =  (float)agSurfaceView.getHeight() / getRemoteHeight();

            // apply the layout on the main thread and wait for it
            FutureTask<Boolean> future = new FutureTask<>(() -> {
                    FrameLayout.LayoutParams mLayoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                    mLayoutParams.leftMargin = (int) (tx* widthScale);
                    mLayoutParams.topMargin =  (int) (ty * heightScale);
                    mLayoutParams.width = (int) (width * widthScale);
                    mLayoutParams.height = (int) (height * heightScale);
                    Logger.logInfo("StreamView", "change surface configuration window id " + windowId
                            + ", x " + mLayoutParams.leftMargin + ", y " + mLayoutParams.topMargin +
                            ", width " + mLayoutParams.width + ", height " + mLayoutParams.height);
                    surfaceView.setLayoutParams(mLayoutParams);
                    return Boolean.TRUE;
            });

            // The layout change runs on the main thread. The FutureTask is posted there, and get()
            // blocks the calling thread until the new layout params are set; exceptions from the
            // wait are only printed.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(future);
            try {
                future.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Supplies display size and rotation to initView, onLayout, start, bindASPEngine and the
     * rotation sensor listener.
     */
    private WindowManager windowManager = null;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = null;
    /**
     * Gap on each side when the content is scaled down about its centre. updateHorizontalMargin
     * and updateVerticalMargin compute these values, and applyTranslation subtracts them when
     * centring.
     */
    private int verticalMargin = 0, horizontalMargin = 0;
    /**
     * True while the last joystick axis reading was at least 0.3 from centre. While it is set, the
     * key handlers drop D-pad keys that would duplicate the axis motion.
     */
    private boolean joystickAxisActive = false;
    /**
     * Orientation seen by the previous onLayout, or null before the first layout. It keeps a user
     * zoom across layout passes and tells the gesture handlers whether the view is landscape or
     * portrait.
     */
    private Boolean lastPortrait = null;

    /**
     * Every constructor inflates the layout and wires input through initView.
     */
    public StreamView(Context context) {
        super(context);
        initView(context);
    }

    public StreamView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    public StreamView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initView(context);
    }

    public StreamView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Builds the view tree and wires local input sources. The TextureView listeners are not
     * installed here, because enableTextureView(false) selects the SurfaceView pair; enabling
     * texture mode later installs them. The screen size read here is replaced by the view's own
     * size in onLayout.
     */
    private void initView(Context pContext){
        Logger.logInfo("StreamView", "aspengine-ui version code: 1");
        Logger.logInfo("StreamView", "aspengine-ui version name: 3.2.2026072007-android");
        LayoutInflater inflater = LayoutInflater.from(pContext);
        if (inflater == null){
            Logger.logError("StreamView", "Unable to init view due to null reference of LayoutInflater!!!");
            return;
        }
        inflater.inflate(LayoutIds.streamView, this, true);
        agSurfaceView = findViewById(ResourceIds.agSurfaceView);
        // The overlay SurfaceView is drawn above the video SurfaceView in media-overlay z-order
        // with a translucent format, so the video shows through the overlay's transparent parts.
        agSurfaceView.setZOrderMediaOverlay(true);
        agSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView =  findViewById(ResourceIds.videoSurfaceView);
        textureView = findViewById(ResourceIds.videoTextureView);
        agTextureView = findViewById(ResourceIds.agTextureView);
        enableTextureView(false);
        contentLayout = findViewById(ResourceIds.contentLayout);
        engineBuilder = new IASPEngine.Builder();
        windowManager = (WindowManager) pContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if(windowManager != null) {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        }

        inputManager  = (InputManager) pContext.getSystemService(Context.INPUT_SERVICE);
        // A null handler makes the joystick callbacks run on the calling thread's looper, which
        // here is the thread constructing the view.
        inputManager.registerInputDeviceListener(joystickListener, null);

        // Touch is attached to contentLayout rather than to this view, so touch coordinates are
        // local to the scaled and moved content layer.
        contentLayout.setOnTouchListener(touchListener);

        // 增加bindCapture
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With pointer capture, which is requested in server mouse mode, events arrive here.
            // They pass through adjustMotionEvent and go to the engine with the boolean argument
            // false. The group controller does not receive them, and the event counts as consumed
            // even when no engine exists.
            setOnCapturedPointerListener(new OnCapturedPointerListener() {
                @Override
                public boolean onCapturedPointer(View view, MotionEvent motionEvent) {
                    Logger.logDebug("StreamView", "onCapturedPointer: " + motionEvent);
                    if (getEngine() != null) {
                        adjustMotionEvent(motionEvent);
                        return getEngine().sendMouseEvent(motionEvent, false);
                    }
                    return true;
                }
            });
        }

        // A primary-clip listener holding this view is registered for the view's lifetime and
        // removed in dispose. A registration failure is logged and does not stop initialisation.
        Logger.logInfo("StreamView", "addClipboardListener");
        if(getContext() != null) {
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipChangedListener == null) {
                clipChangedListener = new ClipboardChangeListener(this);
            }
            if (clipboardManager != null) {
                Logger.logInfo("StreamView", "Trying to add PrimaryClipChangedListener");
                try {
                    clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
                } catch (Exception e) {
                    Logger.logError("StreamView", "Failed to addPrimaryClipChangedListener due to " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                Logger.logWarning("StreamView", "Unable to add PrimaryClipChangedListener due to CLIPBOARD service not exists!!!");
            }
        }
        imeView = findViewById(ResourceIds.imeView);
        // While the IME view has focus, relative mouse mode is forced off and pointer capture is
        // released. When it loses focus, the force flag is dropped, StreamView takes focus back
        // and the relative mode is re-evaluated.
        imeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.logDebug("StreamView", "onFocusChange focus: " + hasFocus + ", v: " + v);
                if (!hasFocus) {
                    setForceCloseRelativeMouse(false);
                    StreamView.this.requestFocus();
                } else {
                    setForceCloseRelativeMouse(true);
                }
                updateRelativeMouseMode();
            }
        });

        // Phones and tablets, as judged by isBigScreen, get desktop gestures enabled at once; the
        // delegate stores the choice until an engine exists.
        if (!AspEngineUtils.isBigScreen(pContext)) {
            // for phone or pad
            enableDesktopGesture(true);
        }
        Logger.logInfo("StreamView", "Init view complete.");
    }

    /**
     * On-screen size of the content after zoom, computed as view size times the contentLayout
     * scale; a width of 1000 at scale 1.5 gives 1500.
     */
    private float getRealWidth(){
        return getWidth() * contentLayout.getScaleX();
    }

    private float getRealHeight(){
        return getHeight() * contentLayout.getScaleY();
    }

    /**
     * Announces every currently attached gamepad or joystick. It is called on session success, so
     * devices connected before the engine existed are plugged too; plugJoystick skips ids already
     * announced.
     */
    private void plugConnectedJoysticks() {
        for (int device : InputDevice.getDeviceIds()) {
            InputDevice inputDevice = InputDevice.getDevice(device);
            if (inputDevice != null && this.isJoystickSource(inputDevice.getSources())) {
                Logger.logInfo("StreamView", "Joystick append device: " + inputDevice);
                plugJoystick(device);
            }
        }
    }

    /**
     * Zooms contentLayout around the focus point (cx, cy). In FIT_STREAM_CONTENT mode one axis is
     * derived from the other to keep the existing ratio of x scale to y scale, so a letterboxed
     * picture does not stretch. Both values are then held between the shared fit minimum and 5,
     * and the margins are recomputed.
     */
    private void applyScale(float sx, float sy, float cx, float cy) {
        scaleX = sx;
        scaleY = sy;

        if(scaleType == ScaleType.FIT_STREAM_CONTENT){
            float aspectRatio = remoteWidth * 1.0f / remoteHeight;
            float aspectRatio2 = getWidth() * 1.0f/getHeight();
            if(aspectRatio2 > aspectRatio){
                scaleY = scaleX / (contentLayout.getScaleX() / contentLayout.getScaleY());
            }else{
                scaleX = contentLayout.getScaleX() / contentLayout.getScaleY() * scaleY;
            }
        }
        scaleX = Math.max(scaleX, StreamView.minScaleX);
        scaleY = Math.max(scaleY, StreamView.minScaleY);

        scaleX = Math.min(scaleX, 5.0f);
        scaleY = Math.min(scaleY, 5.0f);

        updateHorizontalMargin(scaleX);
        updateVerticalMargin(scaleY);

        // The layer scales about its centre, so a point at distance d from the centre moves by
        // (new - old) * d. Subtracting that movement keeps the focus point fixed. Example: width
        // 1000, x 0, scale changing from 1 to 1.5 with cx 700 gives 0.5 * 200 - 0 = 100, so
        // setX(-100).
        float translateX = (scaleX - contentLayout.getScaleX()) * (cx - (getWidth() / 2.0f)) - contentLayout.getX();
        float translateY = (scaleY - contentLayout.getScaleY()) * (cy - (getHeight() / 2.0f)) - contentLayout.getY();

        // apply
        contentLayout.setX(-translateX);
        contentLayout.setY(-translateY);

        contentLayout.setScaleX(scaleX);
        contentLayout.setScaleY(scaleY);

        Logger.logInfo("StreamView", "setScale sx " + scaleX + " sy " + scaleY + " cx " + cx + " cy " + cy +
                " translateX " + (-translateX) + " translateY " + (-translateY));
    }

    /**
     * Sends an unplug only for a previously plugged id and only while an engine exists. It shares
     * the instance lock with plugJoystick so the id set and the engine messages stay in step.
     */
    private void unplugJoystick(int deviceId) {
        synchronized(this) {
            if (engine != null && joystickIds.contains(deviceId)) {
                this.engine.sendJoystickUnplug(deviceId);
                joystickIds.remove(deviceId);
            }
        }
    }

    private void notifyEngineRotation(int rotation) {
        if (engine != null) {
            engine.onScreenRotaionChange(rotation);
        }
    }

    /**
     * Reconciles pointer capture with the relative-mouse flags. On API 26 and later, if the mode
     * is wanted and not forced off, the engine is asked for server mouse mode, and capture is
     * requested only when the engine accepts. Otherwise client mode is set and capture released.
     * It returns true only in the accepted case, and false with no engine or on older APIs.
     */
    private boolean updateRelativeMouseMode() {
        if (engine == null) {
            Logger.logError("StreamView",
                    "mEngine is null! Check if start() was called.");
        } else {
            Logger.logDebug("StreamView", "request relative mouse mode, enable: " + (relativeMouseRequested || relativeMouseEnabled)
                    + ", force close: " + forceCloseRelativeMouse);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!forceCloseRelativeMouse && (relativeMouseRequested || relativeMouseEnabled)) {
                    if (engine.setMouseModeType(ASPMouseMode.MOUSE_MODE_SERVER)) {
                        requestPointerCapture();
                        return true;
                    }
                } else {
                    engine.setMouseModeType(ASPMouseMode.MOUSE_MODE_CLIENT);
                    releasePointerCapture();
                }
            }
        }

        return false;
    }

    // Resume only when both the video and the ag surface textures are available
    private void resumePendingEngine() {
        // Both surface checks are needed because either surface can become available first;
        // whichever callback finds all three flags true performs the resume.
        if (pendingResume && videoSurfaceAvailable && agSurfaceAvailable) {
            pendingResume = false;
            Logger.logInfo("StreamView", "Executing pending resume, "
                    + "both surface textures are now available");
            // The flag and the stored result are cleared before resuming, so a later surface
            // callback finds nothing pending and cannot resume twice.
            IRemoteResult result = pendingResumeResult;
            pendingResumeResult = null;
            if (engine != null) {
                engine.resume(result);
            }
        }
    }

    /**
     * Full teardown. It cancels any deferred resume and removes the clipboard and input-device
     * listeners. With an engine bound, it also detaches the texture surfaces, removes channels
     * cached in the delegate, stops the engine, releases the cursor controller and IME,
     * unregisters this view's listeners, disposes the engine and forgets plugged joysticks. Unlike
     * stop(), it drops the engine reference, so the next start() builds a new engine.
     */
    public void dispose() {
        Logger.logInfo("StreamView", "StreamView dispose");
        pendingResume = false;
        if(getContext() != null && clipChangedListener != null){
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                Logger.logInfo("StreamView", "Trying to remove PrimaryClipChangedListener");
                try {
                    clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
                } catch (Exception e) {
                    Logger.logError("StreamView", "Failed to removePrimaryClipChangedListener due to " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                Logger.logWarning("StreamView", "Unable to remove PrimaryClipChangedListener due to CLIPBOARD service not exists!!!");
            }
            clipChangedListener = null;
        }
        keyEventFilter.reset();
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(joystickListener);
        }
        if (engine != null) {
            if (videoSurface != null) {
                engine.setTextureSurface(null);
            }
            if (agSurface != null) {
                engine.setAgTextureSurface(null);
            }
            engineDelegate.removeChannels();
            engine.stop();
            remoteWidth = -1;
            remoteHeight = -1;
            inputController.dispose();
            imeView.release();

            engine.unregisterClipboardListener(clipboardListener);
            engine.unregisterResolutionUpdateListener(resolutionListener);
            engine.unregisterGestureListener(gestureListener);
            engine.unregisterVideoSurfaceHandler(surfaceHandler);

            engine.dispose();
            engine = null;
            synchronized (this) {
                joystickIds.clear();
            }
            Logger.logInfo("StreamView", "StreamView dispose finish");
        }
    }

    /**
     * Handles hover, scroll and joystick input. The cursor controller sees every event first, but
     * its result does not stop forwarding. Mouse events other than button press and release, plus
     * finger-mouse events of any kind, are adjusted and sent as mouse input. Joystick and gamepad
     * events go to the joystick API, and anything else is consumed without action.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        Logger.logDebug("StreamView", "onGenericMotionEvent: " + motionEvent);

        if (this.inputController != null) {
            this.inputController.handleTouchEvent(motionEvent);
        }

        if (motionEvent.isFromSource(InputDevice.SOURCE_MOUSE)
                && (motionEvent.getAction() != MotionEvent.ACTION_BUTTON_PRESS && motionEvent.getAction() != MotionEvent.ACTION_BUTTON_RELEASE
                || AspEngineUtils.isFingerMouseDevice() && AspEngineUtils.isFingerMouseEvent(motionEvent))) {

            if (this.engine != null) {
                adjustMotionEvent(motionEvent);
                lastTouchX = motionEvent.getX();
                lastTouchY = motionEvent.getY();
                final boolean result = this.engine.sendMouseEvent(motionEvent);

                if (getGroupController() != null) {
                    getGroupController().sendMouseEvent(motionEvent);
                }

                // 调整同步窗口
                if (motionEvent.getAction() == MotionEvent.ACTION_BUTTON_PRESS &&
                        pendingDownX == -1 && pendingDownY == -1 && pendingDownTime == -1) {
                    synchronized (syncLock) {
                        pendingDownX = motionEvent.getX();
                        pendingDownY = motionEvent.getY();
                        pendingDownTime = motionEvent.getEventTime();
                    }
                }

                if (getEngine() != null && motionEvent.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                    if (isImeSyncEvent(motionEvent)) {
                        this.engine.setImeStatus(255);
                        if (getGroupController() != null) {
                            getGroupController().setImeStatus(255);
                        }
                    }
                    clearPendingDown();
                }
                return result;
            }
        } else if (this.isJoystickSource(motionEvent.getSource()) && this.engine != null) {
            final int source = motionEvent.getSource();
            // A device that reports joystick but not gamepad is read from its raw position
            // relative to the view, as in adjustMotionEvent; other devices use their X and Y axis
            // values.
            final boolean isJoystickWithoutGamepad = (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    && (source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD;
            final float x, y;
            if (isJoystickWithoutGamepad) {
                int[] location = new int[2];
                getLocationOnScreen(location);
                float adjustedX = motionEvent.getRawX() - location[0];
                float adjustedY = motionEvent.getRawY() - location[1];
                Logger.logDebug("StreamView", "joystick axis correction: rawX=" + motionEvent.getRawX() + " rawY=" + motionEvent.getRawY() +
                        " screenPos=[" + location[0] + "," + location[1] + "]" +
                        " corrected=[" + adjustedX + "," + adjustedY + "]");
                x = adjustedX;
                y = adjustedY;
            } else {
                x = motionEvent.getAxisValue(MotionEvent.AXIS_X);
                y = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
            }

            // x*x + y*y >= 0.09 means the stick is at least 0.3 from centre. For example, (0.2,
            // 0.25) gives 0.1025 and counts as active, while (0.2, 0.2) gives 0.08 and counts as
            // idle.
            joystickAxisActive = x * x + y * y >= 0.09;

            // When the engine does not take the event, the default View handling receives it.
            return this.engine.sendJoystickMotionEvent(motionEvent.getDeviceId(), motionEvent, x, y) ||
                    super.onGenericMotionEvent(motionEvent);
        }
        return true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Logger.logInfo("StreamView", "changed l " + l + " t " + t + " r " + r + " b " + b);
        int curRotationDevice = windowManager.getDefaultDisplay().getRotation();
        // Portrait means display rotation 0 or 180. This, rather than the view's proportions,
        // defines orientation for the zoom check below and for the gesture handlers.
        boolean portrait = (curRotationDevice == Surface.ROTATION_0 || curRotationDevice == Surface.ROTATION_180);
        // A zoomed view whose orientation has not changed is left alone, so a layout pass does not
        // undo the user's zoom and pan; a change of orientation always goes through.
        if(scaleX > 1 && portrait == lastPortrait){
            return;
        }
        int width = r - l;
        int height = b - t;
        // From here on, screenWidth and screenHeight hold the view's own size; applyTranslation
        // measures panning and centring against them.
        screenWidth = width;
        screenHeight = height;

        Logger.logInfo("StreamView", "Last portrait: " + lastPortrait
                + ", new portrait: " + portrait
                + ", rotation " + curRotationDevice);
        lastPortrait = portrait;
        if (engine != null){
            // The guest OS type from the start() bundle is pushed again on every layout. The
            // player window size is sent only when the delegate's guest OS type is "android".
            if(!TextUtils.isEmpty(guestOsType)) {
                engine.setGuestOSType(guestOsType);
            }
            if("android".equalsIgnoreCase(getASPEngineDelegate().getGuestOsType())) {
                engine.setPlayerWindowSize(width, height);
            }
            engine.setLocalWindowSize(width, height);
            if (getGroupController() != null) {
                getGroupController().setLocalWindowSize(width, height);
            }
        }
        // The layer is moved back to the origin before the scale type is reapplied, so any pan is
        // discarded and the posted runnable records the origin as the screen offset.
        contentLayout.setX(0);
        contentLayout.setY(0);
        applyScaleType(scaleType);
        if("android".equalsIgnoreCase(getASPEngineDelegate().getGuestOsType())) {
            if(changed){
                if(!isTextureViewEnabled()) {
                    FrameLayout.LayoutParams agParams = (FrameLayout.LayoutParams) agSurfaceView.getLayoutParams();
                    agParams.leftMargin = 0;
                    agParams.topMargin = 0;
                    agParams.width = width;
                    agParams.height = height;
                    agSurfaceView.setLayoutParams(agParams);
                    FrameLayout.LayoutParams sfParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                    sfParams.leftMargin = 0;
                    sfParams.topMargin = 0;
                    sfParams.width = width;
                    sfParams.height = height;
                    surfaceView.setLayoutParams(sfParams);
                }
                Logger.logInfo("StreamView",
                        "onSurfaceTexture  setLayoutParams:" + width
                                + " height:" + height
                                + ",cWidth:" + contentLayout.getWidth() + ",cHeight:" + contentLayout.getHeight());
            }

            if (isTextureViewEnabled()) {
                Matrix mx = new Matrix();
                // Surface rotations 0 and 2 reset both TextureViews to the identity transform.
                if(surfaceRotation == 0 || surfaceRotation == 2) {
                    if (textureView != null) {
                        textureView.setTransform(mx);
                    }

                    if (agTextureView == null) {
                        return;
                    }
                    agTextureView.setTransform(mx);
                } else {
                    // Rotates by -90 * surfaceRotation about the centre, then scales by w/h and
                    // h/w so the rotated picture fills the view. A 1000 x 500 view rotates its
                    // content to 500 x 1000, and scaling by 2 and 0.5 maps it back to 1000 x 500.
                    // videoWidth and videoHeight only feed the log.
                    final int videoWidth = remoteWidth;
                    final int videoHeight = remoteHeight;
                    final int viewWidth = textureView.getWidth();
                    final int viewHeight = textureView.getHeight();
                    float mCurrentRatation = -90 * surfaceRotation;

                    int cx = viewWidth / 2;
                    int cy = viewHeight / 2;
                    mx.postRotate(mCurrentRatation, (float) cx, (float) cy);
                    float scale1 = viewWidth / (float) viewHeight;
                    float scale2 = viewHeight / (float) viewWidth;
                    mx.postScale(scale1, scale2, (float) cx, (float) cy);

                    Logger.logInfo("StreamView", "onSurfaceTexture==videoWidth:" + videoWidth + ",videoHeight:" + videoHeight
                            + ",viewWidth:" + viewWidth + ",viewHeight:" + viewHeight
                            + ",scale1:" + scale1 + ",scale2:" + scale2);
                    textureView.setTransform(mx);
                    if (agTextureView == null) {
                        return;
                    }
                    agTextureView.setTransform(mx);
                }
            }
        }
    }

    /**
     * Moves contentLayout by a pan delta and clamps each axis. If the zoomed size equals the
     * configured video size, the layer returns to the stored offset. If the content is larger than
     * the screen, it may move at most half the excess either way. If it is smaller, it is centred
     * with a correction for the scale-about-centre margin.
     */
    private void applyTranslation(float translateX, float translateY){
        float newLeft = contentLayout.getX() + translateX;
        float viewWidth = getRealWidth();
        if(viewWidth == engineDelegate.getVideoWidth()) {
            newLeft = screenOffsetX;
        } else if(viewWidth > screenWidth){  // apply translate when the width of content is bigger than screen width
            // Example: a real width of 3000 on a 2000 screen leaves 1000 of excess, so the left
            // edge may sit between screenOffsetX - 500 and screenOffsetX + 500; with an offset of
            // 0, a request for -700 is clamped to -500.
            if (newLeft - screenOffsetX < -(viewWidth - screenWidth) / 2) {
                newLeft = screenOffsetX - (viewWidth - screenWidth) / 2;
            }

            if (newLeft - screenOffsetX > (viewWidth - screenWidth) / 2) {
                newLeft = screenOffsetX + (viewWidth - screenWidth) / 2;
            }
        } else {    // align center:
            // Centring: the layer scales about its own centre, so its unscaled left edge goes at
            // the centred gap minus horizontalMargin. Width 1000 at scale 0.8 on a 1000 screen
            // gives (1000 - 800) / 2 - 100 = 0.
            newLeft = (screenWidth - viewWidth) / 2.0f - horizontalMargin;
        }

        contentLayout.setX(newLeft);
        Logger.logInfo("StreamView", "setXY x " + newLeft + " screenWidth " + screenWidth
                + " realWidth " + viewWidth
                + " viewWidth " + getWidth() + " mTargetRemoteWidth " + engineDelegate.getVideoWidth());
        float newTop = contentLayout.getY() + translateY;
        float viewHeight = getRealHeight();
        if(viewHeight == engineDelegate.getVideoHeight()) {
            newTop = screenOffsetY;
        } else if(viewHeight > screenHeight){
            // The vertical clamp uses the same half-excess bound, but measures it from zero rather
            // than from screenOffsetY.
            if (newTop < -(viewHeight - screenHeight) / 2) {
                newTop = -(viewHeight - screenHeight) /2;
            }

            if (newTop > (viewHeight - screenHeight) / 2) {
                newTop = (viewHeight - screenHeight) /2;
            }
        }else{  // align center:
            newTop = (screenHeight - viewHeight) / 2.0f - this.verticalMargin;
        }

        contentLayout.setY(newTop);
        Logger.logInfo("StreamView", "setXY  y " + newTop + " screenHeight " + screenHeight
                + " realHeight " + viewHeight
                + " viewHeight " + getHeight() + " mTargetRemoteHeight " + engineDelegate.getVideoHeight());
    }

    /**
     * Gap on each side when the view is scaled about its centre; width 2400 at scale 0.8 gives
     * (2400 - 1920) / 2 = 240. The result is truncated to an int and is negative for scales above
     * 1.
     */
    private void updateHorizontalMargin(float scale){
        int oldMargin = horizontalMargin;
        int horizontalOffset= (int)((getWidth() - getWidth() * scale) / 2.0f);
        horizontalMargin= horizontalOffset;
        Logger.logInfo("StreamView", "Horizontal margin from " + oldMargin + " to " + horizontalMargin);
    }

    /**
     * Announces a device once; the id set prevents duplicate plug messages from the hot-plug
     * listener and from plugConnectedJoysticks. Nothing happens while no engine exists, and such
     * devices are picked up on session success.
     */
    private synchronized void plugJoystick(int deviceId) {
        if (engine != null && !joystickIds.contains(deviceId)) {
            engine.sendJoystickPlugin(deviceId);
            joystickIds.add(deviceId);
        }
    }

    /**
     * Rewrites the event location in place as the raw screen position minus this view's screen
     * position. This gives coordinates relative to StreamView whichever child received the event
     * and however contentLayout is scaled. For example, a view at screen (0, 120) with rawY 620
     * yields y 500.
     */
    private void adjustMotionEvent(MotionEvent motionEvent) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // convert the raw screen coordinates to coordinates relative to this view
        float adjustedX = motionEvent.getRawX() - location[0];
        float adjustedY = motionEvent.getRawY() - location[1];
        Logger.logDebug("StreamView", "adjustMotionEventCoordinate: rawX=" + motionEvent.getRawX() +
                " rawY=" + motionEvent.getRawY() +
                " screenPos=[" + location[0] + "," + location[1] + "]" +
                " corrected=[" + adjustedX + "," + adjustedY + "]" +
                " getX=" + motionEvent.getX() + " getY=" + motionEvent.getY());
        motionEvent.setLocation(adjustedX, adjustedY);
    }

    /**
     * Computes the resting scale of contentLayout. FILL_STREAM_VIEW uses 1 on both axes.
     * FIT_STREAM_CONTENT shrinks one axis to keep the remote aspect ratio and records that scale
     * as fitScale and as the axis minimum. Nothing happens until both the view size and the remote
     * size are positive.
     */
    private void applyScaleType(ScaleType scaleType){
        final float viewWidth = getWidth();
        final float viewHeight =  getHeight();
        Logger.logInfo("StreamView", "view width " + viewWidth + " view height " + viewHeight +
                " remote width " + remoteWidth + " remote height " + remoteHeight);
        if (viewWidth <= 0.0f || viewHeight <= 0.0f || remoteWidth <= 0 || remoteHeight <= 0) {
            Logger.logWarning("StreamView", "Cannot caculate scale factor due to bad view dimension " + viewWidth + ", " +
                    viewHeight + ", " + remoteWidth + ", " + remoteHeight);
            return ;
        }

        // The minimums are reset first so an earlier FIT computation does not linger after a
        // change of type or size.
        StreamView.minScaleX = 1.0f;
        StreamView.minScaleY = 1.0f;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        if(scaleType == ScaleType.FIT_STREAM_CONTENT) {
            float aspectRatio = remoteWidth * 1.0f / remoteHeight;

            // For quarter-turn surface rotations the picture is shown rotated, so the remote
            // aspect ratio is inverted.
            if (surfaceRotation == 1 || surfaceRotation == 3) {
                aspectRatio = remoteHeight * 1.0f / remoteWidth;
            }
            float aspectRatio2 = viewWidth / viewHeight;
            Logger.logInfo("StreamView", "StreamView aspect ratio " + aspectRatio2
                    + " VS remote window aspect ratio " + aspectRatio);

            // A view wider than the stream is narrowed. For example, a 2400 x 1080 view with a
            // 1920 x 1080 remote (ratio 1.78) gives an expectWidth of 1920 and a scaleX of 0.8.
            if (aspectRatio2 > aspectRatio) {
                int expectWidth = (int) (viewHeight * aspectRatio);
                Logger.logInfo("StreamView", "Expect width " + expectWidth);
                scaleX = ((expectWidth * 1.0f) / viewWidth) ;
                fitScale = scaleX;
                minScaleX = scaleX;
                updateHorizontalMargin(scaleX);
                scaleY = 1.0f;
            } else {
                // A view that is taller, or has the same ratio, is shortened. For example, a 1000
                // x 800 view with a 1920 x 1080 remote gives an expectHeight of 562, a scaleY of
                // 0.7025 and a vertical margin of 119.
                int expectHeight = (int) (viewWidth / aspectRatio);
                Logger.logInfo("StreamView", "Expect height " + expectHeight);
                scaleY = ((expectHeight * 1.0f) / viewHeight) ;
                fitScale = scaleY;
                minScaleY = scaleY;
                updateVerticalMargin(scaleY);
            }
        }
        final float finalScaleX = scaleX;
        final float finalScaleY = scaleY;

        Logger.logInfo("StreamView", "Calculate scale factor x " + finalScaleX + " y " + finalScaleY);
        // The scale is applied in a runnable queued on the view's UI thread. The screen offset is
        // read in the same runnable, so it records the position at which the scale took effect.
        post(new Runnable() {
            @Override
            public void run() {
                getContentLayout().setScaleX(finalScaleX);
                getContentLayout().setScaleY(finalScaleY);
                setScreenOffsetX(getContentLayout().getX());
                setScreenOffsetY(getContentLayout().getY());
            }
        });
    }

    /**
     * Vertical counterpart of updateHorizontalMargin; height 800 at scale 0.7025 gives (800 - 562)
     * / 2 = 119.
     */
    private void updateVerticalMargin(float scale){
        int oldMargin = verticalMargin;
        int verticalOffset= (int)((getHeight() - getHeight() * scale) / 2.0f);
        verticalMargin = verticalOffset;
        Logger.logInfo("StreamView", "Vertical margin from " + oldMargin + " to " + verticalMargin);
    }

    /**
     * True when the source bitmask contains every bit of the gamepad constant or every bit of the
     * joystick constant.
     */
    private synchronized boolean isJoystickSource(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * The press snapshot is read under syncLock, because presses are stored from several input
     * paths. If nothing is pending (any field negative), it returns false. The thresholds compare
     * absolute differences.
     */
    private boolean isImeSyncEvent(MotionEvent motionEvent) {
        float downX, downY;
        long downTime;

        synchronized (syncLock) {
            downX = pendingDownX;
            downY = pendingDownY;
            downTime = pendingDownTime;
        }

        if (downX < 0 || downY < 0 || downTime < 0) {
            return false;
        }

        // Example: a press at (300, 400) at 1000 ms and a release at (350, 420) at 1150 ms pass
        // all three tests; the same release at 1250 ms fails the 200 ms test.
        float upX = motionEvent.getX();
        float upY = motionEvent.getY();
        long upTime = motionEvent.getEventTime();

        Logger.logInfo("StreamView", "shouldSyncImeStatus: current X,Y,time (" + upX
                + ", " + upY + ", " + upTime + ")");

        // sync the IME status when x moved less than 100, y moved less than 100
        // and less than 200 ms passed since the press
        return (Math.abs(upX - downX) < 100)
                && (Math.abs(upY - downY) < 100)
                && ((upTime - downTime) < 200);
    }

    /**
     * Run through post() from onAttachedToWindow, so focus is requested once the view is in the
     * window and key events can reach onKeyDown.
     */
    private void requestFocusIfNeeded() {
        if (!isFocused()) {
            requestFocus();
            Logger.logInfo("StreamView", "Stream focus requested");
        }
    }

    /**
     * Returns the snapshot to the all -1 "nothing pending" state that each input path checks
     * before recording a new press.
     */
    private void clearPendingDown(){
        synchronized (syncLock) {
            pendingDownX = -1;
            pendingDownY = -1;
            pendingDownTime = -1;
        }
    }

    /**
     * Static entry point for other package classes that hold a StreamView reference.
     */
    static void syncClipboardFromView(StreamView view) {
        view.syncClipboard();
    }

    /**
     * Announces local UTF-8 text to the remote side by calling sendClipboardType; the text itself
     * is not sent here. The digest of the first clip item is compared with the one
     * onClipboardWrite stored, and the call is made only when they differ, so text that arrived
     * from the remote is not echoed back. Does nothing without an engine, and exceptions are
     * logged.
     */
    private void syncClipboard() {
        if (engine != null && getContext() != null) {
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                try {
                    if (clipboardManager.hasPrimaryClip()) {
                        ClipData clipData = clipboardManager.getPrimaryClip();
                        if (clipData != null && clipData.getItemCount() > 0) {
                            ClipData.Item item = clipData.getItemAt(0);
                            if (item != null && !TextUtils.isEmpty(item.getText()) && !TextUtils.isEmpty(item.getText().toString())) {
                                byte[] bytes = item.getText().toString().getBytes();
                                if (bytes != null && bytes.length > 0) {
                                    String md5 = Md5Utils.md5Hex(bytes);
                                    String localMd5 = AspEngineUtils.getPreference(getContext().getApplicationContext(), "clipboardData", "");
                                    if (!TextUtils.isEmpty(md5) && !md5.equals(localMd5)) {
                                        engine.sendClipboardType(ClipboardDataType.CLIPBOARD_UTF8_TEXT);
                                        Logger.logInfo("StreamView", "need to sendClipboardType");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logError("StreamView", "Unable to sync clipboard data to remote desktop due to " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Attaches an engine built elsewhere instead of through start(). It sets outputs for the
     * current mode, registers this view's listeners and connects the cursor controller (created
     * with turbo cursor if missing) and the IME. It then replays cached delegate settings, reports
     * the display rotation and finally calls rebind. Last-touch coordinates are reset so the
     * multi-pointer replay does not use a stale point.
     */
    public synchronized void bindASPEngine(IASPEngine aspEngine) {
        Logger.logInfo("StreamView", "bind asp engine.");
        lastTouchX = 0.0f;
        lastTouchY = 0.0f;
        if (inputController == null) {
            inputController = new DesktopCursorController(this, true);
        }
        engine = aspEngine;
        // In texture mode the Surfaces may still be null. When they become available, the texture
        // listeners give them to the engine.
        if (textureViewEnabled) {
            aspEngine.setTextureView(textureView, agTextureView);
            engine.setTextureSurface(videoSurface);
            engine.setAgTextureSurface(agSurface);
        } else {
            Logger.logInfo("StreamView", "set ag surface: " + agSurfaceView + ", video surface: " + surfaceView);
            engine.setAgSurface(agSurfaceView);
            engine.setSurface(surfaceView);
        }
        engine.registerResolutionUpdateListener(resolutionListener);
        engine.registerClipboardListener(clipboardListener);
        engine.registerClipCursorListener(clipCursorListener);
        engine.registerGestureListener(gestureListener);
        engine.registerVideoSurfaceHandler(surfaceHandler);
        inputController.setAspEngine(engine);
        imeView.setEngine(engine);
        engineDelegate.applyConfiguration();
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
            notifyEngineRotation(rotation);
        }
        engine.rebind();
    }

    public void enableDesktopGesture(boolean enable) {
        engineDelegate.enableDesktopGesture(enable);
    }

    public void enableDesktopMode(boolean enable) {
        engineDelegate.enableDesktopMode(enable);
    }

    /**
     * Stored and passed to the engine on every start().
     */
    public void enableSDKLoadCpdToStart(boolean load) {
        this.loadCpdToStart = load;
    }

    /**
     * Selects which output pair is visible. Each texture listener is installed only if its view
     * has none yet. Only visibility changes here; a running engine keeps its outputs until start,
     * bindASPEngine or resumeASPEngine sets them again.
     */
    public void enableTextureView(boolean enable) {
        textureViewEnabled = enable;
        if (enable) {
            if (agTextureView != null && agTextureView.getSurfaceTextureListener() == null) {
                agTextureView.setSurfaceTextureListener(agTextureListener);
            }
            if (textureView != null && textureView.getSurfaceTextureListener() == null) {
                textureView.setSurfaceTextureListener(videoTextureListener);
            }

            textureView.setVisibility(View.VISIBLE);
            agTextureView.setVisibility(View.VISIBLE);
            // The overlay TextureView is non-opaque so the video TextureView behind it shows
            // through.
            agTextureView.setOpaque(false);
            surfaceView.setVisibility(View.GONE);
            agSurfaceView.setVisibility(View.GONE);
        } else {
            textureView.setVisibility(View.GONE);
            agTextureView.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            agSurfaceView.setVisibility(View.VISIBLE);
        }
    }

    public void enableTouchFeedback(boolean enable) {
        if(inputController != null) {
            inputController.setEnabled(enable);
        }
    }

    public void forbidSoftKeyboard(boolean forbid) {
        Logger.logInfo("StreamView", "forbidSoftKeyboard " + (imeView != null));
        if(imeView != null) {
            imeView.setForbidSoftKeyboard(forbid);
        }
    }

    public ASPEngineDelegate getASPEngineDelegate() {
        return engineDelegate;
    }

    public IASPEngine getEngine(){
        return engine;
    }

    public void hideSoftKeyBoard(){
        Logger.logInfo("StreamView", "hideSoftKeyboard " + (imeView != null));
        if(imeView != null) {
            imeView.hideSoftKeyboard();
        }
    }

    public boolean isSoftKeyBoardDisplay() {
        Logger.logInfo("StreamView", "isSoftKeyBoardDisplay " + (imeView != null));
        if (imeView != null) {
            return imeView.isSoftKeyboardDisplayed();
        }
        return false;
    }

    /**
     * Registers the accelerometer-driven rotation check at game rate on every attach. The sensor
     * manager is looked up only once and then kept.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(() -> requestFocusIfNeeded());

        if (this.sensorManager == null && AspEngineUtils.isApi14OrAbove() && getContext() != null) {
            this.sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }

        if (this.sensorManager != null) {
            this.sensorManager.registerListener(this.rotationSensorListener,
                    this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Any configuration change hides the soft keyboard before the app's listener is told.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logInfo("StreamView", "onConfigurationChanged newConfig: " + newConfig);
        hideSoftKeyBoard();
        IViewConfigurationChangeListener listener = configurationListener;
        if(listener != null){
            listener.onViewConfigurationChanged(newConfig);
        }
    }

    /**
     * Undoes the sensor registration made in onAttachedToWindow.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.sensorManager.unregisterListener(this.rotationSensorListener);
    }

    public void onHostDestroy() {

    }

    /**
     * Host lifecycle hooks: pause hides the keyboard and pauses the cursor view, resume restores
     * the cursor view, and destroy and stop do nothing.
     */
    public void onHostPause() {
        hideSoftKeyBoard();
        if(inputController != null) {
            inputController.pauseCursorView();
        }
    }

    public void onHostResume() {
        if(inputController != null) {
            inputController.resumeCursorView();
        }
    }

    public void onHostStop() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        Logger.logInfo("StreamView", "onKeyDown: " + event);
        // SysRq is never forwarded. Returning false leaves it to default handling.
        if (keyCode == KeyEvent.KEYCODE_SYSRQ) {
            return false;
        }

        // Joystick-sourced keys go to the joystick API, with D-pad keys dropped while the stick is
        // deflected so the same motion is not sent twice. Other keys pass the redundant-event
        // filter and are sent as keyboard input, with default handling only if the engine
        // declines, and mirrored to the group controller. Returns false when no engine is bound.
        if (engine != null) {
            if (this.isJoystickSource(event.getSource())) {
                if (joystickAxisActive && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // drop dpad key event if we have axis event
                    Logger.logWarning("StreamView", "Drop redundant dpad: " + event);
                    return true;
                }
                result = this.engine.sendJoystickKeyEvent(event.getDeviceId(), event);
                return result || super.onKeyDown(keyCode, event);
            }

            if (keyEventFilter.filterKeyEvent(keyCode, event)) {
                Logger.logWarning("StreamView", "Filter out key down events");
                return true;
            }
            result = this.engine.sendKeyboardEvent(event) || super.onKeyDown(keyCode, event);

            if (getGroupController() != null) {
                getGroupController().sendKeyboardEvent(event);
            }
        }

        return result;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Same routing as onKeyDown for key releases, so each key reaches the same destination on both
     * press and release.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        Logger.logDebug("StreamView", "onKeyUp: " + event);
        if (keyCode == KeyEvent.KEYCODE_SYSRQ) {
            return false;
        }

        if (engine != null) {
            if (this.isJoystickSource(event.getSource())) {
                if (joystickAxisActive && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // drop dpad key event if we have axis event
                    Logger.logWarning("StreamView", "Drop redundant dpad: " + event);
                    return true;
                }
                result = this.engine.sendJoystickKeyEvent(event.getDeviceId(), event);
                return result || super.onKeyUp(keyCode, event);
            }

            if (keyEventFilter.filterKeyEvent(keyCode, event)) {
                Logger.logWarning("StreamView", "Filter out key up events");
                return true;
            }

            result = this.engine.sendKeyboardEvent(event) || super.onKeyUp(keyCode, event);
            if (getGroupController() != null) {
                getGroupController().sendKeyboardEvent(event);
            }
        }
        return result;
    }

    /**
     * Regaining window focus re-checks the local clipboard against the stored digest. The cursor
     * controller is told about both gaining and losing focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Logger.logInfo("StreamView", "onWindowFocusChanged hasWindowFocus: " + hasWindowFocus);

        if (hasWindowFocus) {
            syncClipboard();
        }

        if (this.inputController != null) {
            this.inputController.onFocusChange(hasWindowFocus);
        }
    }

    public void registerConfigurationChangeListener(IViewConfigurationChangeListener listener) {
        this.configurationListener = listener;
    }

    public void registerContentViewListener(IContentViewListener contentViewListener) {
        this.contentViewListener = contentViewListener;
    }

    public void registerExtGestureListener(IGestureListener extGestureListener) {
        this.extGestureListener = extGestureListener;
    }

    /**
     * Forces client mouse mode and releases capture without changing the relative-mouse flags, so
     * a later updateRelativeMouseMode call, for example on the next touch, can turn the mode back
     * on.
     */
    public void releaseRelativeMouseMode() {
        Logger.logInfo("StreamView", "release relative mouse mode, enable: " + (relativeMouseRequested || relativeMouseEnabled)
                + ", force close: " + forceCloseRelativeMouse);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            engine.setMouseModeType(ASPMouseMode.MOUSE_MODE_CLIENT);
            releasePointerCapture();
        }
    }

    public void removeConfigurationChangeListener(IViewConfigurationChangeListener listener) {
        this.configurationListener = null;
    }

    /**
     * Drops any user zoom and pan: scale returns to 1, the layer goes back to the saved screen
     * offset, and the scale type is recomputed.
     */
    public void restoreTransform(){
        Logger.logInfo("StreamView", "Restore view transform");
        contentLayout.setScaleX(1.0f);
        contentLayout.setScaleY(1.0f);
        contentLayout.setX(screenOffsetX);
        contentLayout.setY(screenOffsetY);
        applyScaleType(scaleType);
    }

    /**
     * Re-attaches outputs, listeners and cached settings to the existing engine and rebinds it,
     * without touching the cursor controller or IME. With no engine it only logs.
     */
    public synchronized void resumeASPEngine() {
        Logger.logInfo("StreamView", "resume asp engine");
        if (engine == null) {
            Logger.logError("StreamView", "resume asp engine error.");
            return;
        }

        if (isTextureViewEnabled()) {
            engine.setTextureView(textureView, agTextureView);
            engine.setTextureSurface(videoSurface);
            engine.setAgTextureSurface(agSurface);
        } else {
            Logger.logInfo("StreamView", "set ag surface: " + agSurfaceView + ", video surface: " + surfaceView);
            engine.setAgSurface(agSurfaceView);
            engine.setSurface(surfaceView);
        }

        engine.registerResolutionUpdateListener(resolutionListener);
        engine.registerClipboardListener(clipboardListener);
        engine.registerClipCursorListener(clipCursorListener);
        engine.registerGestureListener(gestureListener);
        engine.registerVideoSurfaceHandler(surfaceHandler);

        engineDelegate.applyConfiguration();
        engine.rebind();
    }

    /**
     * Recomputes only when the type changes. The field is updated afterwards, so later onLayout
     * and restoreTransform calls use the new type.
     */
    public void scaleStreamVideo(ScaleType scaleType) {
        Logger.logInfo("StreamView", "scaleStreamVideo as " + scaleType);
        if (this.scaleType != scaleType) {
            applyScaleType(scaleType);
        }
        this.scaleType = scaleType;
    }

    public boolean sendKeyEvent(KeyEvent keyEvent) {
        Logger.logInfo("StreamView", "sendKeyEvent keyEvent: " + keyEvent);
        return engineDelegate.sendKeyboardEvent(keyEvent);
    }

    public void setASPEngineListener(IASPEngineListener listener) {
        engineDelegate.registerASPEngineListener(listener);
    }

    public void setASPEngineTraceListener(IASPEngineTraceListener listener) {
        engineDelegate.registerASPEngineTraceListener(listener);
    }

    public void setAllExtStorageEnabled(boolean enabled) {
        engineDelegate.setAllExtStorageEnabled(enabled);
    }

    public void setExtendKeyboardHeight(int height) {
        Logger.logInfo("StreamView", "setExtendKeyboardHeight " + height);
        if (imeView != null) {
            imeView.setExtraHeight(height);
        }
    }

    /**
     * Brings a newly set group controller up to the current state: alignment, mouse and desktop
     * modes, guest OS type, video profile, stream and local sizes, rotation, IME type and cached
     * clipboard text. The IME view receives the same controller, including null.
     */
    public void setGroupController(GroupController controller) {
        groupController = controller;
        if (groupController != null) {
            groupController.setAlignStreamResolutionWithSurfaceSize(engineDelegate.isAlignStreamResolution());
            groupController.enableMouseMode(engineDelegate.isMouseModeEnabled());
            groupController.enableDesktopMode(engineDelegate.isDesktopMode());
            groupController.setGuestOSType(engineDelegate.readGuestOsType());
            groupController.setVideoProfile(engineDelegate.getVideoWidth(),
                    engineDelegate.getVideoHeight(),
                    engineDelegate.getVideoFps(),
                    null);
            groupController.setGroupControllerSize(remoteWidth, remoteHeight);
            groupController.setLocalWindowSize(screenWidth, screenHeight);
            groupController.setSurfaceRotation(surfaceRotation);
            groupController.setImeType(imeType);
            groupController.sendClipboardContent(0, 1, getClipboardText());
        }

        if(imeView != null) {
            imeView.setGroupController(controller);
        }
    }

    /**
     * Ignored unless texture mode is on, because only the TextureView path applies the rotation,
     * in onLayout. The engine and the group controller receive the value.
     */
    public void setSurfaceRotation(int rotation) {
        if (!isTextureViewEnabled()) {
            return ;
        }
        surfaceRotation = rotation;
        if (getEngine() != null) {
            getEngine().setSurfaceRotation(rotation);
        }

        if (getGroupController() != null) {
            getGroupController().setSurfaceRotation(rotation);
        }
    }

    public void setTranslateMotionEvent(boolean translateMotionEvent) {
        this.translateMotionEvent = translateMotionEvent;
    }

    /**
     * Marks the profile as set so applyConfiguration replays it. A width or height of 0 makes the
     * stream follow the surface size.
     */
    public void setVideoProfile(int width, int height, int fps, IRemoteResult result) {
        setVideoProfileSet(true);
        if (width == 0 || height == 0) {
            engineDelegate.setAlignStreamResolutionWithSurfaceSize(true);
        } else {
            engineDelegate.setAlignStreamResolutionWithSurfaceSize(false);
        }
        engineDelegate.setVideoProfile(width, height, fps, result);
    }

    public void shouldProactivelyShowIME(boolean proactively) {
        Logger.logInfo("StreamView", "shouldProactivelyShowIME " + (imeView != null));
        if (imeView != null) {
            imeView.setProactivelyShowIme(proactively);
        }
    }

    /**
     * show soft keyboard
     */
    public void showSoftKeyBoard(){
        Logger.logInfo("StreamView", "showSoftKeyBoard " + (imeView != null));
        if(imeView != null) {
            imeView.showSoftKeyboard();
        }
    }

    /**
     * Sends a press and then a release of the primary or secondary button at (-1, -1). The release
     * is sent only if the engine accepted the press, and the result is the engine's answer to the
     * last event sent. Each event is mirrored to the group controller.
     */
    public boolean simulateMouseClick(boolean mouseLeftBtn){
        Logger.logInfo("StreamView", "simulateMouseClick left: " + mouseLeftBtn);
        boolean result = false;
        if(engine != null){
            final int type = mouseLeftBtn ? MotionEvent.BUTTON_PRIMARY : MotionEvent.BUTTON_SECONDARY;
            result =  engine.sendMouseEvent(-1, -1, 0, 0,
                    MotionEvent.ACTION_BUTTON_PRESS, type, type);
            if (getGroupController() != null) {
                getGroupController().sendMouseEvent(-1, -1, 0, 0,
                        MotionEvent.ACTION_BUTTON_PRESS, type, type);
            }
            if (result) {
                result = engine.sendMouseEvent(-1, -1, 0, 0,
                        MotionEvent.ACTION_BUTTON_RELEASE, type, type);
                if (getGroupController() != null) {
                    getGroupController().sendMouseEvent(-1, -1, 0, 0,
                            MotionEvent.ACTION_BUTTON_RELEASE, type, type);
                }
            }
        }
        return result;
    }

    /**
     * Starts a session from a bundle of CONFIG_ keys; a null bundle only logs. An existing engine
     * is reused when the VD agent and RTC flags are unchanged. Otherwise the old engine is
     * stopped, unhooked and disposed, and a new one is built with the new flags. The connection
     * then starts, and the current display rotation is reported.
     */
    public synchronized void start(final Bundle aspengine) {
        Logger.logInfo("StreamView", "Start");
        if(aspengine == null){
            Logger.logError("StreamView", "Can not start streaming without specifying any stream parameter!");
            return;
        }

        AspEngineUtils.timestamp = SystemClock.uptimeMillis();
        keyEventFilter.reset();
        boolean enableVDAgentCheck = aspengine.getBoolean(CONFIG_ENABLE_VDAGENT_CHECK);
        boolean enableRtc = aspengine.getBoolean(CONFIG_PREFER_RTC_TRANSPORT);
        boolean alignSystemMaxVideoResolution = aspengine.getBoolean(CONFIG_ALIGN_SYSTEM_MAX_VIDEO_RESOLUTION, false);
        // When the client-type key is absent, the value 0 is passed to AspClientType.forValue.
        int cType = aspengine.getInt(CONFIG_CLIENT_TYPE, 0);
        this.guestOsType = aspengine.getString("OSType");
        this.clientType = AspClientType.forValue(cType);
        lastTouchX = 0.0f;
        lastTouchY = 0.0f;

        boolean enableOptionChange;
        if (engine != null) {
            if(vdAgentEnabled == enableVDAgentCheck
                    && this.rtcEnabled == enableRtc) {
                enableOptionChange = false;
            } else {
                engine.stop();
                engine.unregisterClipboardListener(clipboardListener);
                engine.unregisterResolutionUpdateListener(resolutionListener);
                engine.unregisterGestureListener(gestureListener);
                engine.unregisterVideoSurfaceHandler(surfaceHandler);
                inputController.setAspEngine(null);
                imeView.setEngine(null);
                engine.dispose();
                joystickIds.clear();
                vdAgentEnabled = enableVDAgentCheck;
                this.rtcEnabled = enableRtc;
                enableOptionChange = true;
            }
        } else {
            vdAgentEnabled = enableVDAgentCheck;
            this.rtcEnabled = enableRtc;
            enableOptionChange = true;
        }

        // The turbo cursor flag only affects a cursor controller created here; a controller that
        // already exists keeps its setting.
        boolean enableTurboCursor = aspengine.getBoolean(CONFIG_ENABLE_GL_CURSOR, false);
        if (inputController == null) {
            inputController = new DesktopCursorController(this, enableTurboCursor);
        }
        this.screenOrientationChangeEnabled = aspengine.getBoolean(CONFIG_ENALBE_SCREEN_ORIENTATION_CHANGE, true);

        // create engine or change option
        if (enableOptionChange) {
            // Outputs and cached settings are attached only to a newly built engine. A reused
            // engine keeps its own outputs and gets its listeners registered again.
            engine = engineBuilder
                    .enableVDAgentCheck(aspengine.getBoolean(CONFIG_ENABLE_VDAGENT_CHECK))
                    .enableRTC(aspengine.getBoolean(CONFIG_PREFER_RTC_TRANSPORT))
                    .takePermissionReq(aspengine.getBoolean(CONFIG_TAKE_PERMISION_REQ, true))
                    .setAlignSystemMaxSupportedVideoResolution(alignSystemMaxVideoResolution)
                    .enableGlCursor(enableTurboCursor)
                    .enableScreenOrientation(this.screenOrientationChangeEnabled)
                    .build(getContext());

            // The guest OS type from the bundle is stored in the delegate before
            // applyConfiguration, which also pushes it to the new engine.
            if(!TextUtils.isEmpty(guestOsType)) {
                engineDelegate.setGuestOSType(guestOsType);
            }
            engineDelegate.applyMediaStreamPlayer();

            // A new engine receives outputs for the current mode, this view's listeners, the
            // cursor controller, the IME and every cached delegate setting.
            if (textureViewEnabled) {
                engine.setTextureView(textureView, agTextureView);
                engine.setTextureSurface(videoSurface);
                engine.setAgTextureSurface(agSurface);
            } else {
                Logger.logInfo("StreamView", "set ag surface: " + agSurfaceView + ", video surface: " + surfaceView);
                engine.setAgSurface(agSurfaceView);
                engine.setSurface(surfaceView);
            }

            engine.registerResolutionUpdateListener(resolutionListener);
            engine.registerClipboardListener(clipboardListener);
            engine.registerClipCursorListener(clipCursorListener);
            engine.registerGestureListener(gestureListener);
            engine.registerVideoSurfaceHandler(surfaceHandler);
            inputController.setAspEngine(engine);
            imeView.setEngine(engine);
            engineDelegate.applyConfiguration();
        } else {
            // A reused engine gets back the four listeners that stop() removed.
            engine.registerResolutionUpdateListener(resolutionListener);
            engine.registerClipboardListener(clipboardListener);
            engine.registerGestureListener(gestureListener);
            engine.registerVideoSurfaceHandler(surfaceHandler);
            // stop() released the cursor controller and the IME; a same-engine call would do nothing.
            inputController.setAspEngine(null);
            inputController.setAspEngine(engine);
            imeView.setEngine(null);
            imeView.setEngine(engine);
        }

        // These options apply to new and reused engines alike and are set before the connection
        // starts.
        engine.enableSDKLoadCpdToStart(loadCpdToStart);
        engine.disableOrientationCloudControl(aspengine.getBoolean(CONFIG_DISABLE_ORIENTATION_CLOUD_CONTROL, true));
        engine.enableStatistics(aspengine.getBoolean(CONFIG_ENABLE_STATISTICS), aspengine.getBoolean(CONFIG_ENABLE_GUEST_INFO));
        // The presence of the ticket key, not its value, chooses between the ticket-based config
        // and the host/port config.
        if(aspengine.containsKey(CONFIG_CONNECTION_TICKET)){
            ConnectionConfig config = new ConnectionConfig();
            config.id = aspengine.getString(CONFIG_DESKTOP_ID);
            config.connectionTicket = aspengine.getString(CONFIG_CONNECTION_TICKET);
            config.useVPC = aspengine.getBoolean(CONFIG_USE_VPC);
            config.type = this.clientType;
            config.user = aspengine.getString(CONFIG_USER, "");
            config.uuid = aspengine.getString(CONFIG_UUID, "");
            engine.start(config);
        } else {
            IPConnectionConfig config = new IPConnectionConfig();
            config.host = aspengine.getString(CONFIG_HOST_ADDRESS);
            config.port = aspengine.getString(CONFIG_PORT);
            // udp uses the same port as tcp
            config.udpPort = aspengine.getString(CONFIG_PORT);
            config.token = aspengine.getString(CONFIG_TOKEN);
            config.enableTls = aspengine.getBoolean(CONFIG_USE_TLS);
            config.uuid = aspengine.getString(CONFIG_UUID, "");
            config.type = this.clientType;
            engine.start(config);
        }

        // notify the current rotation to engine
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
            notifyEngineRotation(rotation);
        }
    }

    /**
     * Ends the session but keeps the engine object so start() can reuse it. It cancels any
     * deferred resume and sets the remote size to -1, which pauses applyScaleType until the next
     * resolution update. It then unregisters the four listeners that a reusing start() registers
     * again.
     */
    public synchronized void stop() {
        Logger.logInfo("StreamView", "StreamView Stop");
        keyEventFilter.reset();
        // 停止engine时，需要取消所有待恢复的操作
        pendingResume = false;
        if (engine != null){
            engine.stop();
            remoteWidth = -1;
            remoteHeight = -1;
            // The cursor controller and IME are released; a reusing start() attaches them again.
            inputController.dispose();
            imeView.release();

            engine.unregisterClipboardListener(clipboardListener);
            engine.unregisterResolutionUpdateListener(resolutionListener);
            engine.unregisterGestureListener(gestureListener);
            engine.unregisterVideoSurfaceHandler(surfaceHandler);
        }
    }

    public void unregisterContentViewListener() {
        this.contentViewListener = null;
    }

    public void unregisterExtGestureListener(IGestureListener extGestureListener) {
        this.extGestureListener = null;
    }

    private EngineListenerProxy getEngineListenerProxy() {
        return engineListenerProxy;
    }

    private EngineTraceListenerProxy getTraceListenerProxy() {
        return traceListenerProxy;
    }

    private String getClipboardText() {
        return clipboardText;
    }

    private GroupController getGroupController() {
        return groupController;
    }

    private DesktopCursorController getInputController() {
        return inputController;
    }

    private IMEView getImeView() {
        return imeView;
    }

    private IGestureListener getExtGestureListener() {
        return extGestureListener;
    }

    private IContentViewListener getContentViewListener(){
        return contentViewListener;
    }

    // stream content layout
    private FrameLayout getContentLayout(){
        return this.contentLayout;
    }

    private boolean isVideoProfileSet(){
        return videoProfileSet;
    }

    private void setVideoProfileSet(boolean isSet){
        videoProfileSet = isSet;
    }

    private boolean isTextureViewEnabled() {
        return textureViewEnabled;
    }

    private boolean isScreenOrientationChangeEnabled() {
        return this.screenOrientationChangeEnabled;
    }

    private boolean isTranslateMotionEvent() {
        return translateMotionEvent;
    }

    private boolean isVideoSurfaceAvailable() {
        return videoSurfaceAvailable;
    }

    private boolean isAgSurfaceAvailable() {
        return agSurfaceAvailable;
    }

    private boolean isRelativeMouseEnabled() {
        return relativeMouseEnabled;
    }

    private void setRelativeMouseEnabled(boolean enabled) {
        relativeMouseEnabled = enabled;
    }

    /**
     * Returns the stored value; the relative-mouse callers pass in the result of
     * updateRelativeMouseMode.
     */
    private boolean setRelativeMouseRequested(boolean requested) {
        return relativeMouseRequested = requested;
    }

    private void setForceCloseRelativeMouse(boolean forceCloseRelativeMouse) {
        this.forceCloseRelativeMouse = forceCloseRelativeMouse;
    }

    private static float getMinScaleY() {
        return minScaleY;
    }

    private Boolean getLastPortrait() {
        return lastPortrait;
    }

    private int getRemoteWidth() {
        return remoteWidth;
    }

    private int getRemoteHeight() {
        return remoteHeight;
    }

    private Object getSyncLock() {
        return syncLock;
    }

    private float getPendingDownX() {
        return pendingDownX;
    }

    private float getPendingDownY() {
        return pendingDownY;
    }

    private long getPendingDownTime() {
        return pendingDownTime;
    }

    private float setPendingDownX(float pendingDownX) {
        this.pendingDownX = pendingDownX;
        return pendingDownX;
    }

    private float setPendingDownY(float pendingDownY) {
        this.pendingDownY = pendingDownY;
        return pendingDownY;
    }

    private long setPendingDownTime(long pendingDownTime) {
        this.pendingDownTime = pendingDownTime;
        return pendingDownTime;
    }

    private float getLastTouchX() {
        return lastTouchX;
    }

    private float getLastTouchY() {
        return lastTouchY;
    }

    private float setLastTouchX(float lastTouchX) {
        this.lastTouchX = lastTouchX;
        return lastTouchX;
    }

    private float setLastTouchY(float lastTouchY) {
        this.lastTouchY = lastTouchY;
        return lastTouchY;
    }

    private int getWheelMoveY() {
        return wheelMoveY;
    }

    private int setWheelMoveY(int wheelMoveY) {
        this.wheelMoveY = wheelMoveY;
        return wheelMoveY;
    }

    private float setScreenOffsetX(float screenOffsetX) {
        this.screenOffsetX = screenOffsetX;
        return screenOffsetX;
    }

    private float setScreenOffsetY(float screenOffsetY) {
        this.screenOffsetY = screenOffsetY;
        return screenOffsetY;
    }

    private IRemoteResult setPendingResumeResult(IRemoteResult result) {
        this.pendingResumeResult = result;
        return result;
    }

    private boolean setPendingResume(boolean pendingResume) {
        this.pendingResume = pendingResume;
        return pendingResume;
    }

    private Surface getVideoSurface() {
        return videoSurface;
    }

    private Surface getAgSurface() {
        return agSurface;
    }

    private Surface setAgSurface(Surface agSurface) {
        this.agSurface = agSurface;
        return agSurface;
    }

    private Surface setVideoSurface(Surface videoSurface) {
        this.videoSurface = videoSurface;
        return videoSurface;
    }

    private boolean setVideoSurfaceAvailable(boolean videoSurfaceAvailable) {
        this.videoSurfaceAvailable = videoSurfaceAvailable;
        return videoSurfaceAvailable;
    }

    private boolean setAgSurfaceAvailable(boolean agSurfaceAvailable) {
        this.agSurfaceAvailable = agSurfaceAvailable;
        return agSurfaceAvailable;
    }

    /**
     * Public control surface for the embedding app. Most settings and listeners are cached in a
     * field and also applied at once when an engine exists; applyConfiguration replays the cache
     * onto a newly built or bound engine. This way, calls made before start() still take effect.
     * Most operations are mirrored to the group controller.
     */
    public class ASPEngineDelegate {
        private String vpnHost;
        private String vpnUsername;
        private String vpnPassword;
        private String vpnToken;
        /**
         * -1 means no explicit video size has been set; fps defaults to 30.
         */
        private int videoWidth = -1;
        private int videoHeight = -1;
        private int videoFps = 30;
        private boolean muted = false;
        /**
         * Replayed by applyConfiguration only when positive.
         */
        private int cloudScreenScale = -1;
        private IRemoteResult videoProfileResult = null;
        private boolean mouseModeEnabled = false;
        private boolean desktopMode = true;
        private boolean desktopGesture = false;
        private String guestOsType = "";
        private boolean allExtStorageEnabled = true;
        private MediaStreamPlayer mediaStreamPlayer = null;
        private IASPEngineListener engineListener = null;
        private IASPEngineTraceListener traceListener = null;
        private IStatisticsListener statisticsListener = null;
        private IResolutionUpdateListener resolutionListener = null;
        private IOrientationUpdateListener orientationListener = null;
        private IRuntimeStatusInspector runtimeStatusInspector = null;
        private IRequestSystemPermissionListener permissionListener = null;
        private IDeviceChangeListener deviceChangeListener = null;
        private ExtDeviceListener extDeviceListener = null;
        private INetworkDetectionListener networkDetectionListener = null;
        private IWindowViewListener windowViewListener = null;
        private IFileTransferListener fileTransferListener = null;
        /**
         * True means the stream resolution follows the surface size; setting a non-zero video
         * profile clears it.
         */
        private boolean alignResolutionWithSurface = true;
        private String clientInfo = null;
        /**
         * Channels added while no engine existed. applyConfiguration replays them, and dispose
         * removes them through removeChannels.
         */
        private ArrayList dataChannels = new ArrayList();
        private ArrayList lyncChannels = new ArrayList();

        /**
         * Pushes the cached values onto the current engine in a fixed order: video profile, cloud
         * scale, desktop mode and gesture, guest OS, external storage, mouse mode, listeners,
         * alignment, mute, VPN, client info and channels. Listeners that are null are skipped.
         * Called from start on a new engine, bindASPEngine and resumeASPEngine.
         */
        private void applyConfiguration() {

            if (getEngine() != null) {
                // A profile is replayed when it has a positive size or when setVideoProfile was
                // called, which covers the 0 x 0 "follow surface" case.
                if ((videoWidth > 0 && videoHeight > 0)
                        || isVideoProfileSet()) {
                    getEngine().setVideoProfile(videoWidth, videoHeight,
                            videoFps, videoProfileResult);
                    if (getGroupController() != null) {
                        getGroupController().setVideoProfile(videoWidth, videoHeight,
                                videoFps, videoProfileResult);
                    }
                }
            }

            if (getEngine() != null && cloudScreenScale > 0) {
                getEngine().setCloudScreenScale(cloudScreenScale);
            }

            if (getEngine() != null) {
                getEngine().enableDesktopMode(desktopMode);
                if (getGroupController() != null) {
                    getGroupController().enableDesktopMode(desktopMode);
                }
            }

            if (getEngine() != null) {
                getEngine().enableDesktopGesture(desktopGesture);
            }

            if (getEngine() != null && !TextUtils.isEmpty(guestOsType)) {
                getEngine().setGuestOSType(guestOsType);
                if (getGroupController() != null) {
                    getGroupController().setGuestOSType(guestOsType);
                }
            }

            if (getEngine() != null) {
                getEngine().setAllExternalStorageEnabled(allExtStorageEnabled);
            }

            // apply enable mouse mode first
            applyMouseMode();

            if (getEngine() != null && statisticsListener != null) {
                getEngine().registerStatisticsListener(statisticsListener);
            }

            // The app's engine and trace listeners reach the engine only through the proxies,
            // which are retargeted before registration.
            if (getEngine() != null && engineListener != null) {
                getEngineListenerProxy().setListener(engineListener);
                getEngine().registerASPEngineListener(getEngineListenerProxy());
            }

            if (getEngine() != null && traceListener != null) {
                getTraceListenerProxy().setListener(traceListener);
                getEngine().registerASPEngineTraceListener(getTraceListenerProxy());
            }

            if (getEngine() != null && runtimeStatusInspector != null) {
                getEngine().registerRuntimeStatusInspector(runtimeStatusInspector);
            }

            if (getEngine() != null && extDeviceListener != null) {
                getEngine().registerExtDeviceListener(extDeviceListener);
            }

            if (getEngine() != null && networkDetectionListener != null) {
                getEngine().registerNetworkDetectionListener(networkDetectionListener);
            }

            if (getEngine() != null) {
                getEngine().setAlignStreamResolutionWithSurfaceSize(alignResolutionWithSurface);
                if (getGroupController() != null) {
                    getGroupController().setAlignStreamResolutionWithSurfaceSize(alignResolutionWithSurface);
                }
            }

            if (getEngine() != null && permissionListener != null) {
                getEngine().registerRequestSystemPermissionListener(permissionListener);
            }

            if (getEngine() != null && windowViewListener != null) {
                getEngine().registerWindowViewListener(windowViewListener);
            }

            if (getEngine() != null && orientationListener != null) {
                getEngine().registerOrientationUpdateListener(orientationListener);
            }

            if (getEngine() != null && fileTransferListener != null) {
                getEngine().registerFileTransferListener(fileTransferListener);
            }

            if (getEngine() != null) {
                getEngine().mute(muted);
            }

            if (getEngine() != null) {
                getEngine().setVPNOption(vpnHost, vpnUsername, vpnPassword, vpnToken);
            }

            setClientInfoCached();

            // Cached channels are added again each time this runs; the lists are not cleared
            // afterwards.
            if (getEngine() != null) {
                for(DataChannel channel : (ArrayList<DataChannel>) dataChannels) {
                    getEngine().addDataChannel(channel);
                }

                for(LyncChannel lyncChannel : (ArrayList<LyncChannel>) lyncChannels) {
                    getEngine().addLyncChannel(lyncChannel);
                }
            }
        }

        /**
         * Sets the player cached by setMediaStreamPlayer, which is null if none was set. start
         * calls this only for freshly built engines.
         */
        private void applyMediaStreamPlayer() {
            if (getEngine() != null) {
                getEngine().setMediaStreamPlayer(mediaStreamPlayer);
            }
        }

        /**
         * Removes only channels cached while no engine existed; dispose calls this before stopping
         * the engine.
         */
        private void removeChannels() {
            if (getEngine() != null) {
                for(DataChannel channel : (ArrayList<DataChannel>) dataChannels) {
                    getEngine().removeDataChannel(channel);
                }

                for(LyncChannel lyncChannel : (ArrayList<LyncChannel>) lyncChannels) {
                    getEngine().removeLyncChannel(lyncChannel);
                }
            }
        }

        /**
         * Returns the engine's answer, or false when there is no engine.
         */
        private boolean applyMouseMode() {
            if (getEngine() != null) {
                boolean engineResult = getEngine().enableMouseMode(this.mouseModeEnabled);
                if (getGroupController() != null) {
                    getGroupController().enableMouseMode(this.mouseModeEnabled);
                }
                return engineResult;
            }
            return false;
        }

        private boolean isMouseModeEnabled() {
            return mouseModeEnabled;
        }

        private IResolutionUpdateListener getResolutionListener() {
            return resolutionListener;
        }

        private int getVideoWidth() {
            return videoWidth;
        }

        private int getVideoHeight() {
            return videoHeight;
        }

        private boolean isAlignStreamResolution() {
            return alignResolutionWithSurface;
        }

        private boolean isDesktopMode() {
            return desktopMode;
        }

        private String readGuestOsType() {
            return guestOsType;
        }

        private int getVideoFps() {
            return videoFps;
        }

        /**
         * With an engine, the channel is added directly and not cached, so applyConfiguration
         * never replays it. Without an engine, it is cached and true is returned.
         */
        public boolean addDataChannel(DataChannel channel) {
            if (getEngine() != null) {
                return getEngine().addDataChannel(channel);
            }
            this.dataChannels.add(channel);
            return true;
        }

        public boolean addLyncChannel(LyncChannel channel) {
            if (getEngine() != null) {
                return getEngine().addLyncChannel(channel);
            }
            this.lyncChannels.add(channel);
            return true;
        }

        public void cancelUploadFiles(int taskId) {
            if (getEngine() != null) {
                getEngine().cancelUploadFiles(taskId);
            }
        }

        /**
         * Returns false unless a cursor controller and an engine both exist.
         */
        public boolean checkCapability(ASPCapability capability) {
            return getInputController() != null && getEngine() != null && getEngine().checkCapability(capability);
        }

        /**
         * Forced to false, whatever the argument, when AspEngineUtils reports desktop mode as
         * unsupported.
         */
        public void enableDesktopGesture(boolean enable) {
            this.desktopGesture = AspEngineUtils.isDesktopModeUnsupported() ? false : enable;
            if (getEngine() != null) {
                getEngine().enableDesktopGesture(this.desktopGesture);
            }
        }

        public void enableDesktopMode(boolean enable) {
            this.desktopMode = AspEngineUtils.isDesktopModeUnsupported() ? false : enable;
            if (getEngine() != null) {
                getEngine().enableDesktopMode(this.desktopMode);
            }
            if (getGroupController() != null) {
                getGroupController().enableDesktopMode(this.desktopMode);
            }
        }

        /**
         * Nothing is stored while no cursor controller exists (before start or bindASPEngine), and
         * the call returns false. Without an engine the value is stored, but false is still
         * returned.
         */
        public boolean enableMouseMode(boolean enable) {
            if (getInputController() != null) {
                this.mouseModeEnabled = enable;
                getInputController().setMouseMode(enable);
                if (getEngine() != null) {
                    boolean result = getEngine().enableMouseMode(enable);
                    if (getGroupController() != null) {
                        getGroupController().enableMouseMode(this.mouseModeEnabled);
                    }
                    return result;
                }
            }

            return false;
        }

        /**
         * Returns whether relative mode actually took effect; the stored flag is replaced by that
         * result.
         */
        public boolean enableRelativeMouse(boolean enable) {
            setRelativeMouseEnabled(enable);
            setRelativeMouseEnabled(updateRelativeMouseMode());
            return isRelativeMouseEnabled();
        }

        public void enableStatistics(boolean perf, boolean guestInfo) {
            if (getEngine() != null) {
                getEngine().enableStatistics(perf, guestInfo);
            }
        }

        public String getGuestOsType() {
            return this.guestOsType;
        }

        public void mute(boolean mute) {
            this.muted = mute;
            if (getEngine() != null) {
                getEngine().mute(mute);
            }
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            PermissionsManager.getInstance()
                    .onActivityResult(requestCode, resultCode, data);
        }

        public void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
            PermissionsManager.getInstance()
                    .onRequestPermissionsResult(context, requestCode, permissions, grantResults);
        }

        public void pause(IRemoteResult result) {
            if (getEngine() != null) {
                getEngine().pause(result);
            }
        }

        public void reconnect(String type) {
            if (getEngine() != null) {
                getEngine().reconnect(type);
            }
        }

        /**
         * The engine holds the proxy, so replacing the app listener only swaps the proxy's target.
         */
        public void registerASPEngineListener(IASPEngineListener listener) {
            this.engineListener = listener;
            getEngineListenerProxy().setListener(this.engineListener);
            if (getEngine() != null) {
                getEngine().registerASPEngineListener(getEngineListenerProxy());
            }
        }

        public void registerASPEngineTraceListener(IASPEngineTraceListener listener) {
            this.traceListener = listener;
            getTraceListenerProxy().setListener(this.traceListener);
            if (getEngine() != null) {
                getEngine().registerASPEngineTraceListener(getTraceListenerProxy());
            }
        }

        /**
         * Stored and handed to the cursor controller if one exists; applyConfiguration does not
         * replay it.
         */
        public void registerDeviceChangeListener(IDeviceChangeListener listener) {
            this.deviceChangeListener = listener;
            if (getInputController() != null) {
                getInputController().setDeviceChangeListener(this.deviceChangeListener);
            }
        }

        public void registerExtDeviceListener(ExtDeviceListener listener) {
            this.extDeviceListener = listener;
            if (getEngine() != null) {
                getEngine().registerExtDeviceListener(this.extDeviceListener);
            }
        }

        public void registerFileTransferListener(IFileTransferListener listener) {
            this.fileTransferListener = listener;
            if (getEngine() != null) {
                getEngine().registerFileTransferListener(listener);
            }
        }

        public void registerIMEListener(IIMEListener listener) {
            if (getImeView() != null) {
                getImeView().setImeListener(listener);
            }
        }

        public void registerNetworkDetectionListener(INetworkDetectionListener listener) {
            this.networkDetectionListener = listener;
            if (getEngine() != null) {
                getEngine().registerNetworkDetectionListener(this.networkDetectionListener);
            }
        }

        public void registerOrientationUpdateListener(IOrientationUpdateListener listener) {
            this.orientationListener = listener;
            if (getEngine() != null) {
                getEngine().registerOrientationUpdateListener(listener);
            }
        }

        /**
         * Only stored; this view's own resolution listener calls it after updating the view
         * geometry.
         */
        public void registerResolutionUpdateListener(IResolutionUpdateListener listener) {
            this.resolutionListener = listener;
        }

        public void registerRuntimeStatusInspector(IRuntimeStatusInspector inspector) {
            this.runtimeStatusInspector = inspector;
        }

        public void registerStatisticsListener(IStatisticsListener listener) {
            this.statisticsListener = listener;
            if (getEngine() != null) {
                getEngine().registerStatisticsListener(listener);
            }
        }

        public void registerSystemPermissionListener(IRequestSystemPermissionListener listener) {
            this.permissionListener = listener;
            if ( getEngine() != null) {
                getEngine().registerRequestSystemPermissionListener(this.permissionListener);
            }
        }

        public void registerWindowViewListener(IWindowViewListener listener) {
            this.windowViewListener = listener;
            if ( getEngine() != null) {
                getEngine().registerWindowViewListener(this.windowViewListener);
            }
        }

        /**
         * Removes channels from the cache only; channels already added to an engine stay there.
         */
        public void removeCachedChannel(DataChannel dataChannel, LyncChannel lyncChannel) {
            if (dataChannel != null && this.dataChannels.contains(dataChannel)) {
                this.dataChannels.remove(dataChannel);
            }

            if (lyncChannel != null && this.lyncChannels.contains(lyncChannel)) {
                this.lyncChannels.remove(lyncChannel);
            }
        }

        public void removeDataChannel(DataChannel channel) {
            if (getEngine() != null) {
                getEngine().removeDataChannel(channel);
            }
        }

        public void removeLyncChannel(LyncChannel channel) {
            if (getEngine() != null) {
                getEngine().removeLyncChannel(channel);
            }
        }

        public void requestIFrame() {
            if (getEngine() != null) {
                getEngine().requestIFrame();
                if (getGroupController() != null) {
                    getGroupController().requestIFrame();
                }
            }
        }

        /**
         * In texture mode the resume is deferred while either surface is missing: the result
         * callback is kept, and resumePendingEngine runs it from the surface callback that
         * completes the pair. When the surfaces exist, or texture mode is off, the engine resumes
         * at once.
         */
        public void resume(IRemoteResult result) {
            if (getEngine() != null) {
                if (isTextureViewEnabled()) {
                    if (!isVideoSurfaceAvailable() || !isAgSurfaceAvailable()) {
                        Logger.logInfo("StreamView", "resume deferred: waiting for surface texture available, "
                                + "textureAvailable=" + isVideoSurfaceAvailable()
                                + ", agTextureAvailable=" + isAgSurfaceAvailable());
                        setPendingResumeResult(result);
                        setPendingResume(true);
                        return;
                    }
                    setPendingResume(false);
                }
                getEngine().resume(result);
            }
        }

        public void sendKeyboardEvent(KeyEvent event, IRemoteResult result) {
            if (getEngine() != null) {
                getEngine().sendKeyboardEvent(event, result);
            }

            if (getGroupController() != null) {
                getGroupController().sendKeyboardEvent(event, result);
            }
        }

        /**
         * Returns the engine's result; the copy sent to the group controller does not affect it.
         */
        public boolean sendKeyboardEvent(KeyEvent event) {
            boolean engineResult = false;
            if (getEngine() != null) {
                engineResult = getEngine().sendKeyboardEvent(event);
            }

            if (getGroupController() != null) {
                getGroupController().sendKeyboardEvent(event);
            }

            return engineResult;
        }

        /**
         * Uses the same press/release bookkeeping for IME sync as the touch listener's mouse path,
         * without adjusting coordinates. The group controller receives its with-result variant.
         */
        public void sendMouseEvent(MotionEvent event, IRemoteResult result) {
            if (getEngine() != null) {
                getEngine().sendMouseEvent(event, result);
            }

            if (getGroupController() != null) {
                getGroupController().sendMouseEventWithResult(event, result);
            }

            // 调整同步窗口
            if (event.getAction() == MotionEvent.ACTION_BUTTON_PRESS &&
                    pendingDownX == -1 && pendingDownY == -1 && pendingDownTime == -1) {
                synchronized (syncLock) {
                    pendingDownX = event.getX();
                    pendingDownY = event.getY();
                    pendingDownTime = event.getEventTime();
                }
            }

            if (getEngine() != null && event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                if(isImeSyncEvent(event)) {
                    getEngine().setImeStatus(255);
                    if (getGroupController() != null) {
                        getGroupController().setImeStatus(255);
                    }
                }
                clearPendingDown();
            }
        }

        public boolean sendMouseEvent(MotionEvent event) {
            boolean engineResult = false;
            if (getEngine() != null) {
                engineResult = getEngine().sendMouseEvent(event);
            }

            if (getGroupController() != null) {
                getGroupController().sendMouseEvent(event);
            }

            // 调整同步窗口
            if (event.getAction() == MotionEvent.ACTION_BUTTON_PRESS &&
                    pendingDownX == -1 && pendingDownY == -1 && pendingDownTime == -1) {
                synchronized (syncLock) {
                    pendingDownX = event.getX();
                    pendingDownY = event.getY();
                    pendingDownTime = event.getEventTime();
                }
            }

            if (getEngine() != null && event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                if(isImeSyncEvent(event)) {
                    getEngine().setImeStatus(255);
                    if (getGroupController() != null) {
                        getGroupController().setImeStatus(255);
                    }
                }
                clearPendingDown();
            }

            return engineResult;
        }

        /**
         * Touch variant of the same bookkeeping, keyed on ACTION_DOWN and ACTION_UP.
         */
        public void sendTouchEvent(MotionEvent event, IRemoteResult result) {
            if (getEngine() != null) {
                getEngine().sendTouchEvent(event, result);
            }

            if (getGroupController() != null) {
                getGroupController().sendTouchEvent(event, result);
            }

            // 调整同步窗口
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    pendingDownX == -1 && pendingDownY == -1 && pendingDownTime == -1) {
                synchronized (syncLock) {
                    pendingDownX = event.getX();
                    pendingDownY = event.getY();
                    pendingDownTime = event.getEventTime();
                }
            }

            if (getEngine() != null && event.getAction() == MotionEvent.ACTION_UP) {
                if(isImeSyncEvent(event)) {
                    getEngine().setImeStatus(255);
                    if (getGroupController() != null) {
                        getGroupController().setImeStatus(255);
                    }
                }
                clearPendingDown();
            }
        }

        public boolean sendTouchEvent(int actionIndex, int[] pointerIds, MotionEvent event) {
            boolean engineResult = false;
            if (getEngine() != null) {
                engineResult = getEngine().sendTouchEvent(actionIndex, pointerIds, event);
            }

            if (getGroupController() != null) {
                getGroupController().sendTouchEvent(actionIndex, pointerIds, event);
            }

            // 调整同步窗口
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    pendingDownX == -1 && pendingDownY == -1 && pendingDownTime == -1) {

                synchronized (syncLock) {
                    pendingDownX = event.getX();
                    pendingDownY = event.getY();
                    pendingDownTime = event.getEventTime();
                }
            }

            if (getEngine() != null && event.getAction() == MotionEvent.ACTION_UP) {
                if(isImeSyncEvent(event)) {
                    getEngine().setImeStatus(255);
                    if (getGroupController() != null) {
                        getGroupController().setImeStatus(255);
                    }
                }

                clearPendingDown();
            }
            return engineResult;
        }

        public boolean sendTouchEvent(MotionEvent event) {
            boolean engineResult = false;
            if (getEngine() != null) {
                engineResult = getEngine().sendTouchEvent(event);
            }

            if (getGroupController() != null) {
                getGroupController().sendTouchEvent(event);
            }

            // 调整同步窗口
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    pendingDownX == -1 && pendingDownY == -1 && pendingDownTime == -1) {

                synchronized (syncLock) {
                    pendingDownX = event.getX();
                    pendingDownY = event.getY();
                    pendingDownTime = event.getEventTime();
                }
            }

            if (getEngine() != null && event.getAction() == MotionEvent.ACTION_UP) {
                if(isImeSyncEvent(event)) {
                    getEngine().setImeStatus(255);
                    if (getGroupController() != null) {
                        getGroupController().setImeStatus(255);
                    }
                }

                clearPendingDown();
            }
            return engineResult;
        }

        public void setAlignStreamResolutionWithSurfaceSize(boolean enable) {
            this.alignResolutionWithSurface = enable;
            if (getEngine() != null) {
                getEngine().setAlignStreamResolutionWithSurfaceSize(enable);
                if (getGroupController() != null) {
                    getGroupController().setAlignStreamResolutionWithSurfaceSize(enable);
                }
            }
        }

        public void setAllExtStorageEnabled(boolean enabled) {
            allExtStorageEnabled = enabled;
            if (getEngine() != null) {
                getEngine().setAllExternalStorageEnabled(enabled);
            }
        }

        public void setAspAutoReconnect(boolean autoReconnect) {
            if (getEngine() != null) {
                getEngine().setAspAutoReconnect(autoReconnect);
            }
        }

        public void setClientInfo(String info) {
            this.clientInfo = info;
            if (getEngine() != null) {
                getEngine().sendClientInfo(this.clientInfo);
            }
        }

        public void setClientInfoCached() {
            if (getEngine() != null) {
                getEngine().sendClientInfo(this.clientInfo);
            }
        }

        public void setClientVersion(String version) {
            if (getEngine() != null) {
                getEngine().setClientVersion(version);
            }
        }

        public void setCloudOrientation(ScreenRotation rotation) {
            if (getEngine() != null) {
                getEngine().setCloudOrientation(rotation);
            }
        }

        public void setCloudScreenScale(int dpi) {
            this.cloudScreenScale = dpi;
            if (getEngine() != null) {
                getEngine().setCloudScreenScale(dpi);
            }
        }

        public void setGraphicsBitrate(int bps) {
            if (getEngine() != null) {
                getEngine().setGraphicsBitrate(bps);
            }
        }

        public void setGuestOSType(String type) {
            this.guestOsType = type;
            if (getEngine() != null) {
                getEngine().setGuestOSType(type);
                if (getGroupController() != null) {
                    getGroupController().setGuestOSType(type);
                }
            }
        }

        /**
         * The type is stored on the view for group controllers set later. Choosing the cloud IME
         * calls onImeFocusUpdate(false, false) on the IME view. Returns the engine's answer, or
         * false without an engine.
         */
        public boolean setImeType(ASPIMEType imeType) {
            StreamView.this.imeType = imeType;
            if(imeType == ASPIMEType.ASP_IME_TYPE_CLOUD && getImeView() != null) {
                getImeView().onImeFocusUpdate(false, false);
            }

            if (getEngine() != null) {
                boolean engineResult = getEngine().setImeType(imeType);
                if (getGroupController() != null) {
                    getGroupController().setImeType(imeType);
                }
                return engineResult;
            }

            return false;
        }

        public void setMediaStreamPlayer(MediaStreamPlayer mediaStreamPlayer) {
            this.mediaStreamPlayer = mediaStreamPlayer;
            if (getEngine() != null) {
                getEngine().setMediaStreamPlayer(mediaStreamPlayer);
            }
        }

        public void setToCustomPicture(int fps, int quality) {
            setToCustomPicture(fps, quality, ASPFlowType.FLOW_TYPE_UNSET);
        }

        /**
         * fps is clamped to 1..60 and quality to 0..5 before sending: fps 0 becomes 1, fps 90
         * becomes 60, and quality 7 becomes 5. Nothing is cached.
         */
        public void setToCustomPicture(int fps, int quality, ASPFlowType flowType) {
            if (getEngine() != null) {
                fps = Math.max(fps, 1);
                fps = Math.min(fps, 60);
                quality = Math.max(quality, 0);
                quality = Math.min(quality, 5);
                getEngine().setToCustomPicture(fps, quality, flowType);
            }
        }

        public void setToFpsFirst() {
            if (getEngine() != null) {
                getEngine().setToFpsFirst();
            }
        }

        /**
         * When screen orientation change is enabled by the start bundle (the default),
         * quality-first is replaced by smart mode.
         */
        public void setToQualityFirst() {
            if (getEngine() != null) {
                if(!isScreenOrientationChangeEnabled()) {
                    getEngine().setToQualityFirst();
                } else {
                    getEngine().setToSmartMode();
                }
            }
        }

        public void setToSmartMode() {
            if (getEngine() != null) {
                getEngine().setToSmartMode();
            }
        }

        public void setVPNOption(String host, String user, String pwd, String alg) {
            this.vpnHost = host;
            this.vpnUsername = user;
            this.vpnPassword = pwd;
            this.vpnToken = alg;
            if (getEngine() != null) {
                getEngine().setVPNOption(this.vpnHost, this.vpnUsername, this.vpnPassword, this.vpnToken);
            }
        }

        /**
         * Also sets stream alignment: a width or height of 0 means follow the surface size, and
         * anything else means a fixed profile.
         */
        public void setVideoProfile(int width, int height, int fps, IRemoteResult result) {
            this.videoWidth = width;
            this.videoHeight = height;
            this.videoFps = fps;
            this.videoProfileResult = result;
            if (width == 0 || height == 0) {
                setAlignStreamResolutionWithSurfaceSize(true);
            } else {
                setAlignStreamResolutionWithSurfaceSize(false);
            }
            if (getEngine() != null) {
                getEngine().setVideoProfile(width, height, fps, result);
                if (getGroupController() != null) {
                    getGroupController().setVideoProfile(width, height, fps, result);
                }
            }
        }

        /**
         * Clears the proxy target whichever listener is passed in, then unregisters the proxy.
         */
        public void unregisterASPEngineListener(IASPEngineListener listener) {
            getEngineListenerProxy().clearListener();
            if (getEngine() != null) {
                getEngine().unregisterASPEngineListener(getEngineListenerProxy());
            }
        }

        public void unregisterASPEngineTraceListener(IASPEngineTraceListener listener) {
            getTraceListenerProxy().clearListener();
            if (getEngine() != null) {
                getEngine().unregisterASPEngineTraceListener(getTraceListenerProxy());
            }
        }

        /**
         * Removes only the currently registered listener; a different listener is ignored.
         */
        public void unregisterDeviceChangeListener(IDeviceChangeListener listener) {
            if (this.deviceChangeListener == listener) {
                getInputController().setDeviceChangeListener(null);
                this.deviceChangeListener = null;
            }
        }

        public void unregisterExtDeviceListener(ExtDeviceListener listener) {
            if (getEngine() != null) {
                getEngine().unregisterExtDeviceListener(listener);
            }
        }

        public void unregisterFileTransferListener(IFileTransferListener listener) {
            if (listener == this.fileTransferListener) {
                if (getEngine() != null) {
                    getEngine().unregisterFileTransferListener(listener);
                }
                this.fileTransferListener = null;
            }
        }

        public void unregisterIMEListener(IIMEListener listener) {
            if(getImeView() != null) {
                getImeView().clearImeListener();
            }
        }

        public void unregisterNetworkDetectionListener(INetworkDetectionListener listener) {
            if (getEngine() != null) {
                getEngine().unregisterNetworkDetectionListener(listener);
            }
        }

        public void unregisterOrientationUpdateListener(IOrientationUpdateListener listener) {
            if (getEngine() != null) {
                getEngine().unregisterOrientationUpdateListener(listener);
            }
        }

        /**
         * Identity check: only the stored listener is cleared.
         */
        public void unregisterResolutionUpdateListener(IResolutionUpdateListener listener) {
            if (resolutionListener == listener) {
                this.resolutionListener = null;
            }
        }

        public void unregisterRuntimeStatusInspector(IRuntimeStatusInspector inspector) {
            if (runtimeStatusInspector == inspector) {
                this.runtimeStatusInspector = null;
            }
        }

        public void unregisterStatisticsListener(IStatisticsListener listener) {
            if (getEngine() != null) {
                getEngine().unregisterStatisticsListener(listener);
            }
        }

        public void unregisterSystemPermissionListener(IRequestSystemPermissionListener listener) {
            if (this.permissionListener == listener) {
                this.permissionListener = null;
            }
        }

        public void unregisterWindowViewListener(IWindowViewListener listener) {
            if (getEngine() != null) {
                getEngine().unregisterWindowViewListener(listener);
            }
        }

        /**
         * Returns the engine's value, or 0 without an engine.
         */
        public int uploadApps(boolean isCleanUpMode, ArrayList files) {
            if (getEngine() != null) {
                return getEngine().uploadApps(isCleanUpMode, files);
            }
            return 0;
        }

        public int uploadFiles(ArrayList list, String path) {
            if (getEngine() != null) {
                return getEngine().uploadFiles(list, path);
            }
            return 0;
        }
    }

    /**
     * Forwarding object registered with the engine so the app's trace listener can be replaced or
     * cleared without re-registering. Events are dropped while no target is set.
     */
    public class EngineTraceListenerProxy implements IASPEngineTraceListener {
        private IASPEngineTraceListener listener = null;

        public void clearListener() {
            this.listener = null;
        }

        public void setListener(IASPEngineTraceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSendBizTrace(String bizType, String action, String browser, int api, String data, boolean sync) {
            if(this.listener != null) {
                this.listener.onSendBizTrace(bizType, action, browser, api, data, sync);
            }
        }

        @Override
        public void onSendTrace(String action, String data) {
            if(this.listener != null) {
                this.listener.onSendTrace(action, data);
            }
        }
    }

    /**
     * Forwarding object for engine lifecycle events. setListener and clearListener retarget it
     * while it stays registered, and events are dropped while no target is set.
     */
    public class EngineListenerProxy implements IASPEngineListener {

        private IASPEngineListener listener = null;

        public void clearListener() {
            this.listener = null;
        }

        public void setListener(IASPEngineListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConnectionFailure(int code, String errorMessage) {
            if (this.listener != null) {
                this.listener.onConnectionFailure(code, errorMessage);
            }
        }

        @Override
        public void onConnectionSuccess(int code) {
            if (this.listener != null) {
                this.listener.onConnectionSuccess(code);
            }
        }

        @Override
        public void onDisconnected(int code) {
            if (this.listener != null) {
                this.listener.onDisconnected(code);
            }
        }

        @Override
        public void onDisposed() {
            Logger.logInfo("StreamView", "onDisposed");
            if (this.listener != null) {
                this.listener.onDisposed();
            }
        }

        @Override
        public void onEngineError(int code, String errorMessage) {
            if (this.listener != null) {
                this.listener.onEngineError(code, errorMessage);
            }
        }

        @Override
        public void onFirstFrameRendered(long timeMS) {
            if (listener != null) {
                listener.onFirstFrameRendered(timeMS);
            }
        }

        @Override
        public void onPolicyUpdate(String policy) {
            if (this.listener != null) {
                this.listener.onPolicyUpdate(policy);
            }
        }

        @Override
        public void onReconnect(int code) {
            if (this.listener != null) {
                this.listener.onReconnect(code);
            }
        }

        /**
         * Before the app hears of the new session, the local clipboard is offered to the remote
         * side and already attached joysticks are plugged, since plugJoystick ignored them while
         * no engine existed.
         */
        @Override
        public void onSessionSuccess() {
            // sync clipboard when new session connected
            Logger.logInfo("StreamView", "Sync clipboard data to guest os when session connection success");
            syncClipboard();
            plugConnectedJoysticks();
            if (this.listener != null) {
                this.listener.onSessionSuccess();
            }
        }
    }

    /**
     * FILL_STREAM_VIEW leaves contentLayout at scale 1 on both axes. FIT_STREAM_CONTENT shrinks
     * one axis in applyScaleType to keep the remote aspect ratio, and that scale becomes the lower
     * bound for zooming.
     */
    public enum ScaleType {
        FILL_STREAM_VIEW,
        FIT_STREAM_CONTENT,
    }
}
