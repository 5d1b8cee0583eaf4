/*
 * Receives the streaming engine's lifecycle callbacks and turns them into actions on the host
 * StreamViewActivity. Every callback that acts first checks that policyState and host are set, and
 * returns otherwise. onPolicyUpdate parses the server policy into a fresh DesktopInfo and then
 * calls applyPolicy. The connect, reconnect and disconnect callbacks update the paused and
 * connected flags in policyState, record connection traces and route failures through
 * handleDisconnect. onConnectionSuccess also installs the keyboard layout listener and a
 * GestureListener that calls back into this object.
 */
package app.stream.ui.events;

import android.content.res.Configuration;
import android.text.TextUtils;

import app.cache.SharedPrefStore;
import app.input.RelativeMouseSupport;
import app.input.StreamResolutionManager;
import app.secure.SecureConfigBridge;
import app.session.StreamEventListener;
import app.stream.AppContext;
import app.stream.ui.DesktopInfo;
import app.stream.ui.KeypadLayoutListener;

import com.aliyun.wuying.aspsdk.aspengine.EDSAgentChannel;
import com.aliyun.wuying.aspsdk.aspengine.IASPEngineListener;
import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.sdlog.Log;

import org.json.JSONObject;

public class EngineListener implements IASPEngineListener {
    public WorkerState policyState;
    public StreamViewHost host;
    public EDSAgentChannel agentChannel;

    /**
     * Cleared only when the gestures guide is actually shown, so the guide appears at most once
     * per listener.
     */
    public boolean firstConnection = true;

    /**
     * Called on the UI thread through showGesturesGuideOnUi, and relies on policyState.session
     * being set.
     */
    private void showGesturesGuide() {
        policyState.session.showDialog("gestures_guide");
    }

    /**
     * 根据后台策略刷新画质等设置
     */
    public void applyPolicy() {
        // A "customer" resolution applies the policy width and height for the current orientation.
        // It also pins the cloud scale at 100 and stores that as the selected scale.
        if ("customer".equals(policyState.transferConfig.resolutionModel)) {
            Log.i("ASPEngineWorker", "is customer resolution");
            DesktopInfo desktopInfo = this.policyState.transferConfig;
            int width = desktopInfo.resolutionWidth;
            int height = desktopInfo.resolutionHeight;
            StreamViewActivity activity = (StreamViewActivity) this.host;
            activity.setResolutionSize(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, width, height);
            ((StreamViewActivity) this.host).setCloudScreenScale2(100);
            StreamResolutionManager.getInstance().storeScaleSelection(100);
        }

        // Server display settings are applied only when the activity supports the new display
        // policy and displayMode is non-null; otherwise the local picture mode is used.
        if (((StreamViewActivity) this.host).supportsNewDisplayPolicy()) {
            String displayMode = this.policyState.transferConfig.displayMode;
            if (displayMode != null) {
                // The modes map as clientCustom 0, adminCustom keeps 1, adminDesign 2, adminOffice
                // 3, and anything else -1. For example, adminDesign stores
                // picture_mode_<desktopId> = 2 and calls setToFpsFirst2. Mode -1 matches no branch
                // and still returns, so nothing is applied.
                int mode = 1;
                switch (displayMode) {
                    case "clientCustom":
                        mode = 0;
                        break;
                    case "adminCustom":
                        break;
                    case "adminDesign":
                        mode = 2;
                        break;
                    case "adminOffice":
                        mode = 3;
                        break;
                    default:
                        mode = -1;
                        break;
                }
                if (mode == 0) {
                    ((StreamViewActivity) this.host).applyLocalPictureMode();
                } else if (mode == 1) {
                    // adminCustom follows streamingMode: intelligent stores 3 with smart mode,
                    // smooth stores 2 with FPS-first, and any other value changes nothing.
                    String streamingMode = this.policyState.transferConfig.streamingMode;
                    if (streamingMode != null) {
                        if (streamingMode.equals("intelligent")) {
                            SharedPrefStore.getInstance().putInt2("picture_mode_" + ((StreamViewActivity) this.host).desktopId, 3);
                            ((StreamViewActivity) this.host).setGraphicToSmartMode();
                        } else if (this.policyState.transferConfig.streamingMode.equals("smooth")) {
                            SharedPrefStore.getInstance().putInt2("picture_mode_" + ((StreamViewActivity) this.host).desktopId, 2);
                            ((StreamViewActivity) this.host).setToFpsFirst2();
                        }
                    }
                } else if (mode == 2) {
                    SharedPrefStore.getInstance().putInt2("picture_mode_" + ((StreamViewActivity) this.host).desktopId, 2);
                    ((StreamViewActivity) this.host).setToFpsFirst2();
                } else if (mode == 3) {
                    SharedPrefStore.getInstance().putInt2("picture_mode_" + ((StreamViewActivity) this.host).desktopId, 3);
                    ((StreamViewActivity) this.host).setGraphicToSmartMode();
                }
                return;
            }
        }
        ((StreamViewActivity) this.host).applyLocalPictureMode();
    }

