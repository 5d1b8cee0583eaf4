/*
 * Launches the cloud streaming screen and then relays calls to it once it runs. A caller fills the
 * public fields, at least activityRef with a live activity, functionality, ticket and the string
 * fields, and then calls start(). That call configures CloudSdk, creates the
 * CloudResourcePresenter, publishes shared state into AppContext statics, sizes and classifies the
 * display into ScreenSizeUtil, and then starts StreamViewActivity with the fields packed into
 * Intent extras. After that, the dispatch, status, message and disconnect methods reach the live
 * screen through AppContext.getInstance().sessionHost or streamActivity, and do nothing while
 * those are null.
 */
package app.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.stream.AppContext;
import app.stream.StreamLifecycleCallbacks;
import app.stream.dialog.ControlPanelDialog;
import app.stream.dialog.DialogManager;
import app.stream.dialog.DismissTask;
import app.stream.ui.events.FileTransferWorker;
import app.stream.ui.events.WorkerState;
import app.stream.util.StreamMenuUtil;
import app.cache.SharedPrefStore;
import app.input.FileSharingChannel;
import app.input.FlutterPrefsReader;
import app.input.ScreenSizeUtil;
import app.input.SdkLogger;
import app.input.SdkStringProvider;
import app.input.TraceLogSink;
import app.scene.ControlCallback;
import app.session.messaging.MessageSender;
import app.cloud.desktop.serializer.DesktopItemStandard;
import app.cloud.desktop.serializer.PackageBillingInfo;

