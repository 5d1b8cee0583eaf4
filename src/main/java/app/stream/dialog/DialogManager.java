/*
 * Keeps one lazily built instance per stream-screen dialog, keyed by string names, and forwards
 * dialog-side requests to the live stream activity. showDialog creates a dialog on its first
 * request and shows it if it isn't already showing. releaseDialog and clearDialogs drop the
 * references, so the next show builds a new instance. The close helpers shut dialogs by group.
 * Methods that reach the session read AppContext's sessionHost, cast it to StreamViewActivity and
 * fall back to a no-op or a default value when it is null. The key helpers turn up to five key
 * codes plus a meta state into staggered down and up KeyEvents for the stream view.
 */
package app.stream.dialog;

import app.input.ScreenSizeUtil;
import app.cache.SharedPrefStore;
import app.peripheral.InputSettingsFragment;
import app.peripheral.ResolutionFragment;
import app.peripheral.SettingsFragment;
import app.stream.AppContext;
import app.stream.ui.DesktopInfo;
import app.stream.ui.events.StreamViewHost;
import app.tutorial.ui.GesturesGuideTutorialDialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.layout.FloatView;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.mobilecore.view.SwitchButtonView;
import com.aliyun.wuying.sdlog.Log;

import java.util.List;

/**
 * 对话框管理器
 * 负责管理应用中的各种对话框，包括显示、隐藏、更新和释放
 */
public class DialogManager {
    /**
     * Each dialog field is filled lazily by showDialog under a string key ("hotkey" for this one)
     * and reset to null by releaseDialog or clearDialogs. A null field means the next show builds
     * a fresh dialog, and a non-null one is reused.
     */
    public HotKeyDialog hotkeyDialog;

    public ExtraKeysDialog extraKeyboardDialog;

    /**
     * Built under the "number_keyboard" key and opened through showKeyboard rather than show. A
     * showing instance is closed whenever "portrait_keyboard" is requested.
     */
    public PortraitKeyboardDialog2 numberKeyboardDialog;

    /**
     * Requesting "keyboard" first closes the hotkey and extra-keys dialogs, then gives this
     * instance non-cancelable arguments before it is shown.
     */
    public KeyboardDialog keyboardDialog;

    /**
     * Requesting "portrait_keyboard" closes the hotkey, extra-keys and number keyboards before
     * this one opens.
     */
    public PortraitKeyboardDialog portraitKeyboardDialog;

    public NoticeDialog2 noticeDialog;

    public MetricsDialog metricsDialog;

    /**
     * Settings dialog under the "manager" key. Its settingsFragment is read by resetFirstFragment
     * and setSwitchesEnabled, but only while the dialog is showing.
     */
    public SettingsDialog managerDialog;

    /**
     * The phone and pad control panels use the "phone_control_panel" and "pad_control_panel" keys.
     * They open through showPanel and showAtLocation respectively, each with four zero position
     * arguments.
     */
    public ControlPanelDialog2 phoneControlPanelDialog;

    public ControlPanelDialog padControlPanelDialog;

    public FloatWindowGuideDialog floatViewGuideDialog;

    public GesturesGuideDialog gesturesGuideDialog;

    public GesturesGuideListDialog gesturesGuideListDialog;

    /**
     * On the next "gestures_guide_tutorial" show, this dialog receives pendingArguments as its
     * fragment arguments, and pendingArguments is then set back to null.
     */
    public GesturesGuideTutorialDialog gesturesGuideTutorialDialog;

    /**
     * Kept under the "external_keyboard_connected" key and opened through showFor.
     */
    public ExternalKbConnectedDialog externalKeyboardDialog;

    // 待处理的参数
    public Bundle pendingArguments;
    
    public String dialogName = "";

    /**
     * 检查是否处于可交互状态
     * @return 是否可交互
     */
    public boolean isInteractive() {
        // The result is the host's isWindowsGuest answer, or false with no session host. The cast
        // assumes the host is a StreamViewActivity and throws ClassCastException otherwise, as in
        // every host-facing method of this class.
        if (AppContext.getInstance().sessionHost != null) {
            return ((StreamViewActivity) AppContext.getInstance().sessionHost).isWindowsGuest();
        }
        return false;
    }