    /**
     * 连接失败或断开
     *
     * @param errorCode 错误码
     */
    public void handleDisconnect(int errorCode) {
        // A null streamConfig takes the first-connection path, where the reason is the error code
        // as text, except 2202, which becomes reconnect.
        if (this.policyState.streamConfig == null) {
            String errorMsg = Integer.toString(errorCode);
            if (2202 == errorCode) {
                errorMsg = "reconnect";
            }
            // Without a connection id yet, the failure is traced as a Connect attempt at
            // ClientStarted; once onConnectionSuccess has set an id, it is traced as a Disconnect.
            if (WyTraceMgr.connId == null || WyTraceMgr.connId.isEmpty()) {
                WyTraceMgr.addConnectionTraceDetailed(WyTraceMgr.ConnectionAction.Connect, WyTraceMgr.ConnectionStage.ClientStarted, false, errorCode, null);
            } else {
                WyTraceMgr.addConnectionTraceDetailed(WyTraceMgr.ConnectionAction.Disconnect, null, false, errorCode, null);
            }
            ((StreamViewActivity) this.host).disconnectWithReason(errorMsg);
            return;
        }
        // With a streamConfig present, the failure is traced as both a failed Reconnect and a
        // Disconnect, and the reason is always disconnect.
        WyTraceMgr.addConnectionTraceDetailed(WyTraceMgr.ConnectionAction.Reconnect, WyTraceMgr.ConnectionStage.ClientStarted, false, errorCode, null);
        WyTraceMgr.addConnectionTraceDetailed(WyTraceMgr.ConnectionAction.Disconnect, null, false, errorCode, null);
        ((StreamViewActivity) this.host).disconnectWithReason("disconnect");
    }

    public final boolean isTouchMode() {
        String selectModeValue = SecureConfigBridge.getSecureConfig("select_mode");
        // No stored select_mode counts as touch, and GestureListener.onDoubleClick flips this
        // value.
        return selectModeValue == null || TextUtils.equals(selectModeValue, "touch");
    }

    @Override
    public void onConnectionFailure(int errorCode, String errorMsg) {
        Log.i("ASPEngineWorker", "onConnectionFailure errorCode:" + errorCode + " errorMsg:" + errorMsg);
        if (this.policyState == null || this.host == null) {
            return;
        }
        handleDisconnect(errorCode);
    }

