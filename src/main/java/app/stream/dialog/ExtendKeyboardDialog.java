/*
 * Shows a full-screen, transparent, non-focusable overlay with a keyboard toolbar over the stream:
 * a top bar when isPortrait() is true and a bottom bar otherwise. Its buttons ask the
 * DialogManager to open other keyboard dialogs, send Meta or Escape key events, or hide the soft
 * keyboard. Touches on the empty overlay are shifted into window coordinates and handed to the
 * host StreamViewActivity. showKeyboard leads to onCreateDialog, then onCreateView, then
 * onViewCreated. onViewCreated must run before adjustPanelY or switchPanel have anything to move,
 * since it sets up the window, builds the panels and wires every listener.
 */
package app.stream.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.ids.ExtraResourceIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;
import app.input.SystemUiHelper;
import app.stream.AppContext;
import app.stream.ui.events.StreamViewHost;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import androidx.fragment.app.DialogFragment;

public class ExtendKeyboardDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Created in onViewCreated on the Win key button; its pressed flag decides whether Meta is
     * sent as a modifier with the Win key click and with both Escape events.
     */
    public KeyboardDialog.TapTouchListener keyTouchListener;
    public View rootView;
    public Dialog dialog;
    public LinearLayout topBar;
    public LinearLayout bottomBar;
    public final DialogManager controller;
    public LinearLayout leftPanel;
    public LinearLayout rightPanel;

    /**
     * Set on each Escape ACTION_DOWN so the matching up event reports the same down time as its
     * down event.
     */
    public long lastDownTime = 0L;

    public ExtendKeyboardDialog(DialogManager controller) {
        this.controller = controller;
    }

    public boolean isPortrait() {
        // True whenever the controller reports the mouse as not visible; with no controller it
        // falls back to the top-bar layout.
        if (controller != null) return controller.isMouseVisible() == false;
        return true;
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismissNow() {
        dismiss();
    }

    public ExtendKeyboardDialog showKeyboard() {
        if (controller != null) {
            // Returns null rather than this when there is no fragment manager, so callers must
            // check the result; with a null controller nothing is shown but this is still
            // returned.
            if (controller.getFragmentManager() == null) return null;
            show(controller.getFragmentManager(), "ExtendKeyboardDialog");
            Log.i("ExtendKeyboardDialog", "show " + this);
        }
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i("ExtendKeyboardDialog", "onCreateDialog @ " + this);
        // The style is set before the dialog is built, which onCreateView is too late for.
        setStyle(1, ExtraResourceIds.keyboardDialogTheme);
        // Kept in a field because onViewCreated sets up this window and isDialogShowing reads it.
        dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside must not close the toolbar, since those touches are meant for the
        // stream underneath.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onClick(View v) {

        StreamMenuUtil.vibrateFeedback();
        // The three switch buttons mark the dialog name "system", turn off the activity's local
        // input method and ask the controller for the next dialog; the keyboard button picks
        // "portrait_keyboard" or "keyboard" from isPortrait().
        if (v.getId() == ResourceIds.keyboardButton || v.getId() == ResourceIds.keyboardButtonAlt) {
            controller.dialogName = "system";
            StreamViewHost streamView = AppContext.getInstance().sessionHost;
            ((StreamViewActivity) streamView).setLocalInputMethodEnabled(false);
            controller.showDialog(isPortrait() ? "portrait_keyboard" : "keyboard");

        } else if (v.getId() == ResourceIds.hotkeyButton || v.getId() == ResourceIds.hotkeyButtonAlt) {
            controller.dialogName = "system";
            StreamViewHost streamView = AppContext.getInstance().sessionHost;
            ((StreamViewActivity) streamView).setLocalInputMethodEnabled(false);
            controller.showDialog("hotkey");
        } else if (v.getId() == ResourceIds.winKeyButton || v.getId() == ResourceIds.winKeyButtonAlt) {
            if (controller != null) {
                // With the Win key held through keyTouchListener, the call becomes (0, 0, 0,
                // KEYCODE_META_LEFT, KEYCODE_META_LEFT, 0); otherwise the fourth argument is 0.
                int metaKeyCode = keyTouchListener.pressed ? KeyEvent.KEYCODE_META_LEFT : 0;
                controller.sendShortcutKeys(0, 0, 0, metaKeyCode, KeyEvent.KEYCODE_META_LEFT, 0);
            }
        } else if (v.getId() == ResourceIds.extraKeyboardButton || v.getId() == ResourceIds.extraKeyboardButtonAlt) {
            controller.dialogName = "system";
            StreamViewHost streamView = AppContext.getInstance().sessionHost;
            ((StreamViewActivity) streamView).setLocalInputMethodEnabled(false);
            controller.showDialog("extra_keyboard");
        } else if (v.getId() == ResourceIds.hideKeyboardButton || v.getId() == ResourceIds.hideKeyboardButtonAlt) {
            StreamViewHost streamView = AppContext.getInstance().sessionHost;
            if (streamView != null) {
                // Reaches the remote StreamView through the activity field, skipping the call when
                // the host or its view is not there.
                StreamView remoteView = ((StreamViewActivity) streamView).streamView;
                if (remoteView != null) {
                    remoteView.hideSoftKeyBoard();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ExtendKeyboardDialog", "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.extendKeyboardDialog, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        long downTime;
        int metaState;
        int metaKeyCode;

        int id = v.getId();
        // Only the two Escape buttons are registered here; down sends a key-down and up or cancel
        // sends the key-up, both with the Meta modifier when the Win key is held.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                StreamMenuUtil.vibrateFeedback();
                if (id == ResourceIds.escButton || id == ResourceIds.escButtonAlt) {
                    if (controller != null) {
                        // Both the local and the field get the same timestamp, and the up branch
                        // reads it back.
                        downTime = lastDownTime = System.currentTimeMillis();
                        metaState = 0;
                        metaKeyCode = keyTouchListener.pressed ? KeyEvent.KEYCODE_META_LEFT : metaState;
                        controller.sendKeyDownEvents(downTime, 0, metaState, 0, metaKeyCode, KeyEvent.KEYCODE_ESCAPE, 0);
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is treated like up so an aborted gesture still releases Escape instead of
            // leaving it held.
            case MotionEvent.ACTION_UP:
                if (id == ResourceIds.escButton || id == ResourceIds.escButtonAlt) {
                    if (controller != null) {
                        downTime = lastDownTime;
                        metaState = 0;
                        metaKeyCode = keyTouchListener.pressed ? KeyEvent.KEYCODE_META_LEFT : metaState;
                        controller.sendKeyUpEvents(downTime, metaState, 0, 0, metaKeyCode, KeyEvent.KEYCODE_ESCAPE, 0);
                    }
                }
                break;
        }
        // Not consuming the event lets the button go on with its normal press handling.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        //setup dialog properties
        if (dialog != null) {
            new SystemUiHelper(dialog).hideSystemUi();
            Window window = dialog.getWindow();
            if (window != null) {
                // Not focusable keeps key focus with the stream window; together with
                // ALT_FOCUSABLE_IM the window is placed as one that works with the input method
                // rather than covering it.
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Full-size, transparent and undimmed, so the stream stays visible and only the
                // bars are drawn over it.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setDimAmount(0);
            }
        }

        // Must run before switchPanel and adjustPanelY, which do nothing while the bars are null.
        initPanels();

        // Every button comes in a primary and an Alt form, and onClick handles both ids alike.
        rootView.findViewById(ResourceIds.keyboardButton).setOnClickListener(this);
        rootView.findViewById(ResourceIds.hotkeyButton).setOnClickListener(this);
        rootView.findViewById(ResourceIds.winKeyButton).setOnClickListener(this);
        rootView.findViewById(ResourceIds.extraKeyboardButton).setOnClickListener(this);

        rootView.findViewById(ResourceIds.hideKeyboardButton).setOnClickListener(this);

        rootView.findViewById(ResourceIds.keyboardButtonAlt).setOnClickListener(this);
        rootView.findViewById(ResourceIds.hotkeyButtonAlt).setOnClickListener(this);
        rootView.findViewById(ResourceIds.winKeyButtonAlt).setOnClickListener(this);
        rootView.findViewById(ResourceIds.extraKeyboardButtonAlt).setOnClickListener(this);

        rootView.findViewById(ResourceIds.hideKeyboardButtonAlt).setOnClickListener(this);

        rootView.findViewById(ResourceIds.escButton).setOnTouchListener(this);
        rootView.findViewById(ResourceIds.escButtonAlt).setOnTouchListener(this);

        // The Win key button also gets this touch listener; its pressed state is what onClick and
        // onTouch read.
        View tapView = rootView.findViewById(ResourceIds.winKeyButton);
        keyTouchListener = new KeyboardDialog.TapTouchListener(tapView);
        tapView.setOnTouchListener(keyTouchListener);

        // In landscape the bottom bar is shown and paddingPixels is applied to the left and right
        // margins (setMargins takes left, right, top, bottom); in portrait all margins are zero.
        if (!isPortrait()) {
            switchPanel(false);
            int pad = ScreenSizeUtil.paddingPixels;
            setMargins(pad, pad, 0, 0);
        } else {
            switchPanel(true);
            setMargins(0, 0, 0, 0);
        }

        // The side panels stay only on a tablet with a large screen; INVISIBLE keeps their space
        // in the layout.
        if (!ScreenSizeUtil.isTablet() || !ScreenSizeUtil.largeScreen) {
            rightPanel.setVisibility(View.INVISIBLE);
            leftPanel.setVisibility(View.INVISIBLE);
        }

        // At its first show, too, the bar sits above the keyboard that opened it.
        if (AppContext.getInstance().sessionHost != null) {
            adjustPanelY(((StreamViewActivity) AppContext.getInstance().sessionHost).keypadHeight);
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initPanels() {
        // setup panels
        topBar = rootView.findViewById(ResourceIds.portraitToolbar);
        bottomBar = rootView.findViewById(ResourceIds.landscapeToolbar);

        leftPanel = rootView.findViewById(ResourceIds.leftPanel);
        rightPanel = rootView.findViewById(ResourceIds.rightPanel);

        // process events
        if (rootView == null) return;
        // Touches on the bare overlay go to dispatchTouch and are passed on to the stream.
        rootView.setOnTouchListener((v, e) -> dispatchTouch(v, e));

        // Consume panel touches
        topBar.setOnTouchListener((v, e) -> true);
        bottomBar.setOnTouchListener((v, e) -> true);
    }

    /**
     * Adds rootView's position in the window to the event, so a touch at x=100 on a root placed at
     * x=40 arrives at the activity as x=140; offsetLocation changes the event object itself.
     */
    public final boolean dispatchTouch(View v, MotionEvent e) {
        int location[] = new int[2];
        if (rootView != null) {
            rootView.getLocationInWindow(location);
        }
        e.offsetLocation(location[0], location[1]);

        // forward event to underlying view
        if (controller != null){
            // Forwarding happens only when a controller and a session host both exist; otherwise
            // the event is dropped here.
            StreamViewHost streamView = AppContext.getInstance().sessionHost;
            if(streamView != null){
                ((StreamViewActivity)streamView).dispatchTouchEvent(e);
            }
        }

        // do this at the end for the gesture events
        if (rootView != null && !rootView.isClickable() && e.getAction() == MotionEvent.ACTION_UP) {
            rootView.performClick();
        }
        return false;
    }

    /**
     * Puts the visible bar directly above a keyboard of height offset: y = screen side − offset −
     * bar height. For example 2400 − 900 − 156 (52dp at density 3) = 1344 in portrait; landscape
     * uses the short side and 40dp.
     */
    public void adjustPanelY(int offset) {
        if (topBar == null || bottomBar == null) {
            return;
        }

        if (isPortrait()) {
            // The inner isPortrait() check always picks 52dp in this branch and 40dp in the other
            // branch.
            topBar.setY(ScreenSizeUtil.longSide - offset - (isPortrait() ? ScreenSizeUtil.dpToPx(52) : ScreenSizeUtil.dpToPx(40)));
        } else {
            bottomBar.setY(ScreenSizeUtil.shortSide - offset - (isPortrait() ? ScreenSizeUtil.dpToPx(52) : ScreenSizeUtil.dpToPx(40)));
        }
    }

    /**
     * The parameter order is left, right, top, bottom, unlike Android's usual left, top, right,
     * bottom; rootView's layout params must be MarginLayoutParams for the cast.
     */
    public void setMargins(int left, int right, int top, int bottom) {
        if (rootView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            layoutParams.topMargin = top;
            layoutParams.leftMargin = left;
            layoutParams.rightMargin = right;
            layoutParams.bottomMargin = bottom;
            rootView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Exactly one bar is visible after this call; GONE also removes the hidden bar from layout.
     */
    public void switchPanel(boolean isPortrait) {
        if (bottomBar != null && topBar != null) {
            if (isPortrait) {
                bottomBar.setVisibility(View.GONE);
                topBar.setVisibility(View.VISIBLE);
            } else {
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
