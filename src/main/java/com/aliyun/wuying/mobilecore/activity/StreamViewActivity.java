/*
 * Runs one remote desktop or remote app streaming session on screen. onCreate reads the launch
 * extras and sizes the stream view from the display. It then registers the activity and its worker
 * objects with the engine delegate, pushes resolution, scale and picture settings, and starts the
 * stream. Engine callbacks arrive through the implemented listener interfaces and the workers, and
 * connection results feed traces and the reconnect dialog. The disconnect paths end in
 * disconnect(), which records a reason and finishes the activity so that onDestroy can unregister,
 * dispose the view and report the outcome. Input devices, statistics, peripherals, float-window
 * settings and a periodic memory trace share state through streamSession, DialogManager and static
 * fields of AppContext and MyApplication.
 */
package com.aliyun.wuying.mobilecore.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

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
import com.aliyun.wuying.enterprise.MyApplication;
import com.aliyun.wuying.enterprise.R;
import com.aliyun.wuying.mobilecore.view.GifView;
import com.aliyun.wuying.mobilecore.layout.FloatView;
import com.aliyun.wuying.mobilecore.view.NotificationView;
import com.aliyun.wuying.mobilecore.view.SmartButtonView;
import app.stream.AppContext;
import app.cache.SharedPrefStore;
import app.input.FileSharingChannel;
import app.input.ReleaseCursorKeyHolder;
import app.stream.dialog.DialogManager;
import app.stream.dialog.ExtendKeyboardDialog;
import app.stream.ui.DesktopInfo;
import app.stream.ui.KeypadLayoutListener;
import app.stream.ui.events.EngineListener;
import app.stream.ui.events.DesktopNotifyChannel;
import app.stream.ui.events.DeviceWorker;
import app.stream.ui.events.FileTransferWorker;
import app.stream.ui.events.ImeWorker;
import app.stream.ui.events.ResolutionWorker;
import app.stream.ui.events.StatisticsWorker;
import app.stream.ui.events.StreamViewHost;
import app.stream.ui.events.SystemPermissionWorker;
import app.stream.ui.events.WindowViewWorker;
import app.stream.ui.events.WorkerState;
import com.aliyun.wuying.tracer.Tracer;
import com.idlefish.flutterboost.FlutterBoost;

import app.camera.CameraItem;
import app.camera.UsbDeviceHandler;
import app.camera.PolicyDevice;
import app.base.BaseActivity;
import app.input.SdkLogger;
import app.permission.PermissionRequest;
import com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.CloudDesktopService;
import app.stream.dialog.FloatWindowGuideDialog;
import app.stream.dialog.BaseDialog;
import app.floatview.FloatViewManager;
import app.stream.dialog.NoticeDialog2;
import app.stream.dialog.ReconnectDialog;
import app.player.LocalMediaPlayer;
import app.stream.util.StreamMenuUtil;
import app.input.ScreenSizeUtil;
import app.input.ScreenSizeUtil2;
import app.input.StreamResolutionManager;
import app.secure.SecureConfigBridge;
import com.aliyun.wuying.tracer.DeviceConfig;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.enterprise.log.AppTracer;
import app.cloud.support.TicketInfo;
import app.cloud.support.TicketParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the engine's listener for connection, statistics, window-view,
 * permission, resolution and view-configuration events, the LoggerAdapter for engine log lines,
 * and the InputManager device listener; the worker fields below are registered for the remaining
 * engine events.
 */