    @Override
    public void onConnectionSuccess(int connectionId) {
        Log.i("ASPEngineWorker", "onConnectionSuccess: " + connectionId);
        if (this.policyState == null || this.host == null) {
            return;
        }
        // lastUpdateTime is stamped and the session is marked connected and not paused.
        this.policyState.lastUpdateTime = System.currentTimeMillis();
        this.policyState.paused = false;
        this.policyState.connected = true;

        boolean wantToShowGestureGuide;
        // The guide shows only on this listener's first connection, when the feature is on and the
        // reminder preference is still false.
        if (this.firstConnection &&
                AppContext.functionality.isGestureGuideEnabled() &&
                !SharedPrefStore.getInstance().getBoolean("desktop_gestures_guide_reminder_new", false)) {
            wantToShowGestureGuide = true;
        } else {
            wantToShowGestureGuide = false;
        }
        if (wantToShowGestureGuide) {
            this.firstConnection = false;
            showGesturesGuideOnUi();
        }

        // Setting connId here makes later failures in handleDisconnect trace as Disconnect rather
        // than Connect.
        WyTraceMgr.connId = String.valueOf(connectionId);

        StreamView streamView = this.policyState.streamView;
        // Statistics, local input and the auto keyboard setting all need both the stream view and
        // its engine delegate.
        boolean useStats = (streamView == null || streamView.getASPEngineDelegate() == null) ? false : true;

        if (useStats) {
            this.policyState.streamView.getASPEngineDelegate().enableStatistics(true, false);
            // Local input stays off while the gestures guide is being shown.
            boolean shouldEnableLocalInput = AppContext.functionality.isLocalInputMethodEnabled() && !wantToShowGestureGuide;
            if (shouldEnableLocalInput) {
                ((StreamViewActivity) this.host).setLocalInputMethodEnabled(true);
            }

            String suffix = AppContext.functionality.getUserScope().toString();
            // The auto keyboard preference is kept per user scope and defaults to on.
            boolean autoKeyboardEnable = SharedPrefStore.getInstance().getBoolean("open_auto_keyboard" + suffix, true);
            ((StreamViewActivity) this.host).setAutoKeyboardEnable(autoKeyboardEnable);
        }

        // Without a streamConfig this is traced as a first Connect, otherwise as a Reconnect.
        if (this.policyState.streamConfig == null) {
            WyTraceMgr.addConnectionTrace(WyTraceMgr.ConnectionAction.Connect, WyTraceMgr.ConnectionStage.ClientStarted);
        } else {
            WyTraceMgr.addConnectionTrace(WyTraceMgr.ConnectionAction.Reconnect, WyTraceMgr.ConnectionStage.ClientStarted);
        }

        ((StreamViewActivity) this.host).stopReconnect(false);

        StreamViewActivity streamViewActivity = (StreamViewActivity) host;
        // layoutWatchView becomes the window's decor view, which is the view KeypadLayoutListener
        // measures.
        streamViewActivity.layoutWatchView = streamViewActivity.getWindow().getDecorView();
        // The previous layout listener is removed first so repeated connections don't stack
        // listeners on the decor view.
        if (streamViewActivity.layoutWatchView.getViewTreeObserver() != null && streamViewActivity.layoutListener != null) {
            streamViewActivity.layoutWatchView.getViewTreeObserver().removeOnGlobalLayoutListener(streamViewActivity.layoutListener);
        }
        streamViewActivity.layoutListener = new KeypadLayoutListener(streamViewActivity);

        streamViewActivity.layoutWatchView.getViewTreeObserver().addOnGlobalLayoutListener(streamViewActivity.layoutListener);

        StreamView streamView2 = this.policyState.streamView;
        if (streamView2 != null) {
            // A new GestureListener is registered on each successful connection.
            streamView2.registerExtGestureListener(new GestureListener(this));
        }
    }

    public final void showGesturesGuideOnUi() {
        AppContext.getInstance().streamActivity.runOnUiThread(() -> showGesturesGuide());
    }

    @Override
    public void onDisconnected(int reason) {
        Log.i("ASPEngineWorker", "onDisconnected reason: " + reason);
        if (this.policyState == null || this.host == null) {
            return;
        }
        // Both flags are cleared before the disconnect is traced and the activity is told.
        this.policyState.paused = false;
        this.policyState.connected = false;
        handleDisconnect(reason);
    }

    @Override
    public void onDisposed() {
    }

    @Override
    public void onEngineError(int errorCode, String errorMsg) {
        Log.i("ASPEngineWorker", "onEngineError errorCode:" + errorCode + " errorMsg:" + errorMsg);
    }

    @Override
    public void onFirstFrameRendered(long renderTime) {
        Log.i("ASPEngineWorker", "onFirstFrameRendered");
        if (this.policyState == null || this.host == null) {
            return;
        }
        // AppContext.frameCallback, when set, is notified through onReconnecting on each first
        // frame.
        StreamEventListener frameCallback = AppContext.frameCallback;
        if (frameCallback != null) {
            frameCallback.onReconnecting();
        }
        // The loading view stays up while StreamResolutionManager has sizeLocked set.
        if (!StreamResolutionManager.getInstance().sizeLocked) {
            ((StreamViewActivity) this.host).hideLoadingViewOnUi();
        }
    }