    /**
     * 重置第一个Fragment
     * 用于更新分辨率缩放文本
     */
    public void resetFirstFragment() {
        //update ScaleValueText
        if (managerDialog != null && managerDialog.isDialogShowing()) {
            //tab page
            SettingsFragment fragment = managerDialog.settingsFragment;
            // Only the first tab is refreshed, and only when it is a ResolutionFragment. Nothing
            // happens while the settings dialog is closed or its fragment or adapter is not yet
            // built.
            if (fragment != null) {
                SettingsFragment.TabPagerAdapter pagerAdapter = fragment.pagerAdapter;
                if (pagerAdapter != null && pagerAdapter.fragments.get(0) instanceof ResolutionFragment) {
                    ((ResolutionFragment) pagerAdapter.fragments.get(0)).updateScaleText();
                }
            }
        }
    }

    /**
     * 切换 smartButtonView 显示/隐藏状态
     */
    public void toggleBottomBar() {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            LinearLayout smartButtonView = streamViewActivity.smartButtonView;
            if (smartButtonView != null) {
                // Any state other than VISIBLE, including GONE, becomes VISIBLE. A visible bar
                // becomes INVISIBLE, so it keeps its layout space while hidden.
                if (smartButtonView.getVisibility() != View.VISIBLE) {
                    streamViewActivity.smartButtonView.setVisibility(View.VISIBLE);
                } else {
                    streamViewActivity.smartButtonView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 分辨率变化时调用
     * @param width 新宽度
     * @param height 新高度
     */
    public void onResolutionChanged(int width, int height) {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // The first argument is true only when the current configuration orientation is
            // ORIENTATION_LANDSCAPE; portrait and undefined orientations both pass false.
            streamViewActivity.setResolutionSize(streamViewActivity.getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, width, height);
        }
    }

    /**
     * 分发快捷键组合
     * @param inputKey1 输入按键1
     * @param inputKey2 输入按键2
     * @param inputKey3 输入按键3
     * @param metaState 元状态
     */
    public void sendShortcutKeys(int inputKey1, int inputKey2, int inputKey3, int metaState) {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // metaState goes into the sixth argument of dispatchShortcutKeys, and the fourth and
            // fifth arguments are 0. The six-argument sendShortcutKeys fills all six.
            streamViewActivity.dispatchShortcutKeys(inputKey1, inputKey2, inputKey3, 0, 0, metaState);
        }
    }

    /**
     * 分发快捷键组合
     * @param inputKey1 输入按键1
     * @param inputKey2 输入按键2
     * @param inputKey3 输入按键3
     * @param inputKey4 输入按键4
     * @param inputKey5 输入按键5
     * @param metaState 元状态
     */
    public void sendShortcutKeys(int inputKey1, int inputKey2, int inputKey3, int inputKey4, int inputKey5, int metaState) {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // All five key codes and metaState are forwarded unchanged, and zero slots are passed
            // as they are for the host to handle.
            streamViewActivity.dispatchShortcutKeys(inputKey1, inputKey2, inputKey3, inputKey4, inputKey5, metaState);
        }
    }

