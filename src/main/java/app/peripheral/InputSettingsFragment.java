/*
 * Input settings panel for the stream session, covering haptic feedback, the local and auto-popup
 * keyboards, and cursor interception with a Ctrl+Alt release shortcut. Because the base class
 * calls findViews before setupViews, the feedback and keyboard switches are bound first and the
 * cursor section afterwards. Each toggle vibrates, persists its value in SharedPrefStore and, when
 * a stream view is present, forwards the change to the session activity. Keyboard and feedback
 * toggles are also recorded through WyTraceMgr. Keyboard preference keys carry a launch-key
 * suffix, so each launch key keeps its own values.
 */
package app.peripheral;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.stream.AppContext;
import app.stream.dialog.InputNoticeDialog;
import app.stream.util.StreamMenuUtil;
import app.input.RelativeMouseSupport;
import app.input.ReleaseCursorKeyHolder;
import app.cache.SharedPrefStore;
import app.ids.ColorRes;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;

import com.aliyun.wuying.enterprise.MyApplication;
import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.mobilecore.view.SwitchButtonView;

public class InputSettingsFragment extends BaseFragment implements View.OnClickListener {

    public LinearLayout cursorContainer;
    public SwitchButtonView autoKeyboardSwitch;
    public SwitchButtonView localKeyboardSwitch;
    public SwitchButtonView interceptCursorSwitch;
    public TextView interceptDescriptionView;
    public TextView releaseKeyView;
    public LinearLayout desktopKeyboardContainer;
    /**
     * Reused while its dialog is still showing. Otherwise showShortcutDialog replaces it with a
     * new one.
     */
    public InputNoticeDialog shortcutDialog;
    public ImageView interceptCursorIcon;
    public TextView releaseDescriptionView;
    public LinearLayout feedbackContainer;
    public TextView releaseTitleView;

