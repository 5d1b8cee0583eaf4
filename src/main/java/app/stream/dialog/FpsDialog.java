/*
 * Lets the user set the stream frame rate by typing a value between 10 and 60. initContent loads
 * the saved value for the current session into an EditText. The attached FpsInputWatcher validates
 * every edit, enabling or disabling the confirm button and showing a warning. The confirm click
 * passes the last accepted value to FpsListener and then dismisses. While the field has focus the
 * soft keyboard is shown and mouse mode is switched off; dismissNow hides the keyboard, restores
 * mouse mode, detaches the watcher and drops the view references.
 */
package app.stream.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.SharedPrefStore;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.sdlog.Log;

/**
 * 帧率调节弹窗
 */
public class FpsDialog extends BaseDialog implements View.OnClickListener {

    public LinearLayout contentLayout;

    public InputMethodManager inputMethodManager;

    public View spaceView;

    /**
     * Frame rate loaded from preferences (default 25) and later set to the confirmed value.
     */
    public int currentFps;

    public EditText inputField;

    public FpsInputWatcher fpsWatcher;

    public FpsListener fpsListener;

    public TextView confirmButton;

    public TextView warningText;

    public FpsDialog(FpsListener fpsListener) {
        this.fpsListener = fpsListener;
    }

    /**
     * 输入框监听响应
     */
    public static class FpsInputWatcher implements TextWatcher {

        public final TextView messageView;

        public final TextView confirmView;

        public int fpsValue;

        /**
         * The Context argument is not stored. fpsValue seeds the last accepted value until the
         * first valid edit replaces it.
         */
        public FpsInputWatcher(Context ctx, TextView messageview, TextView confirmView, int fpsValue) {
            this.messageView = messageview;
            this.confirmView = confirmView;
            this.fpsValue = fpsValue;
        }

        /**
         * Enables confirm only for a valid value; an empty message clears the warning.
         */
        public final void setState(boolean validfps, String message) {
            confirmView.setEnabled(validfps);
            messageView.setText(message);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Empty text and unparsable text both end in the disabled state: a parse failure leaves
         * fps at -1, which fails the range check. For example "30" enables confirm and stores 30,
         * while "75" or "abc" disables it and keeps the previous fpsValue.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String string = s.toString();
            if (TextUtils.isEmpty(string)) {
                setState(false, Intl.INSTANCE.getLocalized("fps.input.range.warn"));
                return;
            }

            int fps = -1;
            try {
                fps = Integer.parseInt(string);
            } catch (Exception e) {
            }

            if (10 <= fps && fps <= 60) {
                setState(true, "");
                this.fpsValue = fps;
            } else {
                setState(false, Intl.INSTANCE.getLocalized("fps.input.range.warn"));
            }
        }

        /**
         * Checks the last accepted value, not the current text. After an out-of-range edit this
         * still returns true, but setState has already disabled the confirm button.
         */
        public final boolean isValidFps() {
            return 10 <= this.fpsValue && this.fpsValue <= 60;
        }
    }

    /**
     * 监听 fps 事件回调
     */
    public interface FpsListener {
        public void onFpsConfirmed(int fpsValue);
    }

    private void onInputClick(View v) {
        inputField.setCursorVisible(true);
    }

    /**
     * 在输入框点击的时候调用
     */
    private void onInputTapped(View v) {
        inputField.setCursorVisible(true);
        if (getDialogManager() != null) {
            getDialogManager().dismissAllDialogs();
        }
    }