    /**
     * 发送按键按下事件，各按键之间间隔 20ms
     * @param downTime 按下时间
     * @param inputKey1 输入按键1
     * @param inputKey2 输入按键2
     * @param inputKey3 输入按键3
     * @param inputKey4 输入按键4
     * @param inputKey5 输入按键5
     * @param inputKey6 元状态
     */
    public void sendKeyDownEvents(long downTime, int inputKey1, int inputKey2, int inputKey3, int inputKey4, int inputKey5, int inputKey6) {
        // Nothing is sent when there is no host. Once a host exists, the log line is written even
        // if the stream view turns out not to be ready.
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            Log.i("StreamViewActivity",
                    "onDispatchKeyDownEvent " + inputKey1 + " " + inputKey2 + " " + inputKey3 + " " + inputKey4 + " " + inputKey5 + " " + inputKey6);
            // Readiness gates the whole combination: when the stream view isn't ready, no down
            // event is sent at all.
            if (streamViewActivity.isStreamViewReady()) {
                long eventTime1 = SystemClock.uptimeMillis();
                // A zero key code marks an empty slot and is skipped without any delay. Only the
                // first key uses the caller's downTime; each later key takes a fresh uptime
                // reading as its own down time.
                if (inputKey1 != 0) {
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime, eventTime1, KeyEvent.ACTION_DOWN, inputKey1, 0, inputKey6));
                }
                // Both timestamps are read before the 20 ms sleep, so the event carries the time
                // from before the wait rather than the moment it is sent.
                long downTime2 = SystemClock.uptimeMillis();
                long eventTime2 = SystemClock.uptimeMillis();
                if (inputKey2 != 0) {
                    try {
                        // Thread.sleep blocks the calling thread. With all five slots set, the
                        // keys go out about 20 ms apart and the call takes roughly 80 ms. An
                        // interrupt is swallowed, and the key is then sent at once.
                        Thread.sleep(20L);
                    } catch (Exception e) {
                        // 忽略等待中断
                    }
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime2, eventTime2, KeyEvent.ACTION_DOWN, inputKey2, 0, inputKey6));
                }
                long downTime3 = SystemClock.uptimeMillis();
                long eventTime3 = SystemClock.uptimeMillis();
                if (inputKey3 != 0) {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {
                        // 忽略等待中断
                    }
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime3, eventTime3, KeyEvent.ACTION_DOWN, inputKey3, 0, inputKey6));
                }
                long downTime4 = SystemClock.uptimeMillis();
                long eventTime4 = SystemClock.uptimeMillis();
                if (inputKey4 != 0) {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {
                        // 忽略等待中断
                    }
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime4, eventTime4, KeyEvent.ACTION_DOWN, inputKey4, 0, inputKey6));
                }
                long downTime5 = SystemClock.uptimeMillis();
                long eventTime5 = SystemClock.uptimeMillis();
                if (inputKey5 != 0) {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {
                        // 忽略等待中断
                    }
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime5, eventTime5, KeyEvent.ACTION_DOWN, inputKey5, 0, inputKey6));
                }
            }
        }
    }

    /**
     * 如果对话框已添加则隐藏
     * @param dialog 目标对话框
     */
    public final void dismissDialogIfAdded(BaseDialog dialog) {
        // Checks isAdded and calls hideDialog, whereas closeDialogIfShowing checks isDialogShowing
        // and calls closeDialog. Both helpers ignore null.
        if (dialog != null && dialog.isAdded()) {
            dialog.hideDialog();
        }
    }

    /**
     * 断开连接
     * @param reason 断开原因
     */
    public void disconnect(String reason) {
        if (AppContext.getInstance().sessionHost != null) {
            // The disconnect trace is recorded, with no extra data, before the host is asked to
            // disconnect with the given reason.
            WyTraceMgr.addConnectionTrace(WyTraceMgr.ConnectionAction.Disconnect, null);
            ((StreamViewActivity) AppContext.getInstance().sessionHost).disconnectWithReason(reason);
        }
    }

    /**
     * 更新键盘高度
     * @param dialogType 对话框类型
     * @param keyboardHeight 键盘高度
     */
    public void updateKeyboardHeight(String dialogType, int keyboardHeight) {
        if (AppContext.getInstance().sessionHost != null) {
            // dialogType must be non-null because equals is called on it. Any type outside these
            // five keyboard dialogs leaves the stream view untouched.
            if (dialogType.equals("HotKeyDialog")
                    || dialogType.equals("KeyboardDialog")
                    || dialogType.equals("ExtraKeysDialog")
                    || dialogType.equals("PortraitKeyboardDialog")
                    || dialogType.equals("PortraitNumberKeyboardDialog")) {
                StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
                Log.i("StreamViewActivity", "updateKeyBoardHeight " + keyboardHeight);
                if (streamViewActivity.isStreamViewReady()) {
                    if (streamViewActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // 竖屏时根据键盘高度的变化上移画面
                        float translationY = streamViewActivity.streamView.getTranslationY()
                                - (keyboardHeight - ScreenSizeUtil.navBarHeight - streamViewActivity.keyboardOffset);
                        streamViewActivity.streamView.setTranslationY(translationY);
                        FloatView floatView = streamViewActivity.floatView;
                        if (floatView != null) {
                            // True when the space between the float view's bottom edge and the
                            // navigation bar is smaller than the upward lift. Example:
                            // screenHeight 2000, navBarHeight 100, Y 1500 and height 200 leave 200
                            // px. That is below a 600 px lift, so the float view moves to the top
                            // and that position is saved.
                            boolean coveredByKeyboard = ScreenSizeUtil.screenHeight - ScreenSizeUtil.navBarHeight
                                    - floatView.getPortraitTRealY() - streamViewActivity.floatView.getFloatViewHeight() < -translationY;
                            floatView.adjustedForKeyboard = true;
                            if (coveredByKeyboard) {
                                floatView.inflatedView.setY(0.0F);
                                floatView.savePosition();
                            }
                            // A docked float view is expanded, whether or not it was covered: the
                            // dock is removed from layout and the full view is shown.
                            if (floatView.dockView.getVisibility() == View.VISIBLE) {
                                floatView.dockView.setVisibility(View.GONE);
                                floatView.inflatedView.setVisibility(View.VISIBLE);
                            }
                        }
                        Log.i("StreamViewActivity", "translationY " + translationY);
                        // Stored after the move, so the next call subtracts only the difference
                        // from this height.
                        streamViewActivity.keyboardOffset = keyboardHeight - ScreenSizeUtil.navBarHeight;
                    } else {
                        // Outside portrait the lift is dropped entirely. Translation and offset go
                        // back to 0, and the float view returns to its saved position.
                        streamViewActivity.streamView.setTranslationY(0.0F);
                        streamViewActivity.keyboardOffset = 0;
                        if (streamViewActivity.floatView != null) {
                            streamViewActivity.floatView.restorePosition();
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置导航栏隐藏状态
     * @param isHidden 是否隐藏
     */
    public void setNavigationBarHidden(boolean isHidden) {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // Forwards isHidden unchanged to the host's setLocalInputMethodEnabled.
            streamViewActivity.setLocalInputMethodEnabled(isHidden);
        }
    }

    /**
     * 检查鼠标是否可见
     * @return 是否可见
     */
    public boolean isMouseVisible() {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // The result is the host's isLandscape value, or false without a host.
            return streamViewActivity.isLandscape();
        }
        return false;
    }

    /**
     * 清除对话框
     */
    public void clearDialogs() {
        // References are dropped without closing the dialogs, so a showing dialog is not hidden by
        // this call. The next showDialog for each key builds a new instance.
        hotkeyDialog = null;
        keyboardDialog = null;
        portraitKeyboardDialog = null;
        numberKeyboardDialog = null;
        extraKeyboardDialog = null;
        noticeDialog = null;
        metricsDialog = null;
        managerDialog = null;
        phoneControlPanelDialog = null;
        padControlPanelDialog = null;
        floatViewGuideDialog = null;
        gesturesGuideDialog = null;
        gesturesGuideListDialog = null;
        gesturesGuideTutorialDialog = null;
    }

    /**
     * 按相反顺序发送按键抬起事件
     * @param downTime 按下时间
     * @param inputKey1 输入按键1
     * @param inputKey2 输入按键2
     * @param inputKey3 输入按键3
     * @param inputKey4 输入按键4
     * @param inputKey5 输入按键5
     * @param inputKey6 元状态
     */
    public void sendKeyUpEvents(long downTime, int inputKey1, int inputKey2, int inputKey3, int inputKey4, int inputKey5, int inputKey6) {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            SystemClock.uptimeMillis();
            Log.i("StreamViewActivity",
                    "onDispatchKeyUpEvent " + inputKey1 + " " + inputKey2 + " " + inputKey3 + " " + inputKey4 + " " + inputKey5 + " " + inputKey6);
            try {
                // A single 20 ms pause comes before all the releases. After it, the up events go
                // out back to back, last key first.
                Thread.sleep(20L);
            } catch (Exception e) {
                // 忽略等待中断
            }
            long eventTime5 = SystemClock.uptimeMillis();
            if (inputKey5 != 0) {
                // Each up event carries downTime plus 20 ms per slot position. Example: downTime
                // 1000 gives key 5 → 1080, key 4 → 1060, key 3 → 1040, key 2 → 1020 and key 1 →
                // 1000. Zero slots are skipped.
                streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime + 80L, eventTime5, KeyEvent.ACTION_UP, inputKey5, 0, inputKey6));
            }
            long eventTime4 = SystemClock.uptimeMillis();
            if (inputKey4 != 0) {
                streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime + 60L, eventTime4, KeyEvent.ACTION_UP, inputKey4, 0, inputKey6));
            }
            long eventTime3 = SystemClock.uptimeMillis();
            if (inputKey3 != 0) {
                streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime + 40L, eventTime3, KeyEvent.ACTION_UP, inputKey3, 0, inputKey6));
            }
            long eventTime2 = SystemClock.uptimeMillis();
            if (inputKey2 != 0) {
                streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime + 20L, eventTime2, KeyEvent.ACTION_UP, inputKey2, 0, inputKey6));
            }
            long eventTime1 = SystemClock.uptimeMillis();
            if (inputKey1 != 0) {
                streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime, eventTime1, KeyEvent.ACTION_UP, inputKey1, 0, inputKey6));
            }
        }
    }

    /**
     * 关闭对话框（如果正在显示）
     * @param dialog 目标对话框
     */
    public final void closeDialogIfShowing(BaseDialog dialog) {
        // Null and hidden dialogs are skipped, so the helper can be called on any field whatever
        // its state.
        if (dialog != null && dialog.isDialogShowing()) {
            dialog.closeDialog();
        }
    }

    /**
     * 隐藏指定对话框
     * @param dialogName 对话框名称
     */
    public void dismissDialog(String dialogName) {
        Log.i("DialogManager", "dismissDialog dialogName = " + dialogName);
        // Only "notice" and "metrics" can be closed by name, and any other name is just logged.
        // The reference is kept, so a later show reuses the same instance.
        switch (dialogName) {
            case "notice":
                if (noticeDialog != null && noticeDialog.isDialogShowing()) {
                    noticeDialog.closeDialog();
                }
                break;
            case "metrics":
                if (metricsDialog != null && metricsDialog.isDialogShowing()) {
                    metricsDialog.closeDialog();
                }
                break;
            default:
                Log.i("DialogManager", "showDialog switch default...");
                break;
        }
    }

    /**
     * 设置触摸锁定状态
     * @param isLocked 是否锁定
     */
    public void setTouchLocked(boolean isLocked) {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            streamViewActivity.setTouchLocked(isLocked);
        }
    }

    /**
     * 隐藏所有键盘类对话框
     */
    public void dismissAllDialogs() {
        // Closes only the five keyboard-type dialogs, the same set that hasVisibleDialog checks.
        // Panels and guides are left to hideDialogs.
        if (hotkeyDialog != null && hotkeyDialog.isDialogShowing()) {
            hotkeyDialog.closeDialog();
        }
        if (extraKeyboardDialog != null && extraKeyboardDialog.isDialogShowing()) {
            extraKeyboardDialog.closeDialog();
        }
        if (numberKeyboardDialog != null && numberKeyboardDialog.isDialogShowing()) {
            numberKeyboardDialog.closeDialog();
        }
        if (keyboardDialog != null && keyboardDialog.isDialogShowing()) {
            keyboardDialog.closeDialog();
        }
        if (portraitKeyboardDialog != null && portraitKeyboardDialog.isDialogShowing()) {
            portraitKeyboardDialog.closeDialog();
        }
    }

    /**
     * 释放对话框资源
     * @param dialogName 对话框名称
     */
    public void releaseDialog(String dialogName) {
        Log.i("DialogManager", "releaseDialog dialogName = " + dialogName);
        // Only nulls the field for the given name and does not close the dialog. The names match
        // the showDialog keys, and an unknown name is just logged.
        switch (dialogName) {
            case "hotkey":
                hotkeyDialog = null;
                break;
            case "pad_control_panel":
                padControlPanelDialog = null;
                break;
            case "phone_control_panel":
                phoneControlPanelDialog = null;
                break;
            case "keyboard":
                keyboardDialog = null;
                break;
            case "portrait_keyboard":
                portraitKeyboardDialog = null;
                break;
            case "number_keyboard":
                numberKeyboardDialog = null;
                break;
            case "extra_keyboard":
                extraKeyboardDialog = null;
                break;
            case "notice":
                noticeDialog = null;
                break;
            case "metrics":
                metricsDialog = null;
                break;
            case "manager":
                managerDialog = null;
                break;
            case "float_view_guide":
                floatViewGuideDialog = null;
                break;
            case "gestures_guide_list":
                gesturesGuideListDialog = null;
                break;
            case "gestures_guide":
                gesturesGuideDialog = null;
                break;
            case "gestures_guide_tutorial":
                gesturesGuideTutorialDialog = null;
                break;
            case "external_keyboard_connected":
                externalKeyboardDialog = null;
                break;
            default:
                Log.i("DialogManager", "showDialog switch default...");
                break;
        }
    }

    /**
     * 设置键盘开关使能状态
     * @param disable 为 true 时禁用开关，否则启用并恢复保存的开关状态
     */
    public void setSwitchesEnabled(boolean disable) {
        // set UI
        if (managerDialog != null && managerDialog.isDialogShowing()) {
            SettingsFragment fragment = managerDialog.settingsFragment;
            if (fragment != null) {
                // tab page
                List<Fragment> fragments = fragment.tabFragments;
                // Every InputSettingsFragment among the tabs is updated, not just the first; tabs
                // of other types are passed over.
                if (fragments != null && !fragments.isEmpty()) {
                    for (int i = 0; i < fragment.tabFragments.size(); i++) {
                        Fragment tabFragment = fragment.tabFragments.get(i);
                        if (tabFragment instanceof InputSettingsFragment) {
                            InputSettingsFragment inputFragment = (InputSettingsFragment) tabFragment;
                            if (disable) {
                                // Disabling only greys out the switches and leaves their on/off
                                // state as it is.
                                SwitchButtonView localKeyboardSwitch = inputFragment.localKeyboardSwitch;
                                if (localKeyboardSwitch != null) {
                                    localKeyboardSwitch.setEnable(false);
                                }
                                SwitchButtonView autoKeyboardSwitch = inputFragment.autoKeyboardSwitch;
                                if (autoKeyboardSwitch != null) {
                                    autoKeyboardSwitch.setEnable(false);
                                }
                            } else {
                                // Enabling reloads each switch's state from preferences. The key
                                // is the prefix followed by this scope's string form, and the
                                // switch defaults to on when nothing is stored.
                                String scope = AppContext.functionality.getSettingsScope().toString();
                                SwitchButtonView localKeyboardSwitch = inputFragment.localKeyboardSwitch;
                                if (localKeyboardSwitch != null) {
                                    localKeyboardSwitch.setEnable(true);
                                    inputFragment.localKeyboardSwitch.setSwitchStatus(
                                            SharedPrefStore.getInstance().getBoolean("open_local_keyboard" + scope, true));
                                }
                                SwitchButtonView autoKeyboardSwitch = inputFragment.autoKeyboardSwitch;
                                if (autoKeyboardSwitch != null) {
                                    autoKeyboardSwitch.setEnable(true);
                                    inputFragment.autoKeyboardSwitch.setSwitchStatus(
                                            SharedPrefStore.getInstance().getBoolean("open_auto_keyboard" + scope, true));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取会话ID
     * @return 会话ID
     */
    public String getSessionId() {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // The session id is the host's desktopId, or an empty string without a host.
            return streamViewActivity.desktopId;
        }
        return "";
    }

    /**
     * 显示指定对话框
     * @param dialogName 对话框名称
     */
    public void showDialog(String dialogName) {
        Log.i("DialogManager", "showDialog dialogName = " + dialogName);
        // Each case creates its dialog on first use and shows it only when it isn't already
        // showing, so repeated calls don't stack copies. Unknown names are just logged.
        switch (dialogName) {
            case "hotkey":
                if (hotkeyDialog == null) {
                    hotkeyDialog = new HotKeyDialog();
                }
                if (!hotkeyDialog.isDialogShowing()) {
                    hotkeyDialog.show(this);
                }
                break;
            case "portrait_keyboard":
                if(portraitKeyboardDialog == null){
                    portraitKeyboardDialog = new PortraitKeyboardDialog();
                }
                // The portrait keyboard replaces the hotkey, extra-keys and number keyboards,
                // which are closed before it opens.
                if (hotkeyDialog != null && hotkeyDialog.isDialogShowing()) {
                    hotkeyDialog.closeDialog();
                }
                if (extraKeyboardDialog != null && extraKeyboardDialog.isDialogShowing()) {
                    extraKeyboardDialog.closeDialog();
                }
                if (numberKeyboardDialog != null && numberKeyboardDialog.isDialogShowing()) {
                    numberKeyboardDialog.closeDialog();
                }
                if (extraKeyboardDialog != null && extraKeyboardDialog.isDialogShowing()) {
                    extraKeyboardDialog.closeDialog();
                }
                if (!portraitKeyboardDialog.isDialogShowing()) {
                    // Fresh arguments with "Cancelable" and "CanceledOnTouchOutSide" both false
                    // are set on each new show, and only while the dialog is not showing.
                    Bundle keyboardBundle = new Bundle();
                    keyboardBundle.putBoolean("Cancelable", false);
                    keyboardBundle.putBoolean("CanceledOnTouchOutSide", false);
                    portraitKeyboardDialog.setArguments(keyboardBundle);
                    portraitKeyboardDialog.showDialog(this);
                }
                break;
            case "number_keyboard":
                if (numberKeyboardDialog == null) {
                    numberKeyboardDialog = new PortraitKeyboardDialog2();
                }
                if (!numberKeyboardDialog.isDialogShowing()) {
                    // Unlike the portrait and full keyboards, opening the number keyboard closes
                    // no other dialog.
                    numberKeyboardDialog.showKeyboard(this);
                }
                break;
            case "extra_keyboard":
                if (extraKeyboardDialog == null) {
                    extraKeyboardDialog = new ExtraKeysDialog();
                }
                if (!extraKeyboardDialog.isDialogShowing()) {
                    // The extra-keys and hotkey dialogs open without closing anything else that is
                    // showing.
                    extraKeyboardDialog.show(this);
                }
                break;
            case "keyboard":
                if (keyboardDialog == null) {
                    keyboardDialog = new KeyboardDialog();
                }
                // The full keyboard closes the hotkey and extra-keys dialogs but leaves the number
                // and portrait keyboards as they are.
                if (hotkeyDialog != null && hotkeyDialog.isDialogShowing()) {
                    hotkeyDialog.closeDialog();
                }
                if (extraKeyboardDialog != null && extraKeyboardDialog.isDialogShowing()) {
                    extraKeyboardDialog.closeDialog();
                }
                if (!keyboardDialog.isDialogShowing()) {
                    Bundle keyboardBundle = new Bundle();
                    keyboardBundle.putBoolean("Cancelable", false);
                    keyboardBundle.putBoolean("CanceledOnTouchOutSide", false);
                    keyboardDialog.setArguments(keyboardBundle);
                    keyboardDialog.show(this);
                }
                break;
            case "notice":
                if (noticeDialog == null) {
                    noticeDialog = new NoticeDialog2();
                }
                if (!noticeDialog.isDialogShowing()) {
                    noticeDialog.show(this);
                }
                break;
            case "metrics":
                if (metricsDialog == null) {
                    metricsDialog = new MetricsDialog();
                }
                if (!metricsDialog.isDialogShowing()) {
                    metricsDialog.show(this);
                }
                break;
            case "manager":
                if (managerDialog == null) {
                    managerDialog = new SettingsDialog();
                }
                if (!managerDialog.isDialogShowing()) {
                    managerDialog.show(this);
                }
                break;
            case "float_view_guide":
                if (floatViewGuideDialog == null) {
                    floatViewGuideDialog = new FloatWindowGuideDialog();
                }
                if (!floatViewGuideDialog.isDialogShowing()) {
                    floatViewGuideDialog.show(this);
                }
                break;
            case "gestures_guide_list":
                if (gesturesGuideListDialog == null) {
                    gesturesGuideListDialog = new GesturesGuideListDialog();
                }
                if (!gesturesGuideListDialog.isDialogShowing()) {
                    gesturesGuideListDialog.show(this);
                }
                break;
            case "gestures_guide":
                if (gesturesGuideDialog == null) {
                    gesturesGuideDialog = new GesturesGuideDialog();
                }
                if (!gesturesGuideDialog.isDialogShowing()) {
                    gesturesGuideDialog.show(this);
                }
                break;
            case "gestures_guide_tutorial":
                if (gesturesGuideTutorialDialog == null) {
                    gesturesGuideTutorialDialog = new GesturesGuideTutorialDialog();
                }
                // 如果有待处理的参数，先设置给Fragment
                if (pendingArguments != null) {
                    // Arguments are applied before the showing check, so they are set even when
                    // the tutorial is already open. Clearing them means each Bundle serves exactly
                    // one show.
                    gesturesGuideTutorialDialog.setArguments(pendingArguments);
                    pendingArguments = null; // 清空待处理参数
                }
                if (!gesturesGuideTutorialDialog.isDialogShowing()) {
                    gesturesGuideTutorialDialog.show(this);
                }
                break;
            case "pad_control_panel":
                if (padControlPanelDialog == null) {
                    padControlPanelDialog = new ControlPanelDialog();
                }
                if (!padControlPanelDialog.isDialogShowing()) {
                    padControlPanelDialog.showAtLocation(this, 0, 0, 0, 0);
                }
                break;
            case "phone_control_panel":
                if (phoneControlPanelDialog == null) {
                    phoneControlPanelDialog = new ControlPanelDialog2();
                }
                if (!phoneControlPanelDialog.isDialogShowing()) {
                    // The phone panel opens via showPanel and the pad panel above via
                    // showAtLocation, each with four zero arguments passed as given.
                    phoneControlPanelDialog.showPanel(this, 0, 0, 0, 0);
                }
                break;
            case "external_keyboard_connected":
                if (externalKeyboardDialog == null) {
                    externalKeyboardDialog = new ExternalKbConnectedDialog();
                }
                if (!externalKeyboardDialog.isDialogShowing()) {
                    // Opens through showFor rather than show.
                    externalKeyboardDialog.showFor(this);
                }
                break;
            default:
                Log.i("DialogManager", "showDialog switch default...");
                break;
        }
    }

    /**
     * 设置鼠标模式
     * @param isMouseMode 是否为鼠标模式
     */
    public void setMouseMode(boolean isMouseMode) {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // Writes isMouseMode into the host's autoLayoutEnabled flag.
            streamViewActivity.autoLayoutEnabled = isMouseMode;
        }
    }

    /**
     * 获取当前标题（桌面信息名称）
     * @return 当前标题，如果无会话信息则返回空字符串
     */
    public String getCurrentTitle() {
        StreamViewHost sessionHost = AppContext.getInstance().sessionHost;
        String title = "";
        if (sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // The title is the name in the session's transfer config. It stays empty when there is
            // no host or no config.
            DesktopInfo desktopInfo = streamViewActivity.streamSession.transferConfig;
            if (desktopInfo != null) {
                title = desktopInfo.name;
            }
        }
        return title;
    }

    /**
     * 获取 FragmentManager 实例
     * @return FragmentManager 实例
     */
    public FragmentManager getFragmentManager() {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // Returns null without a host, so callers must handle a missing FragmentManager.
            return streamViewActivity.getSupportFragmentManager();
        }
        return null;
    }

    /**
     * 检查是否有可见的键盘类对话框
     * @return 如果有可见的对话框则返回 true，否则返回 false
     */
    public boolean hasVisibleDialog() {
        // Short-circuits on the first showing keyboard-type dialog; panels and guides are not
        // counted.
        return (hotkeyDialog != null && hotkeyDialog.isDialogShowing())
                || (extraKeyboardDialog != null && extraKeyboardDialog.isDialogShowing())
                || (numberKeyboardDialog != null && numberKeyboardDialog.isDialogShowing())
                || (keyboardDialog != null && keyboardDialog.isDialogShowing())
                || (portraitKeyboardDialog != null && portraitKeyboardDialog.isDialogShowing());
    }

    /**
     * 隐藏面板、提示和引导类对话框
     */
    public void hideDialogs() {
        // Covers the nine panel, notice, metrics and guide dialogs. The keyboard dialogs are left
        // to dismissAllDialogs.
        closeDialogIfShowing(phoneControlPanelDialog);
        closeDialogIfShowing(padControlPanelDialog);
        closeDialogIfShowing(managerDialog);
        closeDialogIfShowing(metricsDialog);
        closeDialogIfShowing(noticeDialog);
        closeDialogIfShowing(floatViewGuideDialog);
        closeDialogIfShowing(gesturesGuideDialog);
        closeDialogIfShowing(gesturesGuideListDialog);
        closeDialogIfShowing(gesturesGuideTutorialDialog);
    }

    /**
     * 检查活动是否正在结束
     * @return 活动是否正在结束
     */
    public boolean isActivityFinishing() {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            return streamViewActivity.isFinishing();
        }
        // With no host this reports true, the opposite default to the other boolean checks in this
        // class.
        return true;
    }

    /**
     * 检查是否正在重连
     *
     * @return true 如果正在重连，否则 false
     */
    public Boolean isReconnecting() {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // The result is the host's isSessionActive value, boxed, or Boolean.FALSE without a
            // host.
            return streamViewActivity.isSessionActive();
        }
        return Boolean.FALSE;
    }
}