import cloud.zenvenix.AppContextHolder;
import cloud.zenvenix.CloudSdk;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.kmp.kmppudding.presenter.CloudResourcePresenter;
import com.aliyun.wuying.kmp.kmppudding.presenter.CloudResourceType;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.func.WyFunctionality;
import com.aliyun.wuying.sdlog.Log;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class StreamViewLauncher {

    /**
     * Held weakly; every launch and bringToFront path dereferences it, so start() throws
     * NullPointerException if the activity is already gone.
     */
    public WeakReference<Activity> activityRef;
    public boolean vpc = false;
    public String ticket;
    public String user = "";
    public String id = "";
    public String realDesktopId = "";
    public boolean hibernateSupported = false;
    public String guestOSType = "";
    /**
     * Integer.MAX_VALUE marks these two as unset, and they are then left out of the Intent bundle.
     */
    public int connectTimerType = Integer.MAX_VALUE;
    public int connectTimerInterval = Integer.MAX_VALUE;
    /**
     * These two and guestOSType are checked with isEmpty() and no null check, so they must not be
     * null when startStreamActivity runs.
     */
    public String connectTimerOperation = "";
    public String connectCpdConfig = "";
    public String loginToken = "";
    public String usedTime;
    public String remainTime;
    public String desktopRegion;
    public String desktopType;
    public String uuid;
    public Map<String, Object> extras;

    /**
     * A width above 0 makes start() use width and height as the screen size instead of the
     * measured display.
     */
    public int width; // 设备宽度
    public int height; // 设备高度

    public WyFunctionality functionality = null;
    /**
     * Set only after start() has launched the activity; bringToFront does nothing until it is
     * true.
     */
    public boolean launched = false;
    public StreamEventListener listener;

    // Pad
    public boolean tabletMode = false;
    public MessageSender messageSender;
    public Intent sourceIntent = null;
    public ControlCallback config = null;
    public boolean isAgent = false;
    public boolean supportReboot = false;

    /**
     * Static so that a later start() can unregister the callbacks a previous start() registered,
     * which keeps exactly one StreamLifecycleCallbacks registered on the Application.
     */
    private static StreamLifecycleCallbacks registeredLifecycleCallback = null;

    public final void startStreamActivity(Integer resultCode) {
        Intent streamActivityIntent = new Intent(this.activityRef.get(), StreamViewActivity.class);
        if (sourceIntent != null) {
            // Copying the source's ClipData with the read grant lets the stream screen open
            // content URIs the caller received.
            streamActivityIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            streamActivityIntent.setClipData(sourceIntent.getClipData());
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("vpc", this.vpc);
        // Optional values are added only when present, so an absent key and an empty value look
        // the same to the stream screen.
        if (this.ticket != null && !this.ticket.isEmpty()) {
            bundle.putString("ticket", this.ticket);
        }
        if (this.user != null && !this.user.isEmpty()) {
            bundle.putString("user", this.user);
        }
        if (this.id != null && !this.id.isEmpty()) {
            bundle.putString("id", this.id);
        }
        if (this.realDesktopId != null && !this.realDesktopId.isEmpty()) {
            bundle.putString("realDesktopId", this.realDesktopId);
        }
        // 设置是否支持休眠
        SharedPrefStore.getInstance().putBoolean("desktop_support_hibernate", this.hibernateSupported);
        // hibernateSupported goes to SharedPrefStore rather than the bundle, so SharedPrefStore
        // must already be initialised, which start() does before it calls this method.
        if (!this.guestOSType.isEmpty()) {
            bundle.putString("OSType", this.guestOSType);
        }
        if (this.connectTimerType != Integer.MAX_VALUE) {
            bundle.putInt("connectTimerType", this.connectTimerType);
        }
        if (this.connectTimerInterval != Integer.MAX_VALUE) {
            bundle.putInt("connectTimerInterval", this.connectTimerInterval);
        }
        if (!this.connectTimerOperation.isEmpty()) {
            bundle.putString("connectTimerOperation", this.connectTimerOperation);
        }
        if (!this.connectCpdConfig.isEmpty()) {
            bundle.putString("connectCpdConfig", this.connectCpdConfig);
        }

        if (this.loginToken != null && !this.loginToken.isEmpty()) {
            bundle.putString("User_Login_Token", this.loginToken);
        }

        if (this.usedTime != null && !this.usedTime.isEmpty()) {
            bundle.putString("usedTime", this.usedTime);
        }
        if (this.remainTime != null && !this.remainTime.isEmpty()) {
            bundle.putString("remainTime", this.remainTime);
        }
        if (this.desktopRegion != null && !this.desktopRegion.isEmpty()) {
            bundle.putString("desktopRegion", this.desktopRegion);
        }
        if (this.desktopType != null && !this.desktopType.isEmpty()) {
            bundle.putString("desktopType", this.desktopType);
        }
        // fotaVersion travels as "fota_version" and only when it is a String; other types are
        // dropped silently.
        if (this.extras != null && this.extras.containsKey("fotaVersion")) {
            Object fotaObj = this.extras.get("fotaVersion");
            if (fotaObj instanceof String) {
                bundle.putString("fota_version", (String) fotaObj);
            }
        }
        if (this.uuid != null && !this.uuid.isEmpty()) {
            bundle.putString("uuid", this.uuid);
        }
        // The screen and the engine read the route's own clientType and isDesktopGroup.
        if (this.extras != null && this.extras.get("clientType") instanceof Integer) {
            bundle.putInt("clientType", (Integer) this.extras.get("clientType"));
            // isDesktopGroup is true only when extras holds Boolean.TRUE, and it is sent only
            // alongside an Integer clientType.
            bundle.putBoolean("isDesktopGroup", Boolean.TRUE.equals(this.extras.get("isDesktopGroup")));
        }

        bundle.putBoolean("is_agent", isAgent);
        bundle.putBoolean("support_reboot", supportReboot);

        // rtc and vdagent are always true and takePermissionReq is always false, whatever the
        // fields say.
        bundle.putBoolean("rtc", true);
        bundle.putBoolean("vdagent", true);

        bundle.putBoolean("takePermissionReq", false);

        streamActivityIntent.putExtras(bundle);

        // isActive is reset before launching so that releaseStream, one second later, sees whether
        // the new screen has marked itself active.
        StreamViewActivity.isActive = false;
        if (resultCode != null) {
            // A non-null resultCode is passed as the request code, so the caller's
            // onActivityResult is invoked when the screen finishes.
            activityRef.get().startActivityForResult(streamActivityIntent, resultCode);
        } else {
            this.activityRef.get().startActivity(streamActivityIntent);
        }

        // new Handler() binds to the calling thread's Looper, so this method must run on a Looper
        // thread such as the main thread.
        new Handler().postDelayed(StreamViewLauncher::releaseStream, 1000);
    }

    /**
     * Requires AppContext.frameCallback, which start() sets.
     */
    public static void releaseStream() {
        // When the screen never set isActive within the second, the session is reported as
        // disconnected through the listener given to start().
        if (!StreamViewActivity.isActive) {
            AppContext.frameCallback.onDisconnected();
        }
    }

    public void dispatchGenericMotion(MotionEvent motionEvent) {
        // The cast throws ClassCastException if sessionHost is set to anything other than a
        // StreamViewActivity; the same holds in dispatchTouch, isConnected, handleEvent and
        // translateTransferStatus.
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity activity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            if (activity != null) {
                activity.dispatchGenericMotionEvent(motionEvent);
            }
        }
    }

    public void dispatchTouch(MotionEvent motionEvent) {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity activity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            if (activity != null) {
                activity.dispatchTouchEvent(motionEvent);
            }
        }
    }

    public FragmentActivity getFragmentManager() {
        // Returns AppContext's stream screen, which other methods here treat as possibly null.
        return AppContext.getInstance().streamActivity;
    }

    public boolean isConnected() {
        // True only when a screen is registered, it has a streamSession, and that session reports
        // connected.
        return AppContext.getInstance().sessionHost != null && ((StreamViewActivity) AppContext.getInstance().sessionHost).streamSession != null && ((StreamViewActivity) AppContext.getInstance().sessionHost).streamSession.connected;
    }

    public boolean isLaunched() {
        return this.launched;
    }

    public void handleEvent(String event, Map<String, Object> params) {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity activity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            Log.i("StreamViewActivity", "onEvent key: " + event + " args: " + params);
            // Only an "intlChannelEvent" whose params hold "event" equal to "OnResultIntlMessage"
            // shows a toast. For that event, params must contain a String "event", otherwise this
            // throws.
            if (event.equals("intlChannelEvent") && ((String) params.get("event")).equals("OnResultIntlMessage")) {
                String message = (String) params.get("message");
                if (message != null && !message.isEmpty()) {
                    StreamMenuUtil.showToast(activity, message);
                }
            }
        }
    }

    public void translateTransferStatus() {
        if (AppContext.getInstance().sessionHost != null) {
            DialogManager dialogManager = ((StreamViewActivity) AppContext.getInstance().sessionHost).dialogManager;
            if (dialogManager != null) {
                // The phone panel only refreshes its elapsed time, and only while it is showing.
                if (dialogManager.phoneControlPanelDialog != null && dialogManager.phoneControlPanelDialog.isDialogShowing()) {
                    dialogManager.phoneControlPanelDialog.updateElapsedTime();
                }
                if (dialogManager.padControlPanelDialog != null && dialogManager.padControlPanelDialog.isDialogShowing()) {
                    ControlPanelDialog controlPanelDialog = dialogManager.padControlPanelDialog;
                    for (int i = 0; i < controlPanelDialog.items.size(); i++) {
                        // With L as the localized "file.transferring" text, any pad-panel item
                        // labelled L + "/NA" is relabelled with the localized "file.transfer"
                        // text. One DismissTask is posted on shortcutList for each item that
                        // matches.
                        if (controlPanelDialog.items.get(i).label.equals(Intl.INSTANCE.getLocalized("file.transferring") + "/NA")) {
                            controlPanelDialog.items.get(i).label = Intl.INSTANCE.getLocalized("file.transfer");
                            controlPanelDialog.shortcutList.post(new DismissTask(controlPanelDialog));
                        }
                    }
                }
            }
        }
    }

    public void bringToFront() {
        if (this.launched && this.activityRef.get() != null) {
            Intent streamActivityIntent = new Intent(this.activityRef.get(), StreamViewActivity.class);
            // REORDER_TO_FRONT brings an existing StreamViewActivity in the task forward instead
            // of stacking a new one.
            streamActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.activityRef.get().startActivity(streamActivityIntent);
        }
    }

    public void sendMessageToImage(String message) {
        if (AppContext.getInstance().streamActivity != null) {
            FileTransferWorker fileTransferWorker = AppContext.getInstance().streamActivity.fileTransferHandler;
            if (fileTransferWorker != null) {
                WorkerState state = fileTransferWorker.state;
                if (state != null) {
                    // The path is streamActivity, then fileTransferHandler, then state, then
                    // screenConfig. Any null link stops the send, and only a missing worker, state
                    // or channel is logged as an error.
                    FileSharingChannel fileSharingUtil = state.screenConfig;
                    if (fileSharingUtil != null) {
                        Log.i("FileSharingUtil", "sendMassageToImage: " + message);
                        // An existing but disconnected channel drops the message, and the method
                        // still returns here without an error log.
                        if (fileSharingUtil.connected) {
                            fileSharingUtil.sendString(message);
                        }
                        return;
                    }
                }
                Log.e("IFileTransferWorker", "sendMassageToImage: fileSharingUtil is null");
            } else {
                Log.e("StreamViewActivity", "sendMassageToImage: FileTransferWorker is null");
            }
        }
    }

    /**
     * A personal desktop's billing gives the screen's trial countdown: TrialFlag and ExpiredTime.
     */
    public kotlin.Unit onResourceDescribed(Boolean ok, String message) {
        // Only a DesktopItemStandard desktop is read, and only the first billing entry supplies
        // the trial flag and expiry.
        CloudResourcePresenter presenter = CloudResourcePresenter.Companion.getInstance();
        StreamViewActivity screen = AppContext.getInstance().streamActivity;
        if (presenter != null && presenter.getDesktop() instanceof DesktopItemStandard && screen != null) {
            List<PackageBillingInfo> billing = ((DesktopItemStandard) presenter.getDesktop()).getPackageBillingInfoList();
            if (billing != null && !billing.isEmpty()) {
                screen.trialFlag = billing.get(0).getTrialFlag();
                screen.describedDesktopInfo = billing.get(0).getExpiredTime();
            }
        }
        // Returns kotlin.Unit so the method can serve as the Kotlin callback passed to the
        // presenter's init.
        return kotlin.Unit.INSTANCE;
    }

    public void start(Integer resultCode) {

        CloudSdk cloudSdk = CloudSdk.INSTANCE;
        // Each SDK collaborator is installed only when its guarding check is false, so calling
        // start() again does not replace what an earlier call installed.
        if (!cloudSdk.isLoggingEnabled()) {
            cloudSdk.setLogger(new SdkLogger());
        }
        if (!cloudSdk.isSecureEnabled()) {
            cloudSdk.setConfig(new FlutterPrefsReader(this.activityRef.get()));
        }
        if (!cloudSdk.isDebugMode()) {
            cloudSdk.setSecureConfig(new SdkStringProvider());
        }
        if (!cloudSdk.isTracerEnabled()) {
            cloudSdk.setTracer(new TraceLogSink());
        }

        // The SDK's application context is set before initialize is called.
        AppContextHolder.INSTANCE.setContext(this.activityRef.get().getApplicationContext());
        // The desktop is described once the ticket's service config is parsed (loginToken, proxy).
        cloudSdk.initialize(this.ticket, false, this.vpc, (ok, msg) -> {
            // The presenter is initialised inside the SDK callback with onResourceDescribed as its
            // completion handler.
            CloudResourcePresenter.Companion.getInstance().init(this::onResourceDescribed);
            return kotlin.Unit.INSTANCE;
        });
        if (functionality.getLanguageType() != WyFunctionality.LanguageType.SYSTEM) {
            // ENGLISH maps to "en" and any other non-SYSTEM language to "zh"; SYSTEM leaves the
            // SDK language unchanged. functionality must be non-null here.
            cloudSdk.setLanguage(functionality.getLanguageType() == WyFunctionality.LanguageType.ENGLISH ? "en" : "zh");
        }
        CloudResourcePresenter presenter = CloudResourcePresenter.Companion.createInstance();
        // 按资源类型的序号选择云资源类型，默认为桌面
        WyFunctionality.WyResourceType resourceType = functionality.getResourceType();
        CloudResourceType cloudResourceType = CloudResourceType.DESKTOP;
        // Example: ordinal 3 gives GAME, and ordinal 0 or 1 falls through to DESKTOP. Reordering
        // WyResourceType's constants would change this mapping.
        int ordinal = resourceType.ordinal();
        if (ordinal == 2) {
            cloudResourceType = CloudResourceType.APP;
        } else if (ordinal == 3) {
            cloudResourceType = CloudResourceType.GAME;
        }
        presenter.setCloudResourceInfo(
                cloudResourceType,
                extras != null && extras.get("personal") instanceof Boolean && (Boolean) extras.get("personal"),
                this.id,
                desktopRegion,
                "ASP",
                extras == null || !(extras.get("fotaVersion") instanceof String) ? null : (String) extras.get("fotaVersion")
        );

        // This must run before startStreamActivity, which writes the hibernate flag into
        // SharedPrefStore.
        SharedPrefStore.getInstance().init(this.activityRef.get().getApplicationContext());

        Application app = this.activityRef.get().getApplication();

        AppContext.functionality = this.functionality;
        AppContext.appContext = app.getApplicationContext();
        // releaseStream calls frameCallback, so this listener must be non-null before a launch.
        AppContext.frameCallback = this.listener;

        if (registeredLifecycleCallback != null) {
            app.unregisterActivityLifecycleCallbacks(registeredLifecycleCallback);
        }
        StreamLifecycleCallbacks appLifecycleCallback = new StreamLifecycleCallbacks();
        app.registerActivityLifecycleCallbacks(appLifecycleCallback);
        registeredLifecycleCallback = appLifecycleCallback;

        Context ctx = this.activityRef.get().getApplicationContext();
        boolean forceTablet = this.tabletMode;
        int customWidth = this.width;
        int customHeight = this.height;

        // 根据机型和屏幕尺寸判断设备类型
        if (!ScreenSizeUtil.deviceChecked) {
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            Log.i("ScreenSizeUtil", "MANUFACTURER " + manufacturer + ", MODEL " + model);
            if (model.contains("META_BOX")) {
                ScreenSizeUtil.largeScreen = true;
            } else if (manufacturer.contains("Rokid")) {
                ScreenSizeUtil.largeScreen = true;
            }
            ScreenSizeUtil.deviceChecked = true;
        }
        ScreenSizeUtil.forceTablet = forceTablet;
        Display defaultDisplay = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(metrics);
        // A custom size is used as given, with height unchecked. Otherwise the real metrics are
        // normalised so that screenWidth is the long side. Example: 1080x2400 in portrait becomes
        // 2400x1080.
        if (customWidth > 0) {
            ScreenSizeUtil.screenWidth = customWidth;
            ScreenSizeUtil.screenHeight = customHeight;
            ScreenSizeUtil.customWidth = customWidth;
        } else {
            ScreenSizeUtil.screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
            ScreenSizeUtil.screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        // Example: 2400x1080 px at 400 dpi gives 6.0 and 2.7 inches, so the diagonal is sqrt(36 +
        // 7.29), about 6.58, and no branch below matches.
        float widthInches = (customWidth > 0 ? ScreenSizeUtil.screenWidth : metrics.widthPixels) / metrics.xdpi;
        float heightInches = (customWidth > 0 ? ScreenSizeUtil.screenHeight : metrics.heightPixels) / metrics.ydpi;
        double diagonal = Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0));
        float aspectRatio = (float) ScreenSizeUtil.screenWidth / ScreenSizeUtil.screenHeight;
        // Branches are checked in order. Example: 2560x1600 at 240 dpi gives a diagonal of about
        // 12.58, so it is a tablet by the >= 9 rule. Example: 1920x1200 at 280 dpi gives about
        // 8.09 with an aspect ratio of 1.6, so it is a tablet by the last rule.
        if (forceTablet) {
            ScreenSizeUtil.largeScreen = true;
            ScreenSizeUtil.deviceType = 1;
        } else if (ScreenSizeUtil.largeScreen) {
            ScreenSizeUtil.deviceType = 1;
        } else if (diagonal > 20.0) {
            ScreenSizeUtil.extraLargeScreen = true;
            ScreenSizeUtil.deviceType = 1;
            ScreenSizeUtil.largeScreen = true;
        } else if (diagonal > 14.0) {
            ScreenSizeUtil.largeScreen = true;
            ScreenSizeUtil.deviceType = 1;
        } else if (diagonal >= 9.0) {
            ScreenSizeUtil.deviceType = 1;
        } else if (diagonal > 7.0 && aspectRatio < 1.77) {
            // deviceType is only ever set to 1 here; when no branch matches, it keeps whatever
            // value ScreenSizeUtil already holds.
            ScreenSizeUtil.deviceType = 1;
        }
        if (!ScreenSizeUtil.isTablet()) {
            // Non-tablets reserve the status bar height as padding, and tablets get none.
            ScreenSizeUtil.padding = StreamMenuUtil.getStatusBarHeight(ctx);
        } else {
            ScreenSizeUtil.padding = 0;
        }
        Log.i("ScreenSizeUtil", "Pixel: " + ScreenSizeUtil.screenWidth + "x" + ScreenSizeUtil.screenHeight
                + String.format(", %.2f", diagonal) + " inch, tablet: "
                + (ScreenSizeUtil.isTablet() ? "true" : "false") + " padding(p): " + ScreenSizeUtil.padding);

        // config and messageSender replace AppContext's values only when set, so earlier values
        // survive a start() that leaves them null.
        if (this.config != null) {
            AppContext.getInstance().inputController = this.config;
        }
        if (this.messageSender != null) {
            AppContext.getInstance().messageSender = this.messageSender;
        }

        this.startStreamActivity(resultCode);
        // launched flips only after the launch call returns, so an exception while starting leaves
        // it false.
        this.launched = true;
    }

    public void disconnect() {
        if (AppContext.getInstance().streamActivity != null) {
            // Does nothing when no stream screen is registered.
            AppContext.getInstance().streamActivity.disconnectWithReason("disconnect");
        }
    }
}