    @Override
    public void onPolicyUpdate(String policyText) {
        Log.i("ASPEngineWorker", "onPolicyUpdate " + policyText);
        if (this.policyState == null || this.host == null) {
            return;
        }

        // Each update starts from a fresh DesktopInfo, so fields missing from this policy fall
        // back to defaults rather than keeping earlier values.
        this.policyState.transferConfig = new DesktopInfo();
        try {
            JSONObject policy = new JSONObject(policyText);
            this.policyState.transferConfig.clipboard = policy.optString("clipboard");
            // getString throws when visualQuality is absent, which skips the rest of the parse,
            // but applyPolicy still runs below.
            String qualityName = policy.getString("visualQuality");
            int quality = -1;
            // Cases match the string's hash and re-check with equals, so an unknown name leaves
            // quality at -1 and visualQuality untouched.
            switch (qualityName.hashCode()) {
                case -1919475908:
                    if (qualityName.equals("lossless")) {
                        quality = 0;
                        break;
                    }
                    break;
                case -1078030475:
                    if (qualityName.equals("medium")) {
                        quality = 2;
                        break;
                    }
                    break;
                case 107348:
                    if (qualityName.equals("low")) {
                        quality = 3;
                        break;
                    }
                    break;
                case 3202466:
                    if (qualityName.equals("high")) {
                        quality = 1;
                        break;
                    }
                    break;
            }
            // lossless maps to 0, high to 1, medium to 2 and low to 3.
            if (quality == 0) {
                this.policyState.transferConfig.visualQuality = 0;
            } else if (quality == 1) {
                this.policyState.transferConfig.visualQuality = 1;
            } else if (quality == 2) {
                this.policyState.transferConfig.visualQuality = 2;
            } else if (quality == 3) {
                this.policyState.transferConfig.visualQuality = 3;
            }
            // displayPolicy and hoverConfig hold JSON text that is parsed again; if either key is
            // absent, getString throws and later fields keep their defaults.
            if (policy.getString("displayPolicy") != null) {
                JSONObject displayPolicy = new JSONObject(policy.getString("displayPolicy"));
                this.policyState.transferConfig.displayMode = displayPolicy.optString("displayMode");
                this.policyState.transferConfig.streamingMode = displayPolicy.optString("streamingMode");
            }
            if (policy.getString("hoverConfig") != null) {
                JSONObject hoverConfig = new JSONObject(policy.getString("hoverConfig"));
                JSONObject mobileClient = new JSONObject(hoverConfig.getString("mobileClient"));
                this.policyState.transferConfig.hibernation = mobileClient.optString("hibernation", null);
                this.policyState.transferConfig.restart = mobileClient.optString("restart", null);
                this.policyState.transferConfig.shutdown = mobileClient.optString("shutdown", null);
                mobileClient.optString("disconnect", null);
                this.policyState.transferConfig.statusMonitor = mobileClient.optString("statusMonitor", null);
                this.policyState.transferConfig.device = mobileClient.optString("device", null);
                this.policyState.transferConfig.fileTransferMode = mobileClient.optString("fileTransfer", null);
                this.policyState.transferConfig.desktopManager = mobileClient.optString("desktopManager", null);
                this.policyState.transferConfig.wuyingAssistant = mobileClient.optString("wuyingAssistant", null);
                this.policyState.transferConfig.wuyingKeeper = mobileClient.optString("wuyingKeeper", null);
                this.policyState.transferConfig.safeMenu = mobileClient.optString("safeMenu", null);
            }
            // optString gives an empty string when no model is sent, and an empty string is not
            // customer.
            this.policyState.transferConfig.resolutionModel = policy.optString("sessionResolutionModel");
            if ("customer".equals(this.policyState.transferConfig.resolutionModel)) {
                // Width and height are parsed only for customer, and a missing or non-numeric
                // value throws and leaves them at their defaults.
                this.policyState.transferConfig.resolutionWidth = Integer.parseInt(policy.optString("sessionResolutionWidth"));
                this.policyState.transferConfig.resolutionHeight = Integer.parseInt(policy.optString("sessionResolutionHeight"));
            }
        } catch (Exception e) {
            Log.i("ASPEngineWorker", "onPolicyUpdate parse catch: " + e.getMessage());
        }
        // A separate try lets a partly parsed policy still be applied, and keeps errors in
        // applyPolicy from escaping the callback.
        try {
            applyPolicy();
        } catch (Exception e) {
            Log.i("ASPEngineWorker", "onPolicyUpdate catch: " + e.getMessage());
        }
    }

    @Override
    public void onReconnect(int errorCode) {
        Log.i("ASPEngineWorker", "onReconnect");
        if (this.policyState == null || this.host == null) {
            return;
        }
        // Marks the session paused and traces the drop as a Disconnect followed by a Reconnect at
        // Connecting, before the activity starts reconnecting.
        this.policyState.paused = true;
        WyTraceMgr.addConnectionTraceDetailed(WyTraceMgr.ConnectionAction.Disconnect, null, false, errorCode, null);
        WyTraceMgr.addConnectionTrace(WyTraceMgr.ConnectionAction.Reconnect, WyTraceMgr.ConnectionStage.Connecting);
        ((StreamViewActivity) this.host).startReconnect();
    }

    @Override
    public void onSessionSuccess() {
        Log.i("ASPEngineWorker", "onSessionSuccess");
        if (this.policyState == null || this.host == null) {
            return;
        }
        try {
            // Relative mouse mode starts with the saved open_intercept_cursor choice, which is off
            // by default.
            if (RelativeMouseSupport.isRelativeMouseEnabled()) {
                ((StreamViewActivity) this.host).onEnableRelativeMouse(SharedPrefStore.getInstance().getBoolean("open_intercept_cursor", false));
            }
        } catch (Exception e) {
            Log.i("ASPEngineWorker", "onSessionSuccess catch: " + e.getMessage());
        }
    }
}
