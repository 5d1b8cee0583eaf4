/*
 * Shows the multi-finger gesture tip, sized and padded according to orientation and device type.
 * It has a "don't remind again" checkbox backed by a shared preference and a list button that
 * opens "gestures_guide_list". A "more" button builds a localized two-item tutorial bundle, hands
 * it to the dialog manager and opens "gestures_guide_tutorial". On a configuration change it
 * re-inflates the layout and reruns initContent. Dismissing re-enables the local input method when
 * it is supported, then releases the "gestures_guide" slot.
 */
package app.stream.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.cache.SharedPrefStore;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;
import app.stream.AppContext;
import app.stream.ui.events.StreamViewHost;
import app.stream.util.StreamMenuUtil;
import app.tutorial.ui.GesturesGuideTutorialDialog.TutorialItem;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.func.WyFunctionality;
import com.aliyun.wuying.sdlog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 多指操作提示
 */
public class GesturesGuideDialog extends BaseDialog {

    public CheckBox reminderCheckBox;

    private void onListClick(View view) {
        StreamMenuUtil.vibrateFeedback();
        if (null != getDialogManager()) {
            getDialogManager().showDialog("gestures_guide_list");
        }
    }

    private void onCloseClick(View view) {
        StreamMenuUtil.vibrateFeedback();
        dismissNow();
    }

    @Override
    public void initContent() {

        // Portrait takes 80% of the short side; landscape takes 52% of the long side on tablets
        // and 60% on other devices. For example, on a 2400x1080 phone this gives 864 in portrait
        // and 1440 in landscape. The result is held in pendingFlags and passed as the width to
        // setMoveViewSize.
        pendingWidth = ScreenSizeUtil.longSide;
        pendingHeight = ScreenSizeUtil.shortSide;
        if (isPortrait()) {
            pendingFlags = (int) (pendingHeight * 0.8); // 以宽度为基准设置view的大小
        } else {
            if (ScreenSizeUtil.isTablet()) {
                pendingFlags = (int) (pendingWidth * 0.52);
            } else {
                pendingFlags = (int) (pendingWidth * 0.6);
            }
        }
        setMoveViewSize(pendingFlags, pendingState);

        reminderCheckBox = (CheckBox) getChildView(ResourceIds.noRemindCheckBox);
        // The checkbox is restored from the preference before its change listener is attached, so
        // this initial setChecked neither writes the preference nor vibrates.
        reminderCheckBox.setChecked(SharedPrefStore.getInstance().getBoolean("desktop_gestures_guide_reminder_new", false));

        ConstraintLayout content = (ConstraintLayout) getChildView(ResourceIds.guideContentLayout);
        View cancelButton = getChildView(ResourceIds.closeButton);
        View listButton = getChildView(ResourceIds.gesturesListButton);

        View getmoreView = getChildView(ResourceIds.gesturesMoreButton);
        getmoreView.setOnClickListener((view) -> openTutorial(view));

        listButton.setOnClickListener((view) -> onListClick(view));
        // Every touch on the root is consumed; each finished tap becomes a click with haptic feedback.
        setRootTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                StreamMenuUtil.vibrateFeedback();
                view.performClick();
            }
            return true;
        });

        // Padding runs top and bottom in portrait and left and right in landscape, using the same
        // shared padding value.
        if (null != content) {
            if (isPortrait()) {
                int padding = ScreenSizeUtil.paddingPixels;
                content.setPadding(0, padding, 0, padding);
            } else {
                int padding = ScreenSizeUtil.paddingPixels;
                content.setPadding(padding, 0, padding, 0);
            }
        }

        cancelButton.setOnClickListener((view) -> onCloseClick(view));

        // 设置全局手势引导弹窗的不再提醒开关
        setReminderListener();
    }

    public GesturesGuideDialog show(DialogManager dialog) {
        if (dialog.getFragmentManager() == null) {
            return null;
        }
        super.showNow(dialog.getFragmentManager(), "GesturesGuideDialog");
        Log.i("OperationGuideDialog", "show " + this);
        return this;
    }

    /**
     * The drawable for each item is picked by the default locale: "zh" gets the Chinese image and
     * every other language gets the English one. The bundle holds a title under "title" and the
     * two items under "list".
     */
    public final void openTutorial(View view) {
        StreamMenuUtil.vibrateFeedback();
        Bundle bundle = new Bundle();

        Intl intl = Intl.INSTANCE;
        String title = intl.getLocalized("gesture.guide.multi.finger.touch");
        bundle.putString("title", title);
        List<TutorialItem> items = new ArrayList<>();
        boolean chinese = (Locale.getDefault().getLanguage()).equals("zh");

        TutorialItem item1 = new TutorialItem(intl.getLocalized("gesture.guide.two.finger.double.click"), intl.getLocalized("gesture.guide.switch.mouse.touch.mode"), chinese ? DrawableIds.drawableTwoFingerDoubleClickZh : DrawableIds.drawableTwoFingerDoubleClickEn);
        items.add(item1);
        TutorialItem item2 = new TutorialItem(intl.getLocalized("gesture.guide.two.finger.long.press"), intl.getLocalized("gesture.guide.show.virtual.keyboard"), chinese ? DrawableIds.drawableTwoFingerLongPressZh : DrawableIds.drawableTwoFingerLongPressEn);
        items.add(item2);

        bundle.putParcelableArrayList("list", new ArrayList<>(items));
        if (null != getDialogManager()) {
            // Arguments are stored on the manager before showDialog runs, so they are in place
            // when that call opens the tutorial.
            getDialogManager().pendingArguments = bundle;
            getDialogManager().showDialog("gestures_guide_tutorial");
        }
    }

    /**
     * Each toggle vibrates and writes the checked state to the same preference key that
     * initContent reads.
     */
    public void setReminderListener() {
        if (reminderCheckBox == null) {
            return;
        }
        reminderCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StreamMenuUtil.vibrateFeedback();
            SharedPrefStore.getInstance().putBoolean2("desktop_gestures_guide_reminder_new", isChecked);
        });
    }

    @Override
    public void dismissNow() {
        WyFunctionality functionality = AppContext.functionality;
        StreamViewHost viewHost = AppContext.getInstance().sessionHost;
        // The local input method is turned back on only when the functionality object exists,
        // supports it, and a session host is available; the host is cast to StreamViewActivity to
        // make the call.
        if (functionality != null && functionality.isLocalInputMethodSupported() && viewHost != null) {
            ((StreamViewActivity) viewHost).setLocalInputMethodEnabled(true);
        }
        if (getDialogManager() != null) {
            getDialogManager().releaseDialog("gestures_guide");
        }
        dismissInternal(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("OperationGuideDialog", "onConfigurationChanged " + this);
        // Builds a fresh view instead of reusing the old one. After binding it as the root and
        // setting it as the content, initContent recomputes size and padding and reattaches every
        // listener for the new orientation.
        View view = LayoutInflater.from(dialog.getContext()).inflate(LayoutIds.gesturesGuide, null);
        bindRootView(view);
        dialog.setContentView(view);
        initContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.gesturesGuide, container, false);
    }
}