public class StreamViewActivity
        extends BaseActivity
        implements StreamViewHost, IASPEngineListener, IStatisticsListener, IWindowViewListener, IRequestSystemPermissionListener, LoggerAdapter, InputManager.InputDeviceListener, IResolutionUpdateListener, StreamView.IViewConfigurationChangeListener {
    /**
     * Armed by a RESERVE message and cleared after each memory dump, so an UPLOAD is recorded only
     * once per arming; static so the static PerformanceHandler can reach it.
     */
    public static boolean traceArmed = false;
    /**
     * The app's logger (sdlog through SdkLogger), under the name the log calls below use.
     */
    public static final SdkLogger AppLogger = new SdkLogger();
    /**
     * Delay in ms before the trace is re-armed after a dump; reservePerformanceTrace replaces the
     * initial value with 180000 (3 minutes) below Android Q or 300001 (about 5 minutes) from Q on.
     */
    public static int traceDelayMs = 300002;
    /**
     * GPU description gathered by reservePerformanceTrace and attached as the context of each
     * memory dump.
     */
    public static String performanceContext = null;
    /**
     * Request code for the overlay settings page; onActivityResult routes this code to
     * onOverlayPermissionResult and every other code to the engine.
     */
    public final int overlayRequestCode = 998;
    public InputManager inputManager;
    /**
     * Read in onCreate: with false no PerformanceHandler exists, and uploadPerformanceTrace,
     * reservePerformanceTrace and removePendingTraces then do nothing.
     */
    public boolean performanceTraceEnabled = false;
    /**
     * Static, so it holds the handler of whichever instance ran onCreate last; onDestroy nulls it,
     * which also stops the handler from rescheduling itself.
     */
    public static PerformanceHandler performanceHandler = null;

    public IStatisticsListener.StatisticsInfo statisticsInfo;
    public View loadingView;
    public GifView loadingGif;
    public TextView loadingDesc;
    public FloatView dragView = null;
    /**
     * Activity size at the last handled size change; compared with the current display metrics to
     * detect a real change and used to map the float button's position.
     */
    public int lastActivityWidth;
    public int lastActivityHeight;
    /**
     * Display size captured once in onCreate; scaleX and scaleY are the current size divided by
     * it.
     */
    public int baseWidth;
    public int baseHeight;
    public float scaleX = 1.0F;
    public float scaleY = 1.0F;
    /**
     * Null after onDestroy; hasStreamView and isStreamViewReady check it before engine and view
     * calls, so those calls are skipped once the view is gone.
     */
    public StreamView streamView = null;

    public String streamId = null;
    public Bundle launchExtras = null;
    public String disconnectReason = "";

    /**
     * Ends the loading state: hides the overlay, pauses the GIF and drops its reference so later
     * calls skip it, and reveals the float button. It touches views, so callers off the UI thread
     * go through runOnUiThread, as hideLoadingViewOnUi and onFirstFrameRendered do.
     */
    public final void resetLoadingViews() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (loadingGif != null) {
            loadingGif.paused = true;
            loadingGif = null;
        }

        if (dragView != null) {
            dragView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Set by onCreate; StreamViewLauncher clears it before each launch and its watchdog reads it.
     */
    public static boolean isActive = false;
    /**
     * Created once in onCreate; dialogHost, menuController and streamSession.session all point at
     * this same instance.
     */
    public DialogManager dialogManager;
    public DialogManager dialogHost;
    public FloatView floatView;
    public SmartButtonView smartButtonView;
    public NotificationView notificationView;
    public ExtendKeyboardDialog keyboardPopup;
    public DialogManager menuController;
    /**
     * State shared with the workers: registerListeners hands this object to the engine listener
     * and to the device, resolution and file-transfer workers, and the activity reads flags such
     * as fileLyncConnected and lastUpdateTime from it.
     */
    public final WorkerState streamSession = new WorkerState();
    /**
     * Worker instances registered with the engine delegate in registerListeners and removed in
     * unregisterListeners; final, so both calls see the same objects.
     */
    public final EngineListener engineListener = new EngineListener();
    public final StatisticsWorker statisticsWorker = new StatisticsWorker();
    public final SystemPermissionWorker systemPermissionWorker = new SystemPermissionWorker();
    public final DeviceWorker deviceWorker = new DeviceWorker();
    public final WindowViewWorker windowViewWorker = new WindowViewWorker();
    public final ResolutionWorker resolutionWorker = new ResolutionWorker();
    public final ImeWorker imeWorker = new ImeWorker();
    public final FileTransferWorker fileTransferHandler = new FileTransferWorker();
    public View layoutWatchView;
    public KeypadLayoutListener layoutListener;
    public float touchYOffset;
    public int systemKeyboardState;
    public int keypadHeight;
    public int keyboardOffset;
    public boolean autoLayoutEnabled = true;
    public boolean allowSensorOrientation = true;
    public boolean softKeyboardRequested = false;
    public String desktopId;
    public String usedTime;
    public String remainTime;
    public String trialFlag;
    public String describedDesktopInfo;
    public boolean isAgent;
    public boolean supportReboot;
    public String desktopRegion;

    /**
     * True only when the OSType launch extra is exactly "Windows"; the comparison is
     * case-sensitive.
     */
    public boolean isWindowsGuest() {
        return isSupportCloudScreenScale();
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isInMultiWindow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
    }

    /**
     * Needs both a live engine delegate and the session's fileLyncConnected flag.
     */
    public boolean isStreamingReady() {
        return isStreamViewReady() && streamSession.fileLyncConnected;
    }

    public boolean isSessionActive() {
        return AppContext.getInstance().inputController != null && AppContext.getInstance().inputController.isBusy();
    }

    public DesktopInfo getDesktopInfo() {
        return streamSession.transferConfig;
    }

    public void disconnectWithReason(String reason) {
        disconnect(reason);
    }

    public void hideLoadingViewOnUi() {
        runOnUiThread(this::resetLoadingViews);
    }

    public void onStatisticsUpdate(IStatisticsListener.StatisticsInfo info) {
        onStatisticsInfoUpdate(info);
    }

    public void setToFpsFirst() {
        setFpsFirst();
    }

    /**
     * Same effect as setToFpsFirst.
     */
    public void setToFpsFirst2() {
        setFpsFirst();
    }

    public void setToQualityFirst() {
        setQualityFirst();
    }

    /**
     * Skipped silently while the engine delegate is missing, whereas setFpsFirst logs an error in
     * that case.
     */
    public void setGraphicToSmartMode() {
        if (isStreamViewReady()) {
            streamView.getASPEngineDelegate().setToSmartMode();
        }
    }

    /**
     * Applies the picture mode stored for this desktop: 0 custom, 1 quality first, 2 fps first,
     * 3 smart.
     */
    public void applyLocalPictureMode() {
        // Keys are per desktop, and with nothing stored the mode is 3 (smart). In custom mode a
        // missing fps or quality falls back to 25 and 2, so a desktop with only picture_mode_<id>
        // = 0 gets setCustomPicture(25, 2). A stored value outside 0 to 3 matches no branch and
        // changes nothing.
        int pictureMode = SharedPrefStore.getInstance().getInt("picture_mode_" + desktopId, 3);
        if (pictureMode == 0) {
            setCustomPicture(SharedPrefStore.getInstance().getInt("picture_fps_" + desktopId, 25),
                    SharedPrefStore.getInstance().getInt("picture_quality_" + desktopId, 2));
        } else if (pictureMode == 1) {
            setQualityFirst();
        } else if (pictureMode == 2) {
            setFpsFirst();
        } else if (pictureMode == 3) {
            setGraphicToSmartMode();
        }
    }

    public boolean supportsNewDisplayPolicy() {
        return isWindowsGuest();
    }

    public void setResolutionSize(boolean landscape, int width, int height) {
        // Orients the saved pair to the screen: in landscape the longer side becomes the width. A
        // saved 1080 x 1920 gives setResolution(1920, 1080) in landscape and setResolution(1080,
        // 1920) in portrait.
        setResolution(landscape ? Math.max(width, height) : Math.min(width, height), landscape ? Math.min(width, height) : Math.max(width, height));
    }

    public void setCloudScreenScale2(int scale) {
        setCloudScreenScale(scale);
    }

    public int loadCloudScreenSelectedScale() {
        return getSelectedScale();
    }

    public void applyLayoutSize(int width, int height) {
        setLayoutSize(width, height);
    }

    public void sendShortcutKey(int key1, int key2, int key3, int key4) {
        sendShortcutKeys(key1, key2, key3, key4);
    }

    public void dispatchShortcutKeys(int key1, int key2, int key3, int key4, int key5, int metaState) {
        dispatchShortcutKeyEvent(key1, key2, key3, key4, key5, metaState);
    }

    /**
     * The engine call takes the opposite sense: enabled true sends forbidSoftKeyboard(false).
     */
    public void setLocalInputMethodEnabled(boolean enabled) {
        if (hasStreamView()) {
            streamView.forbidSoftKeyboard(!enabled);
        }
    }

    public void setAutoKeyboardEnable(boolean enabled) {
        if (hasStreamView()) {
            streamView.shouldProactivelyShowIME(enabled);
        }
    }

    public void setKeyboardActive(boolean active) {
        if (hasStreamView()) {
            if (active) {
                streamView.showSoftKeyBoard();
            } else {
                streamView.hideSoftKeyBoard();
            }
        }
    }

    /**
     * Asks the cloud API to start the named application on this desktop, in the region the
     * launcher passed. The answer is only logged.
     */
    public void startDesktopApp(String appName) {
        // Both callbacks are Kotlin function types, so each must return Unit.INSTANCE.
        CloudDesktopService.INSTANCE.startApplications(desktopId, desktopRegion, appName, null, json -> {
            AppLogger.info("Wuying", "startDesktopApp " + appName + " done");
            return kotlin.Unit.INSTANCE;
        }, error -> {
            AppLogger.error("Wuying", "startDesktopApp " + appName + " failed: " + error.getMessage());
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * From Android R file transfer needs all-files access, granted on its settings page; below R
     * the read and write storage permissions are asked for. The user taps the item again after.
     */
    public void requestFilePermission() {
        // Both branches use request code 0x3E9; since it is not overlayRequestCode, its results
        // are forwarded to the engine delegate by onActivityResult and onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PermissionRequest.create().setActivity(this).setRequestCode(0x3E9).requestAllFileAccess();
        } else {
            PermissionRequest.create().setActivity(this).setRequestCode(0x3E9)
                    .requestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Passes locked straight to enableMouseMode, so locking touch turns mouse mode on.
     */
    public void setTouchLocked(boolean locked) {
        enableMouseMode(locked);
    }

    public void onEnableRelativeMouse(boolean enabled) {
        if (isStreamViewReady()) {
            streamView.getASPEngineDelegate().enableRelativeMouse(enabled);
        }
    }

    /**
     * The height is kept in keypadHeight; the toolbar is created on the first pop-up and only
     * moved on later ones.
     */
    public void onSystemKeyboardPopUp(int height) {
        keypadHeight = height;
        // The extra-keys toolbar rides on the system keyboard; KeypadLayoutListener dismisses it
        // when the keyboard goes away.
        if (keyboardPopup == null) {
            keyboardPopup = new ExtendKeyboardDialog(dialogManager).showKeyboard();
        } else {
            keyboardPopup.adjustPanelY(height);
        }
    }

    /**
     * Read by the float button's click handler: a tap passes its negation, and showFloatWindowAt
     * opens a panel only for true, so a panel opens only while this is false.
     */
    public boolean streamMenuVisible = false;
    /**
     * Launch extras kept only for the getters below.
     */
    public int connectTimerType;
    public int connectTimerInterval;
    public String connectTimerOperation;
    public FrameLayout rootLayout = null;
    /**
     * Parent and child index remembered by detachStreamView, so setStreamViewToAct can put the
     * view back where it was.
     */
    public ViewGroup streamParent;
    public int streamViewIndex;


    /**
     * Non-null while a reconnect is in progress; connection callbacks use it to skip
     * first-connection traces and to choose the disconnect reason, and streamSession.streamConfig
     * mirrors it.
     */
    public ReconnectDialog reconnectFragment = null;
    public final FloatViewManager floatViewManager = new FloatViewManager();
    /**
     * Nothing sets it, so the engine keeps its own media player.
     */
    public boolean localMediaPlayer = false;
    /**
     * True between onPause and onResume; statistics reports are dropped while it is set.
     */
    public boolean isPaused = false;
    /**
     * When true, initNativeView starts input-device monitoring 500 ms later; otherwise no
     * InputManager listener is registered and inputManager stays null.
     */
    public boolean delayedInitNeeded = false;
    public int clientType = 0;
    /**
     * Values of the clientType launch extra; a missing extra reads as 0, a desktop.
     */
    public final int CLOUD_DESKTOP_TYPE = 0;
    public final int CLOUD_APP_TYPE = 1;
    public String guestOsType = null;
    public boolean enabledFlag = true;

    /**
     * Last non-empty, filtered lists from the engine; getAllPeripherals merges them.
     */
    public List<CameraItem> cameraList = null;

    public List<PolicyDevice> udiskList = null;
    public boolean isDesktopGroup;

    /**
     * Runs when the overlay settings page returns. If permission was granted, the float view is
     * enabled with a toast and without a second permission check; otherwise a toast says the float
     * window stays closed.
     */
    public final void onOverlayPermissionResult() {
       if (hasOverlayPermission()) {
            setFloatViewEnable(true,false, true);
        } else {
            StreamMenuUtil.showToast(this, getString(R.string.float_window_close));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.info("Wuying", "#onActivityResult: requestCode " + requestCode + " resultCode " + resultCode + " data " + data);

        // Results for overlayRequestCode come from the overlay settings page opened by
        // openOverlaySettings; every other result, such as the file-access request, goes to the
        // engine delegate when one exists.
        if (requestCode == overlayRequestCode) {
            onOverlayPermissionResult();
        } else {
            if (isStreamViewReady()) {
                streamView.getASPEngineDelegate().onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.info("Wuying", "#onBackPressed: " + this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        AppLogger.info("Wuying", "#onConfigurationChanged: " + this + " config = " + config);
        super.onConfigurationChanged(config);

        onActivitySizeChanged();
    }

    @Override
    public void onConnectionFailure(int errorCode, String errorMsg) {
        AppLogger.info("Wuying", "onConnectionFailure errorCode:" + errorCode + " errorMsg:" + errorMsg);

        // While the reconnect dialog exists the failure belongs to a reconnect attempt, so only
        // first connections are traced.
        if (reconnectFragment == null) {
            addConnectionTrace(false, errorCode);
        }

        handleDisconnect(errorCode);
    }

    @Override
    public void onConnectionSuccess(int connectionId) {
        AppLogger.info("Wuying", "onConnectionSuccess");

        if (isStreamViewReady()) {
            // enable statistics
            streamView.getASPEngineDelegate().enableStatistics(true, false);
        }

        // Only a first connection is traced and starts the memory-trace cycle; a successful
        // reconnect skips both.
        if (reconnectFragment == null) {
            addConnectionTrace(true, 0);
            reservePerformanceTrace();
        }

        // Closes any reconnect dialog without ending the session.
        stopReconnect(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.info("Wuying", "#onCreate: Intent " + getIntent().toString() + ", " + this);
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_stream_view);
        // The handler is created here on the main thread, so its no-argument constructor binds it
        // to the main looper. With tracing off, the static is cleared so a previous instance's
        // handler is not reused.
        if (performanceTraceEnabled) {
            performanceHandler = new PerformanceHandler();
        } else {
            performanceHandler = null;
        }

        launchExtras = getIntent().getExtras();
        // A missing extras bundle throws on the first read; the error is logged and each field
        // keeps its default, so clientType stays 0 (desktop) and streamId stays null, which makes
        // addConnectionTrace refuse later.
        try {
            clientType = launchExtras.getInt("clientType");
            streamId = launchExtras.getString("id", "");
            // The stream id doubles as the desktop id used in preference keys and in the cloud API
            // call.
            desktopId = streamId;
            usedTime = launchExtras.getString("usedTime");
            remainTime = launchExtras.getString("remainTime");
            isAgent = launchExtras.getBoolean("is_agent");
            supportReboot = launchExtras.getBoolean("support_reboot");
            desktopRegion = launchExtras.getString("desktopRegion");
            isDesktopGroup = launchExtras.getBoolean("isDesktopGroup");
            guestOsType = launchExtras.getString("OSType");
            connectTimerType = launchExtras.getInt("connectTimerType");
            connectTimerInterval = launchExtras.getInt("connectTimerInterval");
            connectTimerOperation = launchExtras.getString("connectTimerOperation");
            // Connection traces name this session: its desktop id, desktop or app, and the OS type
            // and version its ticket holds.
            WyTraceMgr.vmId = streamId;
            WyTraceMgr.vmType = clientType == CLOUD_DESKTOP_TYPE ? WyTraceMgr.VmType.vmTypeIsDesktop : WyTraceMgr.VmType.vmTypeIsApp;
            AppTracer.setFunctionDetail(clientType == CLOUD_DESKTOP_TYPE ? AppTracer.FunctionDetail.vmTypeIsDesktop : AppTracer.FunctionDetail.vmTypeIsApp);
            TicketInfo ticketInfo = TicketParser.INSTANCE.parseTicket(launchExtras.getString("ticket", ""));
            WyTraceMgr.osType = ticketInfo.getOsType();
            WyTraceMgr.fotaVersion = ticketInfo.getFotaVersion();
        } catch (Exception e) {
            AppLogger.error("Wuying", "failed to parse isDesktop!");
        }

        loadingView = findViewById(R.id.fl_loading_gif);
        loadingGif = findViewById(R.id.iv_loading_gif);
        loadingDesc = findViewById(R.id.tv_loading_des);

        // App sessions get their own loading text; desktops keep the text from the layout.
        if (clientType == CLOUD_APP_TYPE) {
            loadingDesc.setText(R.string.connect_app_loading_des);
        }

        dragView = findViewById(R.id.float_view);
        rootLayout = findViewById(R.id.root);
        // A tap gives haptic feedback and passes the negation of streamMenuVisible to
        // showFloatWindowAt.
        dragView.setMyOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StreamMenuUtil.vibrateFeedback();
                boolean enable = !streamMenuVisible;
                showFloatWindowAt(enable);
            }
        });
        updateDragViewBounds();

        // Capture initially measured size value as base dimensions
        baseWidth = lastActivityWidth = getResources().getDisplayMetrics().widthPixels;
        baseHeight = lastActivityHeight = getResources().getDisplayMetrics().heightPixels;

        streamView = (StreamView) findViewById(R.id.stream_view);
        floatView = findViewById(R.id.float_view);
        smartButtonView = findViewById(R.id.smart_button_view);
        notificationView = findViewById(R.id.notification_view);
        // One DialogManager serves as dialog host, menu controller and the session object inside
        // streamSession.
        dialogManager = new DialogManager();
        dialogHost = dialogManager;
        menuController = dialogManager;
        streamSession.session = dialogManager;
        streamSession.streamView = streamView;
        // Each launch installs a new process-wide StreamResolutionManager for this desktop and
        // loads its saved resolution; other code reaches it through getInstance(), as onLogMessage
        // and onActivitySizeChanged do.
        StreamResolutionManager config = StreamResolutionManager.instance = new StreamResolutionManager();
        config.desktopId = streamId;
        config.loadSavedResolution();
        // The cursor-release key defaults to "Z"; onKeyDown combines it with Ctrl+Alt.
        ReleaseCursorKeyHolder.getInstance().releaseCursorKey = SharedPrefStore.getInstance().getString("release_cursor_key", "Z");
        int activityWidth = getResources().getDisplayMetrics().widthPixels;
        int activityHeight = getResources().getDisplayMetrics().heightPixels;
        ScreenSizeUtil2.updateScreenSize(this, getResources().getConfiguration());
        // update the drag view bounds for the new layout size
        updateDragViewBounds();

        // Set an initial dimensions of the underlying stream view
        setLayoutSize(ScreenSizeUtil.screenWidth, ScreenSizeUtil.screenHeight);

        streamView.scaleStreamVideo(StreamView.ScaleType.FIT_STREAM_CONTENT);
        streamView.enableDesktopMode(false);
        // register listener for views and engine
        registerListeners();
        // the file picker must be registered before the activity is STARTED
        if (AppContext.getInstance().inputController != null) {
            AppContext.getInstance().inputController.onConnected();
        }

        // The guest OS type is forwarded only when the launch extras carried a non-empty value and
        // the engine delegate exists.
        if (guestOsType != null && !guestOsType.isEmpty()) {

            if (isStreamViewReady()) {
                streamView.getASPEngineDelegate().setGuestOSType(guestOsType);
            }
        }

        // The listeners, resolution, scale and guest OS type are all handed to the engine before
        // start() opens the connection, so no early engine event or setting is missed.
        int videoWidth = config.getResolutionWidth();
        int videoHeight = config.getResolutionHeight();
        setResolutionSize(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, videoWidth, videoHeight);

        applySelectedScale();

        // start stream view to connect server
        streamView.start(launchExtras);

        // init native view state
        initNativeView();

    }

    /**
     * Teardown order matters. Listeners are removed while the engine delegate still exists, the
     * view is disposed after that, and streamView is nulled last, so late callbacks and the guard
     * methods skip their work.
     */
    @Override
    public void onDestroy() {

        AppLogger.info("Wuying", "#onDestroy: enter " + this);
        floatViewManager.dismissFloatView();
        long startMillis = System.currentTimeMillis();
        // unregister all listeners
        unregisterListeners();
        if (hasStreamView()) {
            streamView.onHostDestroy();
        }

        if (hasStreamView()) {
            streamView.dispose();
        }
        dialogManager.clearDialogs();
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(this);
        }
        // The external mouse and keyboard sets are MyApplication statics, so they are emptied here
        // instead of carrying over into the next session.
        MyApplication.externalMice.clear();
        MyApplication.externalKeyboards.clear();
        reconnectFragment = null;
        streamView = null;
        performanceHandler = null;
        AppContext.getInstance().sessionHost = null;
        super.onDestroy();
        // Sent after super.onDestroy(). The reason is "" when the activity ended without
        // disconnect().
        // A session that never connected ends as a failed launch, any other as stopped.
        if (AppContext.frameCallback != null) {
            if (streamSession.lastUpdateTime == 0L) {
                AppContext.frameCallback.onDisconnected();
            } else {
                AppContext.frameCallback.onMessage(disconnectReason);
            }
        }

        long elapsedMillis = System.currentTimeMillis() - startMillis;
        AppLogger.info("Wuying", "#onDestroy: exit (" + elapsedMillis + "ms) " + this);
    }

    @Override
    public void onDisconnected(int reason) {
        AppLogger.info("Wuying", "onDisconnected reason: " + reason);
        handleDisconnect(reason);
    }

    @Override
    public void onDisposed() {
        AppLogger.info("Wuying", "onDisposed");
    }

    @Override
    public void onEngineError(int errCode, String errMsg) {
        AppLogger.info("Wuying", "onEngineError errorCode:" + errCode + " errorMsg:" + errMsg);
    }

    @Override
    public void onFirstFrameRendered(final long offsetTimeMS) {
        AppLogger.info("Wuying", "onFirstFrameRendered");

        // View work is posted with runOnUiThread so that this callback can arrive on any thread;
        // the float-window guide runs after the loading views are reset.
        runOnUiThread(new Runnable() {
            public void run() {
                resetLoadingViews();
                showFloatWindowGuideIfNeeded();
            }
        });
    }
    @Override
    public void onInputDeviceAdded(int deviceId) {
        onInputDeviceChange(deviceId, true);
    }
    @Override
    public void onInputDeviceChanged(int deviceId) {

    }
    @Override
    public void onInputDeviceRemoved(int deviceId) {
        onInputDeviceChange(deviceId, false);
    }


    /**
     * Additions skip unknown and virtual devices. From Android Q only devices reporting isExternal
     * count, because that check exists only from API 29; older versions accept every non-virtual
     * device. Removals go straight to handleDeviceRemoved, which needs only the id.
     */
    public final void onInputDeviceChange(int deviceId, boolean add) {
        AppLogger.info("Wuying", "inputDeviceAddOrRemove : deviceId = " + deviceId + ", add = " + add);
        if (add) {
            InputDevice inputDevice = InputDevice.getDevice(deviceId);
            if (inputDevice == null || inputDevice.isVirtual()) {
                return;
            }
            String name = inputDevice.getName();
            AppLogger.info("Wuying", "inputDeviceAddOrRemove : name = " + name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (inputDevice.isExternal()) {
                    handleInputDeviceName(deviceId, name);
                }
            } else {
                handleInputDeviceName(deviceId, name);
            }

        } else {
            handleDeviceRemoved(deviceId);
        }
    }

    /**
     * Classifies by substring, case-sensitively: "USB Optical Mouse" is a mouse, a name containing
     * both words counts as a mouse, and a name with neither word is ignored.
     */
    public final void handleInputDeviceName(int deviceId, String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (name.contains("Mouse")) {
            handleMouseAttached(deviceId);
        } else if (name.contains("Keyboard")) {
            handleKeyboardAttached(deviceId);
        }
    }
    /**
     * Brings the float button back inside the screen and unlocks touch once the engine is ready;
     * the id is recorded as external_mouse_<id> so that removal can recognise it.
     */
    public final void handleMouseAttached(int deviceId) {
        snapDragView();

        if (dialogManager != null && isStreamViewReady()) {
            dialogManager.setTouchLocked(false);
        }

        MyApplication.externalMice.add("external_mouse_" + deviceId);
    }
    /**
     * A hardware keyboard replaces the on-screen keyboard and hotkey dialogs, so any of them that
     * are showing close before the id is recorded.
     */
    public final void handleKeyboardAttached(int deviceId) {
        if (dialogManager.keyboardDialog != null && dialogManager.keyboardDialog.isDialogShowing()) {
            dialogManager.keyboardDialog.closeDialog();
        }

        if (dialogManager.hotkeyDialog != null && dialogManager.hotkeyDialog.isDialogShowing()) {
            dialogManager.hotkeyDialog.closeDialog();
        }

        snapDragView();
        MyApplication.externalKeyboards.add("external_keyboard_" + deviceId);
    }

    /**
     * Only ids recorded on attach are handled. When the last external mouse goes, the float button
     * is stowed and touch is locked again unless select_mode is "touch"; removing the last
     * keyboard only stows the button. Example: with mice {3, 7}, removing 7 leaves 3 and changes
     * nothing else.
     */
    public final void handleDeviceRemoved(int deviceId) {

        if (MyApplication.externalMice.contains("external_mouse_" + deviceId)) {
            MyApplication.externalMice.remove("external_mouse_" + deviceId);

            String selectMode = SecureConfigBridge.getSecureConfig("select_mode");
            boolean isTouchMode = TextUtils.equals(selectMode, "touch");

            if (MyApplication.externalMice.isEmpty()) {

                stowDragView();

                if (!isTouchMode && dialogManager != null) {
                    dialogManager.setTouchLocked(true);
                }
            }

        } else if (MyApplication.externalKeyboards.contains("external_keyboard_" + deviceId)) {
            MyApplication.externalKeyboards.remove("external_keyboard_" + deviceId);
            if (MyApplication.externalKeyboards.isEmpty()) {
                stowDragView();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLogger.info("Wuying", "onKeyDown => " + event);
        // Ctrl+Alt+<release key> gives the captured cursor back while cursor capture is on.
        if (hasStreamView() && event.isCtrlPressed() && event.isAltPressed()
                && SharedPrefStore.getInstance().getBoolean("open_intercept_cursor", false)
                && keyCode == KeyEvent.keyCodeFromString("KEYCODE_" + ReleaseCursorKeyHolder.getInstance().releaseCursorKey.toUpperCase())) {
            streamView.releaseRelativeMouseMode();
            return true;
        }
        // Whenever a stream view exists every key, Back included, goes to it and its result is
        // returned; the activity's own handling runs only when streamView is null. Example: with
        // the default "Z" and cursor capture on, Ctrl+Alt+Z releases relative mouse mode and is
        // consumed above.
        if (hasStreamView()) {
            return streamView.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppLogger.info("Wuying", "onKeyDown => " + event);
        if (hasStreamView()) {
            return streamView.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLogMessage(String tag, String message, LogLevel logLevel) {
        // Routes engine log lines by level. While the resolution manager reports resizing, they go
        // straight to android.util.Log instead of the app logger; levels other than info, warning,
        // error and fatal are dropped.
        StreamResolutionManager config = StreamResolutionManager.getInstance();
        switch (logLevel) {
            case LOG_LEVEL_INFO:
                if (config.resizing) {
                    Log.i(tag, message);
                } else {
                    AppLogger.info(tag, message);
                }
                break;
            case LOG_LEVEL_WARNING:
                if (config.resizing) {
                    Log.w(tag, message);
                } else {
                    AppLogger.warn(tag, message);
                }
                break;
            case LOG_LEVEL_ERROR:
            case LOG_LEVEL_FATAL:
                if (config.resizing) {
                    Log.e(tag, message);
                } else {
                    AppLogger.error(tag, message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMonitorsDpiConfig(int dpi, int maxSupportDpi) {
        AppLogger.info("Wuying", "onMonitorsDpiConfig dpi = " + dpi + " , maxSupportDpi = " + maxSupportDpi);

        // The DPI values reach resolutionWorker on the calling thread; only the dialog reset is
        // posted to the UI thread.
        resolutionWorker.onMonitorsDpiConfig(dpi, maxSupportDpi);

        runOnUiThread(new Runnable() {
            public void run() {
                dialogManager.resetFirstFragment();
            }
        });
    }

    /**
     * A null or empty list is ignored and the previous list stays. Otherwise the list is filtered
     * in place and kept as the same object, so the caller's list becomes udiskList.
     */
    public void onUdisksUpdate(List<PolicyDevice> list) {
        if (list != null && !list.isEmpty()) {
            AppLogger.debug("Wuying", "onUDisksUpdate " + describeUdisks(list));
            removeInvalidUdisks(list);
            udiskList = list;
            updatePeripherals(list, cameraList);
        }
    }

    @Override
    public void onViewConfigurationChanged(Configuration config) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // isPaused is set after super.onPause and before the stream view is paused.
        isPaused = true;
        AppLogger.info("Wuying", "#onPause: " + this);
        if (hasStreamView()) {
            streamView.onHostPause();
        }
    }

    @Override
    public void onReconnect(int errorCode) {
        AppLogger.info("Wuying", "onReconnect");
        // Each engine reconnect shows the reconnect dialog; startReconnect reuses an existing
        // dialog instead of creating another.
        startReconnect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (isStreamViewReady()) {
            streamView.getASPEngineDelegate().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onRequestSystemPermission(SystemPermission systemPermission) {
        // Answers true to every request without asking the user.
        return true;
    }

    @Override
    public void onResolutionUpdate(int oldWidth, int oldHeight, int width, int height) {
        AppLogger.info("Wuying", "onResolutionUpdate oldWidth = " + oldWidth + " , oldHeight = " + oldHeight + " , width = " + width + " , height = " + height);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        AppLogger.info("Wuying", "#onRestart: " + this);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLogger.info("Wuying", "#onRestoreInstanceState: " + this);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        AppLogger.info("Wuying", "#onResume: " + this);

        // A reconnect dialog that could not be shown while the activity was in the background is
        // shown here. show() throws IllegalStateException once state has been saved, so that case
        // is logged and skipped.
        if (reconnectFragment != null) {
            try {
                if (!reconnectFragment.isAdded()) {
                    reconnectFragment.show(getSupportFragmentManager(), null);
                }
            } catch (IllegalStateException e) {
                AppLogger.warn("Wuying", "onResume, handle exception " + e);
            }
        }

        if (hasStreamView()) {
            streamView.onHostResume();
        }

        // Dismisses any float view left from onStop when float windows are allowed, then clears
        // the saved float setting if overlay permission was revoked meanwhile.
        stopFloatService();
        checkFloatPermission();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLogger.info("Wuying", "#onSaveInstanceState: " + this);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSessionSuccess() {
        AppLogger.info("Wuying", "onSessionSuccess");
    }

    @Override
    public void onShellSurfaceActivate(int surfacId) {
        AppLogger.error("Wuying", "onShellSurfaceActivate " + surfacId);
    }

    @Override
    public void onShellSurfaceStateChange(int surfacId, AspShellSurfaceState aspShellSurfaceState) {
        AppLogger.error("Wuying", "onShellSurfaceStateChange " + surfacId + ", aspShellSurfaceState " + aspShellSurfaceState);

        // Minimising the remote window ends the local session with reason "minimized"; other
        // states are only logged.
        if (AspShellSurfaceState.ASP_SHELL_SURFACE_STATE_MINIMIZED == aspShellSurfaceState) {
            disconnect("minimized");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.info("Wuying", "#onStart: " + this);
    }

    @Override
    public void onStatisticsInfoUpdate(final StatisticsInfo statisticsInfo) {
        // Runs for each statistics report except while paused. The float button title shows the
        // latency truncated to whole ms, so 42.7 becomes "42". Each report also offers a
        // memory-dump slot to the performance handler.
        if (!isPaused) {
            runOnUiThread(new Runnable() {
                public void run() {
                    dragView.titleText.setText(Integer.toString((int) statisticsInfo.mNetworkLatencyMS));
                    updateStatistics(statisticsInfo);
                }
            });
            uploadPerformanceTrace(statisticsInfo.mStreamType);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLogger.info("Wuying", "#onStop: " + this);
        if (hasStreamView()) {
            streamView.onHostStop();
        }
        // The float window is offered only after the stream view has been told that the host
        // stopped.
        showFloatWindowView();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AppLogger.info("Wuying", "#onTrimMemory: level = " + level + ", activity " + this);
    }
    @Override
    public void onUserLeaveHint() {
        AppLogger.info("Wuying", "#onUserLeaveHint: " + this);
    }
    public void onCamerasUpdate(List<CameraItem> list) {
        // Same handling as onUdisksUpdate: null or empty lists are ignored, the list is filtered
        // in place and kept, and the disks stored earlier are passed along with it.
        if (list != null && !list.isEmpty()) {
            AppLogger.debug("Wuying", "onCamerasUpdate " + describeCameras(list));
            removeInvalidCameras(list);
            cameraList = list;
            updatePeripherals(udiskList, cameraList);
        }
    }


    public void onPoliciesUpdate(List<PolicyDevice> policyList) {
    }
    @Override
    public void onPolicyUpdate(String guestPolicyData) {

    }

    /**
     * Clamps the float button back onto the screen; returns early while dragView has not been
     * found yet.
     */
    public final void updateDragViewBounds() {
        if (dragView == null) {
            return;
        }

        int activityWidth = getResources().getDisplayMetrics().widthPixels;
        int activityHeight = getResources().getDisplayMetrics().heightPixels;
        int videoWidth = ScreenSizeUtil.screenWidth;
        int videoHeight = ScreenSizeUtil.screenHeight;

        int x = (activityWidth - videoWidth) / 2;
        int y = 0;
        int right = x + videoWidth;
        int bottom = y + videoHeight;
        dragView.clampToScreen();
    }

    /**
     * Does nothing unless the display size differs from the last one seen. Otherwise it hides open
     * dialogs, recomputes the screen size, resizes the stream view and re-sends the
     * orientation-adjusted resolution, then moves the float button to the same relative position.
     */
    public final void onActivitySizeChanged() {
        int activityWidth = getResources().getDisplayMetrics().widthPixels;
        int activityHeight = getResources().getDisplayMetrics().heightPixels;
        AppLogger.info("Wuying", "#onActivitySizeChanged:" + " from (" + lastActivityWidth + "x" + lastActivityHeight + ") to (" + activityWidth + "x" + activityHeight + ")");

        if (activityWidth != lastActivityWidth || activityHeight != lastActivityHeight) {

            dialogManager.hideDialogs();
            StreamResolutionManager config = StreamResolutionManager.getInstance();
            ScreenSizeUtil2.updateScreenSize(this, getResources().getConfiguration());
            setLayoutSize(ScreenSizeUtil.screenWidth, ScreenSizeUtil.screenHeight);
            int videoWidth = config.getResolutionWidth();
            int videoHeight = config.getResolutionHeight();
            setResolutionSize(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, videoWidth, videoHeight);

            updateDragViewBounds();

            // Scales are relative to the size captured in onCreate, not to the previous size.
            scaleX = (float) activityWidth / (float) baseWidth;
            scaleY = (float) activityHeight / (float) baseHeight;
            float curScaleXY = scaleX > scaleY ? scaleY : scaleX;

            // keep relative location
            float x = (dragView.inflatedView.getX() / lastActivityWidth) * activityWidth;
            float y = (dragView.inflatedView.getY() / lastActivityHeight) * activityHeight;
            // Example: x = 300 on a 1080-wide activity that becomes 2400 wide moves to 300 / 1080
            // * 2400, about 667, the same fraction of the width.
            dragView.inflatedView.setX(x);
            dragView.inflatedView.setY(y);

            // Updated last because the position mapping above divides by the old size.
            lastActivityWidth = activityWidth;
            lastActivityHeight = activityHeight;
        }
    }

    /**
     * Wires each worker to the engine delegate and gives the stateful ones streamSession. Without
     * an engine delegate nothing is registered, but the activity is still published as
     * AppContext's sessionHost, which onDestroy clears.
     */
    public void registerListeners() {
        if (isStreamViewReady()) {
            streamView.registerConfigurationChangeListener(this);
            StreamView.ASPEngineDelegate engineDelegate = streamView.getASPEngineDelegate();
            engineListener.policyState = streamSession;
            engineListener.host = this;
            engineDelegate.registerASPEngineListener(engineListener);
            if (localMediaPlayer) {
                engineDelegate.setMediaStreamPlayer(new LocalMediaPlayer());
            }
            statisticsWorker.streamHost = this;
            engineDelegate.registerStatisticsListener(statisticsWorker);
            engineDelegate.registerSystemPermissionListener(systemPermissionWorker);
            deviceWorker.state = streamSession;
            engineDelegate.registerExtDeviceListener(deviceWorker);
            engineDelegate.registerWindowViewListener(windowViewWorker);
            resolutionWorker.state = streamSession;
            engineDelegate.registerResolutionUpdateListener(resolutionWorker);
            fileTransferHandler.state = streamSession;
            engineDelegate.registerFileTransferListener(fileTransferHandler);
            engineDelegate.registerIMEListener(imeWorker);
            // A new FileSharingChannel is stored in streamSession.screenConfig and added through
            // addLyncChannel; the desktop notify channel reports through engineListener.
            streamSession.screenConfig = new FileSharingChannel();
            engineDelegate.addLyncChannel(streamSession.screenConfig);
            engineDelegate.addDataChannel(new DesktopNotifyChannel(engineListener));
        }

        AppContext.getInstance().sessionHost = this;
    }

    /**
     * Mirrors registerListeners for the listeners only: the channels are not removed here, and
     * sessionHost is cleared later in onDestroy.
     */
    public void unregisterListeners() {
        if (isStreamViewReady()) {
            streamView.removeConfigurationChangeListener(this);
            StreamView.ASPEngineDelegate engineDelegate = streamView.getASPEngineDelegate();
            engineDelegate.unregisterASPEngineListener(engineListener);
            engineDelegate.unregisterStatisticsListener(statisticsWorker);
            engineDelegate.unregisterSystemPermissionListener(systemPermissionWorker);
            engineDelegate.unregisterExtDeviceListener(deviceWorker);
            engineDelegate.unregisterWindowViewListener(windowViewWorker);
            engineDelegate.unregisterResolutionUpdateListener(resolutionWorker);
            engineDelegate.unregisterFileTransferListener(fileTransferHandler);
            engineDelegate.unregisterIMEListener(imeWorker);
        }
    }

    public final void stopFloatService() {
// Returns at once while floatWindowDisabled is true.
if(floatWindowDisabled){
    return;
}
        floatViewManager.dismissFloatView();

    }

    /**
     * Creates the dialog at most once per reconnect and shares it through
     * streamSession.streamConfig. A show failure after state loss is logged, and onResume tries
     * again.
     */
    public void startReconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (reconnectFragment == null) {
                        reconnectFragment = new ReconnectDialog();
                        streamSession.streamConfig = reconnectFragment;
                    }

                    if (!reconnectFragment.isAdded()) {
                        reconnectFragment.show(getSupportFragmentManager(), null);
                    }
                } catch (IllegalStateException e) {
                    AppLogger.warn("Wuying", "startReconnect, handle exception " + e);
                }

            }
        });
    }

    /**
     * Dismisses with state loss allowed, so it works after onSaveInstanceState, then clears both
     * references. With disconnect true the session then ends with reason "disconnect".
     */
    public void stopReconnect(boolean disconnect) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (reconnectFragment != null) {
                    try {
                        if (reconnectFragment.isAdded()) {
                            reconnectFragment.dismissAllowingStateLoss();
                        }
                    } catch (IllegalStateException e) {
                        AppLogger.warn("Wuying", "stopReconnect, handle exception " + e);
                    }
                    reconnectFragment = null;
                    streamSession.streamConfig = null;
                }

                if (disconnect) {
                    disconnect("disconnect");
                }

            }
        });
    }

    /**
     * The session-ending paths funnel here: pending performance messages are removed, the reason
     * is saved for onDestroy to report, and the activity finishes.
     */
    public void disconnect(String reason) {
        AppLogger.info("Wuying", "disconnect asp with " + reason);
        removePendingTraces();
        disconnectReason = reason;
        finish();
    }

    /**
     * During a reconnect the reason is "reconnect"; otherwise it is the numeric code as text, so 2
     * becomes "2".
     */
    public void handleDisconnect(int reasonCode) {
        if (reconnectFragment == null) {
            disconnect(Integer.toString(reasonCode));
        } else {
            disconnect("reconnect");
        }
    }

    public final boolean hasStreamView() {
        return streamView != null;
    }

    /**
     * Stricter than hasStreamView: it also needs the engine delegate, which every engine call goes
     * through.
     */
    public final boolean isStreamViewReady() {
        return streamView != null && streamView.getASPEngineDelegate() != null;
    }

    public void enableTouchFeedback(boolean enableFeedback) {
        if (hasStreamView()) {
            streamView.enableTouchFeedback(enableFeedback);
        }
    }

    /**
     * Returns the engine's answer, or false with an error logged when the delegate is missing.
     */
    public boolean enableMouseMode(boolean enable) {
        boolean restartCursor = false;
        if (isStreamViewReady()) {
            restartCursor = streamView.getASPEngineDelegate().enableMouseMode(enable);
        } else {
            AppLogger.error("Wuying", "enableMouseMode invalid context, mStreamView:" + streamView);
        }
        return restartCursor;
    }

    /**
     * Returns true in every case, even when no stream view exists to click on.
     */
    public boolean simulateMouseClick(boolean isLeft) {
        if (hasStreamView()) {
            streamView.simulateMouseClick(isLeft);
        } else {
            AppLogger.error("Wuying", "simulateMouseClick invalid mStreamView:");
        }
        return true;
    }

    /**
     * The fourth argument is sent as the meta state, not as a key. Example:
     * sendShortcutKeys(KEYCODE_CTRL_LEFT, KEYCODE_ALT_LEFT, KEYCODE_FORWARD_DEL, 0) presses the
     * three keys in order and releases Del, then Alt, then Ctrl.
     */
    public void sendShortcutKeys(int key1, int key2, int key3, int key4) {
        dispatchShortcutKeyEvent(key1,key2,key3,0,0,key4);
    }

    /**
     * Presses the non-zero keys in order, then releases them in reverse order.
     */
    public void dispatchShortcutKeyEvent(int key1, int key2, int key3, int key4, int key5, int metaState) {
        AppLogger.info("Wuying", "dispatchShortcutKeyEvent " + key1 + " " + key2 + " " + key3 + " " + key4 + " " + key5 + " " + metaState);
        if (!hasStreamView()) {
            return;
        }
        // Each key keeps its own down time so its ACTION_UP pairs with its ACTION_DOWN. The
        // calling thread sleeps 20 ms before each of keys two to five that is sent and once before
        // the releases, so a five-key chord blocks it for about 100 ms; an interrupted sleep is
        // ignored.
        long downTime1 = SystemClock.uptimeMillis();
        long eventTime1 = SystemClock.uptimeMillis();
        if (key1 != 0) {
            streamView.sendKeyEvent(new KeyEvent(downTime1, eventTime1, KeyEvent.ACTION_DOWN, key1, 0, metaState));
        }
        long downTime2 = SystemClock.uptimeMillis();
        long eventTime2 = SystemClock.uptimeMillis();
        if (key2 != 0) {
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
            streamView.sendKeyEvent(new KeyEvent(downTime2, eventTime2, KeyEvent.ACTION_DOWN, key2, 0, metaState));
        }
        long downTime3 = SystemClock.uptimeMillis();
        long eventTime3 = SystemClock.uptimeMillis();
        if (key3 != 0) {
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
            streamView.sendKeyEvent(new KeyEvent(downTime3, eventTime3, KeyEvent.ACTION_DOWN, key3, 0, metaState));
        }
        long downTime4 = SystemClock.uptimeMillis();
        long eventTime4 = SystemClock.uptimeMillis();
        if (key4 != 0) {
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
            streamView.sendKeyEvent(new KeyEvent(downTime4, eventTime4, KeyEvent.ACTION_DOWN, key4, 0, metaState));
        }
        long downTime5 = SystemClock.uptimeMillis();
        long eventTime5 = SystemClock.uptimeMillis();
        if (key5 != 0) {
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
            streamView.sendKeyEvent(new KeyEvent(downTime5, eventTime5, KeyEvent.ACTION_DOWN, key5, 0, metaState));
        }
        try {
            Thread.sleep(20L);
        } catch (Exception e) {
        }
        long upTime5 = SystemClock.uptimeMillis();
        if (key5 != 0) {
            streamView.sendKeyEvent(new KeyEvent(downTime5, upTime5, KeyEvent.ACTION_UP, key5, 0, metaState));
        }
        long upTime4 = SystemClock.uptimeMillis();
        if (key4 != 0) {
            streamView.sendKeyEvent(new KeyEvent(downTime4, upTime4, KeyEvent.ACTION_UP, key4, 0, metaState));
        }
        long upTime3 = SystemClock.uptimeMillis();
        if (key3 != 0) {
            streamView.sendKeyEvent(new KeyEvent(downTime3, upTime3, KeyEvent.ACTION_UP, key3, 0, metaState));
        }
        long upTime2 = SystemClock.uptimeMillis();
        if (key2 != 0) {
            streamView.sendKeyEvent(new KeyEvent(downTime2, upTime2, KeyEvent.ACTION_UP, key2, 0, metaState));
        }
        long upTime1 = SystemClock.uptimeMillis();
        if (key1 != 0) {
            streamView.sendKeyEvent(new KeyEvent(downTime1, upTime1, KeyEvent.ACTION_UP, key1, 0, metaState));
        }
    }

    /**
     * Sends fps and quality straight to the engine; without a delegate the setting is dropped and
     * only an error is logged.
     */
    public void setCustomPicture(int fps, int quality) {
        if (isStreamViewReady()) {
            streamView.getASPEngineDelegate().setToCustomPicture(fps, quality);
            AppLogger.info("Wuying", "setToCustomPicture fps = " + fps + " , quality = " + quality);

        } else {
            AppLogger.error("Wuying", "setToCustomPicture invalid mStreamView | mStreamView.getASPEngineDelegate()");
        }
    }

    public void setFpsFirst() {
        if (isStreamViewReady()) {
            streamView.getASPEngineDelegate().setToFpsFirst();
            AppLogger.info("Wuying", "setToFpsFirst");

        } else {
            AppLogger.error("Wuying", "setToFpsFirst invalid mStreamView | mStreamView.getASPEngineDelegate()");
        }
    }

    public void setQualityFirst() {
        if (isStreamViewReady()) {
            streamView.getASPEngineDelegate().setToQualityFirst();
            AppLogger.info("Wuying", "setToQualityFirst");

        } else {
            AppLogger.error("Wuying", "setToQualityFirst invalid mStreamView | mStreamView.getASPEngineDelegate()");
        }
    }

    /**
     * Opens the tablet or phone control panel when show is true; false does nothing.
     */
    public void showFloatWindowAt(boolean show) {
        if (show) {
            // show float button

            int left = dragView.getWidth();
            int x = (int) dragView.inflatedView.getX();
            int y = (int) dragView.getY();
            int bgWidth = ScreenSizeUtil.dpToPx(8.0f);
            // A tap on the float view opens the control panel that fits the device.
            dialogManager.showDialog(ScreenSizeUtil.isTablet() ? "pad_control_panel" : "phone_control_panel");

        }

    }

    public void showShortcutPanel() {
        // Opens the hotkey panel only once the float button has been found.
        if (dragView != null) {
            dialogManager.showDialog("hotkey");
        }
    }

    public final void stowDragView() {
        // Acts only while the float button is visible; the second argument is true in portrait.
        if (dragView != null && dragView.getVisibility() == View.VISIBLE) {
            dragView.showPanel(true, !isLandscape());
        }
    }

    public final void snapDragView() {
        if (dragView != null && dragView.getVisibility() == View.VISIBLE) {
            dragView.clampToScreen();
        }
    }
    /**
     * Builds one connection event as JSON, hands it to the tracer and returns the tracer's result.
     * A desktop failure with code 2 gives
     * {"event":"DesktopConnect","subs":"ClientStarted","status":"error","reason":"2","details":"ASP","context":<streamId>},
     * and success has no reason. Without a stream id nothing is traced and false is returned.
     */
    public final boolean addConnectionTrace(boolean connected, int reason) {
        if (streamId == null || streamId.isEmpty()) {
            AppLogger.error("Wuying", "add trace failed: " + (isCloudDesktop() ? "desktop" : "app") + "Id is invalid!!");
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject();

            if (isCloudDesktop()) {
                jsonObject.put("event", "DesktopConnect");
            } else {
                jsonObject.put("event", "AppConnect");
            }

            jsonObject.put("subs", "ClientStarted");
            if (connected) {
                jsonObject.put("status", "success");
            } else {
                jsonObject.put("status", "error");
                jsonObject.put("reason", Integer.toString(reason));
            }
            jsonObject.put("details", "ASP");
            jsonObject.put("context", streamId);

            return Tracer.addWithTiming(jsonObject.toString(), streamId, 3);

        } catch (JSONException exception) {
            AppLogger.error("Wuying", "add trace failed: " + exception);
        }

        return false;
    }

    /**
     * Keeps the latest report for getStatisticsInfo and refreshes the metrics dialog if it is
     * showing; null is ignored.
     */
    public void updateStatistics(IStatisticsListener.StatisticsInfo info) {
        if (info == null) {
            return;
        }
        statisticsInfo = info;
        if (dialogManager.metricsDialog != null && dialogManager.metricsDialog.isDialogShowing()) {
            dialogManager.metricsDialog.initContent();
        }
    }

    /**
     * Synchronized on the activity, as updatePeripherals is. Returns a new list with USB disks
     * first and cameras after; a part that is null or empty is skipped.
     */
    public synchronized List<UsbDeviceHandler> getAllPeripherals() {
        List<UsbDeviceHandler> list = new ArrayList<>();
        if (udiskList != null && !udiskList.isEmpty()) {
            list.addAll(udiskList);
            AppLogger.info("Wuying", "getAllPeripherals mUdiskList size = " + udiskList.size());
        }
        if (cameraList != null && !cameraList.isEmpty()) {
            list.addAll(cameraList);
            AppLogger.info("Wuying", "getAllPeripherals mCameraList size = " + cameraList.size());
        }
        return list;
    }

    /**
     * Queues one UPLOAD message carrying the stream type. PerformanceHandler records it only while
     * the trace is armed, so reports that arrive between dumps are dropped there.
     */
    public final void uploadPerformanceTrace(final String streamType) {
        if (streamType == null || performanceHandler == null) {
            return;
        }
        // analytics upload only made on android M and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                performanceHandler.sendMessage(Message.obtain(performanceHandler, PerformanceHandler.MSG_ID_PERFORMANCE_TRACE_UPLOAD, streamType));
            } catch (Exception e) {
                AppLogger.error("Wuying", "uploadPerformanceTrace failed: " + e.toString());
            }
        }
    }

    public int getSelectedQuality() {
        return SharedPrefStore.getInstance().getInt("picture_quality_" + desktopId, 2);
    }

    public int getSelectedScale() {
        return StreamResolutionManager.getInstance().scaleSelection;
    }

    public int getConnectTimerInterval() {
        return connectTimerInterval;
    }

    public String getConnectTimerOperation() {
        return connectTimerOperation;
    }

    public int getConnectTimerType() {
        return connectTimerType;
    }

    public IStatisticsListener.StatisticsInfo getStatisticsInfo() {
        return statisticsInfo;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean isApi23OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    /**
     * Never returns null: a failing DeviceConfig gives "unknown".
     */
    public final String gatherGpuInfo() {
        StringBuilder builder = new StringBuilder();
        try {
            // DeviceConfig reads the vendor and renderer through its own 1x1 pbuffer.
            builder.append(new DeviceConfig(this, "").devGpuModel);
        } catch (Exception e) {
            AppLogger.error("Wuying", "gatherGpuInfo err: " + e.toString());
            builder.append("unknown");
        }
        return builder.toString();
    }

    /**
     * Starts the memory-trace cycle after a first connection. The GPU description becomes the dump
     * context, the re-arm interval is chosen by Android version, and arming happens 10 s later.
     * Requires API 23, like the handler's memory call.
     */
    public final void reservePerformanceTrace() {
        if (performanceHandler != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                performanceContext = gatherGpuInfo();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    traceDelayMs = 180000;
                } else {
                    traceDelayMs = 300001;
                }

                performanceHandler.sendMessageDelayed(Message.obtain(performanceHandler, PerformanceHandler.MSG_ID_PERFORMANCE_TRACE_RESERVE), 10000);
            } catch (Exception e) {
                AppLogger.error("Wuying", "reservePerformanceTrace failed: " + e.toString());
            }
        }
    }
    /**
     * Removes both kinds of queued message so that no new dump is scheduled once the session
     * starts ending; a traceArmed flag that is already set stays set.
     */
    public final void removePendingTraces() {
        if (performanceHandler != null) {
            try {
                if (performanceHandler.hasMessages(PerformanceHandler.MSG_ID_PERFORMANCE_TRACE_RESERVE)) {
                    performanceHandler.removeMessages(PerformanceHandler.MSG_ID_PERFORMANCE_TRACE_RESERVE);
                }
                if (performanceHandler.hasMessages(PerformanceHandler.MSG_ID_PERFORMANCE_TRACE_UPLOAD)) {
                    performanceHandler.removeMessages(PerformanceHandler.MSG_ID_PERFORMANCE_TRACE_UPLOAD);
                }
            } catch (Exception e) {
                AppLogger.error("Wuying", "removePendingPerfmTrace failed: " + e.toString());
            }
        }
    }

    /**
     * Applies stored input and picture settings once the view exists. An empty select_mode is
     * saved as "touch" with mouse mode off; "mouse" turns mouse mode on, and any other value turns
     * it off.
     */
    public final void initNativeView() {
        String selectMode = SecureConfigBridge.getSecureConfig("select_mode");
        if (isStreamViewReady()) {
            streamView.getASPEngineDelegate().enableMouseMode(TextUtils.equals(selectMode, "mouse"));
        }
        // Float views reach the dialogs through a weak reference, which does not keep the
        // DialogManager alive.
        floatViewManager.streamViewRef = new WeakReference<>(dialogManager);
        if (delayedInitNeeded) {
            dragView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startInputDeviceMonitor();
                }
            }, 500L);
        }
        // Touch feedback defaults to on and is configured only on devices with a vibrator.
        if (StreamMenuUtil.hasVibrator()) {
            enableTouchFeedback(SharedPrefStore.getInstance().getBoolean("feedback_key", true));
        }
        String storedMode = SecureConfigBridge.getSecureConfig("select_mode");
        boolean mouseMode;
        if (TextUtils.isEmpty(storedMode)) {
            SecureConfigBridge.putSecureConfig("select_mode", "touch");
            mouseMode = false;
        } else {
            mouseMode = TextUtils.equals(storedMode, "mouse");
        }
        enableMouseMode(mouseMode);
        if (localMediaPlayer) {
            AppLogger.info("Wuying", "initNativeView isLocalMediaPlayer not init picture");
        } else {
            // Here the keys use dialogManager's session id, and a missing mode means 0, custom
            // with 25 fps and quality 2. Mode 3 matches no branch, which leaves the engine's own
            // setting in place.
            int pictureMode = SharedPrefStore.getInstance().getInt("picture_mode_" + dialogManager.getSessionId(), 0);
            if (pictureMode == 0) {
                setCustomPicture(SharedPrefStore.getInstance().getInt("picture_fps_" + dialogManager.getSessionId(), 25),
                        SharedPrefStore.getInstance().getInt("picture_quality_" + dialogManager.getSessionId(), 2));
            } else if (pictureMode == 1) {
                setQualityFirst();
            } else if (pictureMode == 2) {
                setFpsFirst();
            }
        }
    }

    public void applySelectedScale() {
        int selectedScale = getSelectedScale();
        AppLogger.info("Wuying", "onCreate selectedScale = " + selectedScale);
        // Uses the scale saved in StreamResolutionManager, so the launch restores the last choice.
        setCloudScreenScale(selectedScale);
    }

    /**
     * Registers with a null handler, so device callbacks arrive on the calling thread's looper. It
     * then replays each device already present as an addition, so keyboards and mice attached
     * before launch are counted.
     */
    public final void startInputDeviceMonitor() {
        inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        inputManager.registerInputDeviceListener(this, null);
        int[] deviceIds = InputDevice.getDeviceIds();
        AppLogger.info("Wuying", "default deviceIds size = " + deviceIds.length);
        for (int i = 0; i < deviceIds.length; i++) {
            onInputDeviceChange(deviceIds[i], true);
        }
    }

    public void setCloudScreenScale(int scaleType) {
        if (isStreamViewReady()) {
            AppLogger.info("Wuying", "setCloudScreenScale " + scaleType);
            streamView.getASPEngineDelegate().setCloudScreenScale(scaleType);
        }
    }

    /**
     * Sends the size as the engine video profile; the other two arguments are fixed at 0 and null.
     */
    public void setResolution(int videoWidth, int videoHeight) {
        if (isStreamViewReady()) {
            AppLogger.info("Wuying", "setResolutionSize " + videoWidth + " x " + videoHeight);
            streamView.getASPEngineDelegate().setVideoProfile(videoWidth, videoHeight, 0, null);
        }
    }

    /**
     * Changes the existing layout params in place and reapplies them, which requests a new layout
     * pass.
     */
    public void setLayoutSize(int streamVideoWidth, int streamVideoHeight) {
        if (hasStreamView()) {
            AppLogger.info("Wuying", "setLayoutSize  " + streamVideoWidth + " x " + streamVideoHeight);
            ViewGroup.LayoutParams layoutParams = streamView.getLayoutParams();
            layoutParams.width = streamVideoWidth;
            layoutParams.height = streamVideoHeight;
            streamView.setLayoutParams(layoutParams);
        }
    }
    /**
     * Pairs with setStreamViewToAct. The view is removed from its parent, and the parent and index
     * are kept; if it has no parent, only the view is returned.
     */
    public View detachStreamView() {
        streamParent = (ViewGroup) streamView.getParent();
        if (streamParent != null) {
            streamViewIndex = streamParent.indexOfChild(streamView);
            streamParent.removeView(streamView);
        }
        return streamView;
    }

    /**
     * Puts a view back at its old index, centred when its params are FrameLayout params, and makes
     * it the activity's streamView. Does nothing unless detachStreamView found a parent.
     */
    public void setStreamViewToAct(View streamView) {
        if (streamParent != null && streamView != null) {
            ViewGroup.LayoutParams layoutParams = streamView.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
            }
            streamParent.addView(streamView, streamViewIndex);
            this.streamView = (StreamView) streamView;
        }
    }

    public void setEnabledFlag(boolean enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    /**
     * Removes nulls and entries without a name or device id from the caller's list itself, so the
     * list must support removal.
     */
    public final void removeInvalidUdisks(List<PolicyDevice> list) {
        Iterator<PolicyDevice> iterator = list.iterator();
        while (iterator.hasNext()) {
            PolicyDevice udiskInfo = iterator.next();
            if (udiskInfo == null) {
                iterator.remove();
            } else if (TextUtils.isEmpty(udiskInfo.getName()) || TextUtils.isEmpty(udiskInfo.getDeviceId())) {
                iterator.remove();
            }
        }
    }
    /**
     * Same rule for cameras, except that a camera also needs ensureCamera() to return non-null.
     */
    public final void removeInvalidCameras(List<CameraItem> list) {
        Iterator<CameraItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            CameraItem cameraInfo = iterator.next();
            if (cameraInfo == null) {
                iterator.remove();
            } else if (TextUtils.isEmpty(cameraInfo.getName()) || cameraInfo.ensureCamera() == null) {
                iterator.remove();
            }
        }
    }


    /**
     * Builds log text only. One disk gives "{Name:n,Path:p,Status:s,Policy:q; }", and null entries
     * are skipped.
     */
    public final String describeUdisks(List<PolicyDevice> list) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (PolicyDevice next : list) {
            if (next != null) {
                stringBuilder.append("Name:");
                stringBuilder.append(next.getName());
                stringBuilder.append(",");
                stringBuilder.append("Path:");
                stringBuilder.append(next.getDeviceId());
                stringBuilder.append(",");
                stringBuilder.append("Status:");
                stringBuilder.append(next.getConnectStatus());
                stringBuilder.append(",");
                stringBuilder.append("Policy:");
                stringBuilder.append(next.getPolicyStatus());
                stringBuilder.append("; ");
            }
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    public final String describeCameras(List<CameraItem> list) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (CameraItem next : list) {
            if (next != null) {
                stringBuilder.append("Name:");
                stringBuilder.append(next.getName());
                stringBuilder.append(",");
                stringBuilder.append("RealCamera:");
                stringBuilder.append(next.ensureCamera());
                stringBuilder.append(",");
                stringBuilder.append("Status:");
                stringBuilder.append(next.getConnectStatus());
                stringBuilder.append(",");
                stringBuilder.append("Policy:");
                stringBuilder.append(next.getPolicyStatus());
                stringBuilder.append("; ");
            }
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Called with the latest disk and camera lists under the activity lock; asks deviceWorker to
     * dispatch its devices on the UI thread.
     */
    public final synchronized void updatePeripherals(List<PolicyDevice> udisks, List<CameraItem> cameras) {
        final List<UsbDeviceHandler> arrayList = new ArrayList<>();
        if (cameras != null && !cameras.isEmpty()) {
            arrayList.addAll(cameras);
        }
        if (udisks != null && !udisks.isEmpty()) {
            arrayList.addAll(udisks);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                deviceWorker.dispatchDevices();
            }
        });
    }

    /**
     * Logs on every call; any clientType other than 0 counts as an app.
     */
    public boolean isCloudDesktop() {
        AppLogger.info("Wuying", "isCloudDesktop mClientType = " + clientType);
        return clientType == CLOUD_DESKTOP_TYPE;
    }

    public boolean isCloudDesktopGroup() {
        AppLogger.info("Wuying", "isCloudDesktopGroup mIsDesktopGroup = " + isDesktopGroup);
        return isDesktopGroup;
    }

    public boolean isSupportCloudScreenScale() {
        AppLogger.info("Wuying", "isSupportCloudScreenScale mGuestOsType = " + guestOsType);
        return guestOsType != null && guestOsType.equals("Windows");
    }

    /**
     * Shows the guide dialog and sets its confirm listener. Confirming enables the float view,
     * checking overlay permission first and showing a toast.
     */
    public final void showFloatGuide() {
        AppLogger.info("Wuying", "guideOpenFloatWindow");

        dialogManager.showDialog("float_view_guide");
        dialogManager.floatViewGuideDialog.guideListener = new FloatWindowGuideDialog.GuideConfirmListener() {
            @Override
            public void onGuideConfirmed() {

                enableFloatView(true, true);            }
        };
    }

    /**
     * If the saved float setting is on but overlay permission has been revoked, the setting is
     * turned off.
     */
    public final void checkFloatPermission() {
        final boolean isFloatWindowOpened = SharedPrefStore.getInstance().getBoolean("open_flot_window", false);
        if (isFloatWindowOpened) {
            if (!hasOverlayPermission()) {
                SharedPrefStore.getInstance().putBoolean("open_flot_window", false);
            }
        }
    }

    public void enableFloatView(boolean enable, boolean showToast) {

        setFloatViewEnable(enable, true, showToast);
    }


    /**
     * While true, stopFloatService, showFloatWindowView and showFloatWindowGuideIfNeeded return at
     * once.
     */
    public boolean floatWindowDisabled = true;
    /**
     * Fills the shared notice dialog after showing it. Confirm opens the overlay settings page;
     * cancel toasts that the float window stays closed and closes the open control panel for this
     * device type.
     */
    public final void showOverlayPermissionDialog() {
        dialogManager.showDialog("notice");
        dialogManager.noticeDialog.setTitleText(getString(R.string.float_window_permission_title));
        dialogManager.noticeDialog.setLinkText(getString(R.string.float_window_permission_content));
        dialogManager.noticeDialog.setBodyText(getString(R.string.goto_authorization));
        dialogManager.noticeDialog.setSubtitleText(getString(R.string.not_open_yet));
        dialogManager.noticeDialog.confirmListener = new NoticeDialog2.ConfirmListener() {
            @Override
            public void onConfirm() {
                openOverlaySettings();
            }
        };
        dialogManager.noticeDialog.cancelListener = new NoticeDialog2.CancelListener() {
            @Override
            public void onCancel() {

                StreamMenuUtil.showToast(StreamViewActivity.this, getString(R.string.float_window_close));
                BaseDialog floatViewPanel = ScreenSizeUtil.isTablet() ? dialogManager.padControlPanelDialog : dialogManager.phoneControlPanelDialog;
                if (floatViewPanel != null && floatViewPanel.isDialogShowing()) {
                    floatViewPanel.closeDialog();
                }

            }
        };
    }
    /**
     * The result returns to onActivityResult under overlayRequestCode. Any exception, for example
     * no screen that handles the intent, is swallowed.
     */
    public void openOverlaySettings() {
        try {
            Intent mIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", "com.aliyun.wuying.enterprise", null));
            StreamViewActivity.this.startActivityForResult(mIntent, overlayRequestCode);
        } catch (Exception e) {
        }

    }
    /**
     * Settings.canDrawOverlays exists from API 23; earlier versions report false here.
     */
    public boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }
        return false;
    }

    /**
     * When allowed and the saved setting and permission agree, it hands FloatViewManager the
     * session id and the application context.
     */
    public final void showFloatWindowView() {
if(floatWindowDisabled){
    return;
}

        final boolean isFloatWindowOpened = SharedPrefStore.getInstance().getBoolean("open_flot_window", false);
        boolean hasFloatWindowPermission = hasOverlayPermission();
        AppLogger.info("Wuying", "showFloatWindowView isFloatWindowOpened = " + isFloatWindowOpened + " , hasFloatWindowPermission = " + hasFloatWindowPermission);
        if (isFloatWindowOpened && hasFloatWindowPermission) {
            floatViewManager.sessionId = streamId;
            floatViewManager.context = MyApplication.getAppContext();

        }

    }
    /**
     * Runs after the first frame and applies only to Windows desktops or desktop groups on API 23
     * or later. The first stream clears guide_open_float_window and shows the guide. Later streams
     * re-enable a saved float window while permission remains, or clear the setting once
     * permission is gone.
     */
    public final void showFloatWindowGuideIfNeeded() {

if(floatWindowDisabled){
    return;
}

        if (isSupportCloudScreenScale() && (isCloudDesktop() || isCloudDesktopGroup()) && isApi23OrHigher()) {
            boolean isFirstStartStream = SharedPrefStore.getInstance().getBoolean("guide_open_float_window", true);
            if (isFirstStartStream) {
                SharedPrefStore.getInstance().putBoolean("guide_open_float_window", false);
                showFloatGuide();
            } else {
                boolean isSetting = SharedPrefStore.getInstance().getBoolean("open_flot_window", false);
                if (isSetting) {
                    boolean hasFloatWindowPermission = hasOverlayPermission();
                    if (hasFloatWindowPermission) {
                        setFloatViewEnable(true, false, false);
                    } else {
                        SharedPrefStore.getInstance().putBoolean("open_flot_window", false);
                    }
                }

            }
        }
    }
    /**
     * The stored open_flot_window preference is the outcome. Enabling with needCheckDrawOverlays
     * and no permission shows the permission dialog and stores nothing; otherwise the value is
     * stored, with an optional toast on enable. Does nothing before onCreate has found the root
     * layout.
     */
    public void setFloatViewEnable(boolean enable, boolean needCheckDrawOverlays, boolean showToast) {
        AppLogger.info("Wuying", "setFloatViewEnable enabled = " + enable + " , checkPermission =  , showToast = " + showToast);
        if (rootLayout == null) {
            return;
        }
        if (enable) {
            if (needCheckDrawOverlays && !this.hasOverlayPermission()) {
                showOverlayPermissionDialog();
                return;
            }
            if (showToast) {
                StreamMenuUtil.showToast(this, getString(R.string.float_window_open));
            }
        }
        // 设置悬浮球显示
        SharedPrefStore.getInstance().putBoolean("open_flot_window", enable);

    }

    /**
     * Drives the memory-trace cycle on the looper it was created on. RESERVE arms the trace, and
     * the next UPLOAD takes one memory snapshot, disarms, and schedules the next RESERVE after
     * traceDelayMs. UPLOADs that arrive while disarmed are logged and dropped.
     */
    public static class PerformanceHandler extends Handler {
        public static final int MSG_ID_PERFORMANCE_TRACE_RESERVE = 1000;
        public static final int MSG_ID_PERFORMANCE_TRACE_UPLOAD = 1001;

        public PerformanceHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            AppLogger.info("Wuying", "handleMessage: " + message);
            int i = message.what;
            if (i == MSG_ID_PERFORMANCE_TRACE_RESERVE) {
                traceArmed = true;
            } else if (i == MSG_ID_PERFORMANCE_TRACE_UPLOAD) {
                if (traceArmed) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            int processCount = Process.myPid();
                            ActivityManager am = (ActivityManager) MyApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                            // getMemoryStats exists from API 23, hence the version check. Each key
                            // of the stats map becomes a JSON field beside event, status, the
                            // stream type as details and the GPU context.
                            Map<String, String> stats = am.getProcessMemoryInfo(new int[]{processCount})[0].getMemoryStats();
                            AppLogger.info("Wuying", "MemoryDump: " + stats);
                            if (stats != null && !stats.isEmpty()) {
                                JSONObject obj = new JSONObject();
                                obj.put("event", "MemoryDump");
                                obj.put("status", "success");
                                obj.put("details", message.obj);
                                if (!performanceContext.isEmpty()) {
                                    obj.put("context", performanceContext);
                                }
                                for (String key : stats.keySet()) {
                                    obj.put(key, stats.get(key));
                                }
                                Tracer.add(obj.toString());
                            }
                        } catch (Exception e) {
                            AppLogger.error("Wuying", "handle MSG_ID_PERFORMANCE_TRACE_UPLOAD err: " + e.toString());
                        } finally {
                            // In finally, so a failed dump still re-arms later; rescheduling stops
                            // once onDestroy has nulled the static handler.
                            traceArmed = false;
                            if (performanceHandler != null) {
                                performanceHandler.sendMessageDelayed(Message.obtain(performanceHandler, MSG_ID_PERFORMANCE_TRACE_RESERVE), (long) traceDelayMs);
                            }
                        }
                    }
                } else {
                    AppLogger.error("Wuying", "ignore message: " + message.what);
                }
            } else {
                AppLogger.error("Wuying", "unknown message: " + message.what);
            }
        }
    }


}