    @Override
    public int getLayoutId() {
        return LayoutIds.fragmentInputSettings;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setupViews() {
        // The cursor and feedback views are looked up here, so they are still null while findViews
        // runs. setupFeedbackSwitch looks up its own switch for that reason.
        interceptCursorSwitch = (SwitchButtonView) findViewInRoot(ResourceIds.interceptCursorSwitch);

        cursorContainer=(LinearLayout) findViewInRoot(ResourceIds.cursorLayout);
        feedbackContainer= (LinearLayout) findViewInRoot(ResourceIds.feedbackLayout);
        desktopKeyboardContainer=(LinearLayout) findViewInRoot(ResourceIds.keyboardLayout);
        interceptDescriptionView=(TextView) findViewInRoot(ResourceIds.interceptCursorDescription);
        releaseDescriptionView=(TextView) findViewInRoot(ResourceIds.releaseCursorDescription);
        releaseTitleView=(TextView) findViewInRoot(ResourceIds.releaseCursorTitle);
        interceptCursorIcon=(ImageView) findViewInRoot(ResourceIds.interceptCursorIcon);
        releaseKeyView=(TextView) findViewInRoot(ResourceIds.releaseCursorKey);
        releaseKeyView.setOnClickListener(this);
        //磨感反馈
        if (getStreamView() != null) {
            if (StreamMenuUtil.hasVibrator()) {
                feedbackContainer.setVisibility(View.VISIBLE);
            }
        }
        //显示电脑键盘
        if (AppContext.functionality.hasKeyboardSettings()) {
            desktopKeyboardContainer.setVisibility(View.VISIBLE);
        }
        //锁定鼠标指针
        if (RelativeMouseSupport.isRelativeMouseEnabled()) {
            cursorContainer.setVisibility(View.VISIBLE);
            // Desktop or desktop variant gives cloud.desktop, and cloud app gives cloud.app. Every
            // other mode, including the app variant, gives cloud.game.
            String name = "";
            if (AppContext.functionality.isCloudDesktop() || AppContext.functionality.isDesktopVariant()) {
                name=Intl.INSTANCE.getLocalized("cloud.desktop");
            } else if (AppContext.functionality.isCloudApp()) {
                name=Intl.INSTANCE.getLocalized("cloud.app");
            }else {
                name=Intl.INSTANCE.getLocalized("cloud.game");
            }
            // The name is swapped in by a literal replace of "%d" in the localized template, not
            // by String.format.
            interceptDescriptionView.setText(Intl.INSTANCE.getLocalized("intercept.cursor.description").replace("%d",name));
            releaseDescriptionView.setText(Intl.INSTANCE.getLocalized("release.cursor.shortcut.key.description").replace("%d",name));
        }
        // Set even when the cursor section is hidden. For example, a stored key of "Z" displays
        // "Ctrl+Alt+Z".
        releaseKeyView.setText("Ctrl+Alt+" + ReleaseCursorKeyHolder.getInstance().releaseCursorKey);

        // Interception defaults to off when no value is stored.
        interceptCursorSwitch.setSwitchStatus(SharedPrefStore.getInstance().getBoolean("open_intercept_cursor", false));

        // When interception is off, the release row is greyed out and the closed icon is shown.
        // There is no else branch, so when it is on the layout's own colours and icon are kept.
        if (!SharedPrefStore.getInstance().getBoolean("open_intercept_cursor", false)) {
            releaseDescriptionView.setTextColor(getResources().getColor(ColorRes.disabledText));
            releaseKeyView.setTextColor(getResources().getColor(ColorRes.disabledText));
            releaseTitleView.setTextColor(getResources().getColor(ColorRes.disabledText));
            interceptCursorIcon.setImageResource(DrawableIds.interceptCursorClose);
        }
        interceptCursorSwitch.setOnSwitchListener(this::onInterceptCursorSwitched);
    }

    @Override
    public void findViews() {
        // The feedback and keyboard switches are bound here. The extra-option row is hidden in
        // every case.
        setupFeedbackSwitch();
        findViewInRoot(ResourceIds.extraOptionLayout).setVisibility(View.GONE);
        if (AppContext.functionality.hasKeyboardSettings()) {
            setupKeyboardSwitches();
        }
    }

    public final void onInterceptCursorSwitched(boolean status) {
        StreamMenuUtil.vibrateFeedback();

        // On: title and key are highlighted and the description uses the enabled colour. Off: all
        // three use the disabled colour.
        releaseTitleView.setTextColor(getResources().getColor(status ? ColorRes.highlightText : ColorRes.disabledText));
        releaseKeyView.setTextColor(getResources().getColor(status ? ColorRes.highlightText : ColorRes.disabledText));
        releaseDescriptionView.setTextColor(getResources().getColor(status? ColorRes.enabledText : ColorRes.disabledText));
        interceptCursorIcon.setImageResource(status ? DrawableIds.interceptCursorOpen : DrawableIds.interceptCursorClose);
        // Persisted first, then the session activity, if any, is told to turn relative mouse mode
        // on or off.
        SharedPrefStore.getInstance().putBoolean2("open_intercept_cursor", status);
        if(AppContext.getInstance().sessionHost != null) {
            ((StreamViewActivity)AppContext.getInstance().sessionHost).onEnableRelativeMouse(status);
        }
    }

    public void refreshStreamState() {
    }

    @Override
    public void onClick(View view) {
        StreamMenuUtil.vibrateFeedback();

        if (view.getId() == ResourceIds.releaseCursorKey) {//释放键
            // The release key can be edited only while interception is on. Otherwise the click
            // only vibrates.
            if (SharedPrefStore.getInstance().getBoolean("open_intercept_cursor", false)) {
                showShortcutDialog();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void refreshData() { }

    public final void setupKeyboardSwitches() {
        // The suffix is appended to each key name, so settings are stored per launch key, for
        // example "open_auto_keyboard" + suffix.
        String suffix= AppContext.functionality.getLaunchKey().toString();

        // A non-empty external keyboard list later disables both switches, whatever the stored
        // values are.
        boolean enableExt = !MyApplication.externalKeyboards.isEmpty();
        boolean autoStatus = SharedPrefStore.getInstance().getBoolean("open_auto_keyboard" + suffix, true);
        boolean localStatus = SharedPrefStore.getInstance().getBoolean("open_local_keyboard" + suffix, true);

        autoKeyboardSwitch = (SwitchButtonView) findViewInRoot(ResourceIds.autoKeyboardSwitch);
        autoKeyboardSwitch.setSwitchStatus(autoStatus);
        // The auto-popup switch is usable only while the local keyboard is on.
        autoKeyboardSwitch.setEnable(localStatus);
        autoKeyboardSwitch.setOnSwitchListener(status -> onAutoKeyboardSwitched(suffix, status));

        localKeyboardSwitch = (SwitchButtonView) findViewInRoot(ResourceIds.localKeyboardSwitch);
        localKeyboardSwitch.setSwitchStatus(localStatus);
        localKeyboardSwitch.setOnSwitchListener(status -> onLocalKeyboardSwitched(suffix, status));

        if (enableExt) {
            localKeyboardSwitch.setEnable(false);
            autoKeyboardSwitch.setEnable(false);
        }
    }
    public final void setupFeedbackSwitch() {
        if (StreamMenuUtil.hasVibrator()) {
            SwitchButtonView feedbackSwitch = (SwitchButtonView) findViewInRoot(ResourceIds.feedbackSwitch);

            // Haptic feedback defaults to on when no value is stored.
            feedbackSwitch.setSwitchStatus(SharedPrefStore.getInstance().getBoolean("feedback_key", true));
            feedbackSwitch.setOnSwitchListener(status -> onFeedbackSwitched(feedbackSwitch, status));
        } else {
            // Without a vibrator the whole feedback row is hidden, and no switch listener is
            // bound.
            findViewInRoot(ResourceIds.feedbackLayout).setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    public final void showShortcutDialog() {
        // A fresh dialog and callback are built unless the current one is still showing.
        // showNotice is then called either way, passing the current dialog manager.
        if (shortcutDialog == null || !shortcutDialog.isDialogShowing()) {
            shortcutDialog = new InputNoticeDialog();
            shortcutDialog.inputCallback = text -> onReleaseKeyChanged(text);
        }
        shortcutDialog.showNotice(getStreamView());
    }

    public final void onReleaseKeyChanged(String text) {
        // An empty key is ignored. Otherwise the label, the in-memory holder and the stored
        // release_cursor_key are all updated, and a toast confirms the change.
        if (!text.isEmpty()) {
            releaseKeyView.setText("Ctrl+Alt+" + text);
            ReleaseCursorKeyHolder.getInstance().releaseCursorKey = text;
            SharedPrefStore.getInstance().putString2("release_cursor_key", text);
            StreamMenuUtil.showToast(getContext(), Intl.INSTANCE.getLocalized("successfully.configured"));
        }
    }
    public final void onLocalKeyboardSwitched(String suffix, boolean status) {
        /* 本地系统键盘 */
        StreamMenuUtil.vibrateFeedback();
        SharedPrefStore.getInstance().putBoolean2("open_local_keyboard" + suffix, status);
        StreamMenuUtil.showToast(getContext(), status ? Intl.INSTANCE.getLocalized("open.local.system.keyboard") : Intl.INSTANCE.getLocalized("close.local.system.keyboard"));
        // The activity-side changes happen only while a stream view exists. The preference and the
        // auto switch's enabled state are updated regardless.
        if (getStreamView() != null) {
            ((StreamViewActivity) AppContext.getInstance().sessionHost).setLocalInputMethodEnabled(status);
            StreamViewActivity activity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            // Turning the keyboard on shows the float keyboard button only when no external
            // keyboard is connected. Turning it off always hides the button.
            if (status && MyApplication.externalKeyboards.isEmpty()) {
                activity.floatView.setKeyboardButtonVisibleLater(true);
            } else if (!status) {
                activity.floatView.setKeyboardButtonVisibleLater(false);
            }
        }
        autoKeyboardSwitch.setEnable(status);
        // Turning the local keyboard off also forces auto-popup off, in the store and in the
        // activity, and records that as a separate trace.
        if (!status) {
            /* 唤起自动弹出设为false */
            SharedPrefStore.getInstance().putBoolean2("open_auto_keyboard" + suffix, false);
            if (getStreamView() != null) {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).setAutoKeyboardEnable(false);
            }
            WyTraceMgr.addTrace("SwitchAutoShowKeyboard", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", String.valueOf(false));
        }
        WyTraceMgr.addTrace("SwitchSystemKeyboard", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", String.valueOf(status));
    }

    public final void onAutoKeyboardSwitched(String suffix, boolean status) {
        StreamMenuUtil.vibrateFeedback();
        SharedPrefStore.getInstance().putBoolean2("open_auto_keyboard" + suffix, status);
        StreamMenuUtil.showToast(getContext(), status ? Intl.INSTANCE.getLocalized("open.auto.keyboard.toast") : Intl.INSTANCE.getLocalized("close.auto.keyboard.toast"));
        // The session activity receives the new auto-popup state only while a stream view exists.
        if (getStreamView() != null) {
            ((StreamViewActivity) AppContext.getInstance().sessionHost).setAutoKeyboardEnable(status);
        }
        WyTraceMgr.addTrace("SwitchAutoShowKeyboard", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", String.valueOf(status));
    }

    public final void onFeedbackSwitched(SwitchButtonView switchButtonView, boolean status) {
        StreamMenuUtil.vibrateFeedback();
        if (getStreamView() != null) {
            // The value applied is read back from the switch itself rather than from status. Touch
            // feedback is changed only when the activity reports its stream view ready.
            boolean feedbackStatus = switchButtonView.getSwitchStatus();
            if (AppContext.getInstance().sessionHost != null) {
                StreamViewActivity activity = (StreamViewActivity) AppContext.getInstance().sessionHost;
                if (activity.isStreamViewReady()) {
                    activity.enableTouchFeedback(feedbackStatus);
                }
            }
            StreamMenuUtil.showToast(getContext(), status ? Intl.INSTANCE.getLocalized("open.feed.back.toast") : Intl.INSTANCE.getLocalized("close.feed.back.toast"));
        }
        // The preference is stored and traced even when no stream view exists. Only the toast and
        // the activity call depend on it.
        SharedPrefStore.getInstance().putBoolean2("feedback_key", switchButtonView.getSwitchStatus());
        WyTraceMgr.addTrace("SwitchHapticFeedback", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", String.valueOf(status));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls the empty refreshStreamState hook each time the fragment resumes.
        refreshStreamState();
    }

}