    @Override
    public void initContent() {
        // The spacer gets its height from the shared padding value. Landscape also pads the
        // content sideways, but only when that padding is positive.
        spaceView = getChildView(ResourceIds.fpsSpaceView);
        ViewGroup.LayoutParams lp = spaceView.getLayoutParams();
        lp.height = ScreenSizeUtil.paddingPixels;
        spaceView.setLayoutParams(lp);
        contentLayout = (LinearLayout) getChildView(ResourceIds.fpsContentLayout);

        if (!isPortrait()) {
            int padding = ScreenSizeUtil.paddingPixels;
            if (padding > 0) {
                contentLayout.setPadding(padding, 0, padding, 0);
            }
        }

        inputField = (EditText) getChildView(ResourceIds.fpsInput);
        warningText = (TextView) getChildView(ResourceIds.fpsWarningText);
        confirmButton = (TextView) getChildView(ResourceIds.fpsConfirmButton);
        View cancelButton = getChildView(ResourceIds.closeButton);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        fpsWatcher = new FpsInputWatcher(getContext(), warningText, confirmButton, currentFps);
        // The watcher is attached before setText below, so the initially loaded value also passes
        // through validation and becomes the watcher's accepted value.
        inputField.addTextChangedListener(fpsWatcher);
        inputMethodManager = (InputMethodManager) getActivity()
                .getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputField.setOnClickListener((view) -> onInputClick(view));
        inputField.setOnClickListener((view) -> onInputTapped(view));
        inputField.setOnFocusChangeListener((view, focus) -> onFocusChange(view, focus));
        inputField.setOnEditorActionListener((view, id, event) -> onEditorAction(view, id, event));

        String sessionId = getDialogManager().getSessionId();
        // The saved rate is stored per session under "picture_fps_" plus the session id, falling
        // back to 25.
        this.currentFps = SharedPrefStore.getInstance().getInt("picture_fps_" + sessionId, 25);
        inputField.setText(String.valueOf(this.currentFps));
        //清除 FLAG_ALT_FOCUSABLE_IM 标志位
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Clearing FLAG_NOT_FOCUSABLE lets the dialog window take focus, which the EditText needs in
     * order to receive keyboard input.
     */
    @Override
    public void applyWindowFlags() {
        super.applyWindowFlags();
        final Window window = dialog.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * 当输入框焦点发生变化时调用
     */
    public final void onFocusChange(View v, boolean focus) {
        // Focus gained shows the soft keyboard; focus lost hides it. Mouse mode is the opposite of
        // focus, so it stays off while the user is typing.
        if (focus) {
            if (inputMethodManager != null && inputField != null) {
                inputMethodManager.showSoftInput(inputField, 0);
            }
        } else {
            hideKeyboard();
        }
        if (getDialogManager() != null) {
            getDialogManager().setMouseMode(!focus);
        }
    }

    public final void hideKeyboard() {
        if (inputMethodManager != null && inputField != null) {
            inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    /**
     * 在用户点击软键盘动作键时调用
     */
    private boolean onEditorAction(TextView v, int actionid, KeyEvent event) {
        // Only the Done action is consumed, and it just hides the keyboard; every other action
        // returns false and gets default handling.
        if (actionid == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
            return true;
        }
        return false;
    }

    @Override
    public void dismissNow() {
        // Tears the window down first, then cleans up input state. The nested null checks let a
        // second call skip the cleanup that has already run.
        dismissInternal(false);
        if (inputField != null) {
            if (inputMethodManager != null) {
                hideKeyboard();
                getDialogManager().setMouseMode(true);
                inputMethodManager = null;
            }
            if (fpsWatcher != null) {
                inputField.removeTextChangedListener(fpsWatcher);
                fpsWatcher = null;
            }
            inputField = null;
        }
        warningText = null;
    }

    @Override
    public void onClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        int id = v.getId();
        if (id == ResourceIds.closeButton) {
            dismissNow();
        } else if (id == ResourceIds.fpsConfirmButton) {
            // Acts only when the watcher holds an accepted value. Confirm is disabled before the
            // listener runs so that a repeated tap cannot send the value twice.
            if (fpsWatcher != null && fpsWatcher.isValidFps()) {
                this.currentFps = fpsWatcher != null ? fpsWatcher.fpsValue : 25;
                if (null != confirmButton) {
                    confirmButton.setEnabled(false);
                }
                if (fpsListener != null) {
                    fpsListener.onFpsConfirmed(currentFps);
                }
                inputField.setCursorVisible(false);
                dismissNow();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change simply closes the dialog instead of rebuilding it.
        dismissNow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("FPSDialog", "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.fpsDialog, container, false);
    }
}
