/*
 * Watches global layout passes of the activity's layoutWatchView to detect the soft keyboard and
 * keeps the floating view usable while it is up. Each pass, skipped while a dialog shows, measures
 * the keyboard as the root height minus the visible frame's bottom. If the watched view is
 * shifted, the pass also records touchYOffset and moves the float view. When the measured height
 * changes, a height above 15% of the root counts as shown and calls onSystemKeyboardPopUp; a
 * smaller one ends the shown state, restores the float view's saved Y and closes keyboardPopup.
 */
package app.stream.ui;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import app.input.ScreenSizeUtil;
import app.stream.AppContext;
import app.stream.dialog.BaseDialog;
import app.stream.dialog.ExtendKeyboardDialog;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.layout.FloatView;
import com.aliyun.wuying.sdlog.Log;

public class KeypadLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final StreamViewActivity activity;
    public int lastKeypadHeight;

    public KeypadLayoutListener(StreamViewActivity activity) {
        this.activity = activity;
        // Starting at -1 makes the first measured height always count as a change.
        lastKeypadHeight = -1;
    }

    @Override
    public void onGlobalLayout() {
        if (activity.dialogManager.hasVisibleDialog()) {
            // lastKeypadHeight is left as is, so the first pass after the dialog closes compares
            // against the height seen before it.
            return;
        }

        Rect visibleFrame = new Rect();
        activity.layoutWatchView.getWindowVisibleDisplayFrame(visibleFrame);
        int totalHeight = activity.layoutWatchView.getRootView().getHeight();
        // For example, a root height of 2400 and a visible bottom of 1500 give a keypadHeight of
        // 900.
        int keypadHeight = totalHeight - visibleFrame.bottom;

        // While the watched view is shifted, the float view is shifted back by the same amount so
        // it stays on screen. In portrait it also moves by paddingPixels.
        if (activity.layoutWatchView.getTranslationY() != 0) {
            activity.touchYOffset = activity.layoutWatchView.getTranslationY();

            FloatView floatView = activity.floatView;
            if (floatView != null) {
                float translateY = activity.layoutWatchView.getTranslationY();
                if (floatView.inflatedView != null && floatView.topHandle != null && floatView.dockView != null
                        && AppContext.getInstance().sessionHost != null
                        && (floatView.topHandle.getVisibility() == View.VISIBLE || floatView.inflatedView.getVisibility() == View.VISIBLE)) {
                    if (translateY != 0.0f) {
                        if (floatView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            floatView.setTranslationY(-translateY - ScreenSizeUtil.paddingPixels);
                        } else {
                            floatView.setTranslationY(-translateY);
                        }
                    } else {
                        floatView.setTranslationY(0);
                    }

                    // A negative savedRatio means no Y is stored yet, so only the first pass keeps
                    // the pre-keyboard Y and later passes don't overwrite it with a shifted one.
                    if (floatView.savedRatio < 0) {
                        floatView.savedRatio = floatView.inflatedView.getY();
                    }
                    floatView.adjustedForKeyboard = true;

                    if (((StreamViewActivity) AppContext.getInstance().sessionHost).isLandscape()) {
                        floatView.inflatedView.setY(0);
                    } else {
                        floatView.inflatedView.setY(ScreenSizeUtil.paddingPixels);
                    }
                }
            }
        }

        com.aliyun.wuying.sdlog.Log.i("StreamViewActivity", "onGlobalLayout" + " screenHeight: " + totalHeight + " bottom: " + visibleFrame.bottom + " keypadHeight: " + keypadHeight + " mTranslationY: " + activity.layoutWatchView.getTranslationY());
        if (keypadHeight != lastKeypadHeight) {
            // With a root height of 2400 the threshold is 360, so 900 counts as shown and 100 as
            // hidden.
            if (keypadHeight > totalHeight * 0.15) {
                // While the keyboard is already shown, the callback repeats only if the keyboard
                // grew past activity.keypadHeight.
                if (activity.systemKeyboardState != 1 || activity.keypadHeight < keypadHeight) {
                    activity.systemKeyboardState = 1;
                    activity.layoutWatchView.getTranslationY();
                    activity.onSystemKeyboardPopUp(keypadHeight);
                }
            } else if (activity.systemKeyboardState != 0) {
                activity.systemKeyboardState = 0;
                com.aliyun.wuying.sdlog.Log.i("StreamViewActivity", "onSystemKeyboardDismissed");
                activity.touchYOffset = 0;
                activity.keypadHeight = 0;
                FloatView floatView = activity.floatView;
                Log.i("FloatView", "onSystemKeyboardDismiss");
                if (floatView != null) floatView.setTranslationY(0);
                if (floatView != null && floatView.adjustedForKeyboard) {
                    float savedY = floatView.savedRatio;
                    // The saved Y is restored and persisted, then cleared to -1 so the next
                    // keyboard captures a fresh position.
                    if (savedY >= 0) {
                        floatView.inflatedView.setY(savedY);
                        floatView.savePosition();
                    }
                    floatView.savedRatio = -1.0f;
                    floatView.adjustedForKeyboard = false;
                }
                ExtendKeyboardDialog keyboardPopup = activity.keyboardPopup;
                // The extend keyboard dialog is closed and dropped together with the system
                // keyboard.
                if (keyboardPopup != null && keyboardPopup.isDialogShowing()) {
                    activity.keyboardPopup.dismissNow();
                    activity.keyboardPopup = null;
                }
            }
            lastKeypadHeight = keypadHeight;
        }
    }
}
