/*
 * Shows a notice dialog with one text field, prefilled from the ReleaseCursorKeyHolder singleton,
 * plus confirm and cancel buttons. Focus on the field shows the soft keyboard and turns the host
 * DialogManager's mouse mode off; losing focus hides the keyboard and turns mouse mode back on.
 * Confirm passes non-empty text to inputCallback and then closes the dialog, while cancel only
 * closes it. dismissNow drops the callback, keyboard service and field, so the dialog is not meant
 * to be reused after it closes.
 */
package app.stream.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.input.ReleaseCursorKeyHolder;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.sdlog.Log;

public class InputNoticeDialog extends BaseDialog {

    public InputMethodManager inputMethodManager;
    public EditText inputText;
    public InputCallback inputCallback;

    @Override
    public void initContent() {
        Window window = this.dialog.getWindow();
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog window work with the input method, so the
        // EditText can receive soft-keyboard input.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        this.inputText = (EditText) this.getChildView(ResourceIds.noticeInput);
        this.inputMethodManager = (InputMethodManager) this.getActivity().getApplicationContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        this.bindConfirmButton();
        this.bindCancelButton();
        ReleaseCursorKeyHolder releaseCursorKeyHolder = ReleaseCursorKeyHolder.getInstance();
        // The field opens showing the key currently stored in the holder singleton.
        this.inputText.setText(releaseCursorKeyHolder.releaseCursorKey);
        this.inputText.setOnClickListener(this::onInputClick);
        // replaces the click listener set just above
        this.inputText.setOnClickListener(this::onInputClickNotify);
        this.inputText.setOnFocusChangeListener(this::onFocusChange);
        this.inputText.setOnEditorActionListener(this::onEditorAction);
    }

    @Override
    public void applyWindowFlags() {
        super.applyWindowFlags();
        Window window = this.dialog.getWindow();
        if (window != null) {
            // The window has to be focusable for the EditText to take focus and show the keyboard,
            // so this flag is cleared after the base class has applied its own flags.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public InputNoticeDialog showNotice(DialogManager manager) {
        // A null manager shows nothing but still returns this, while a manager without a
        // FragmentManager returns null, so callers can tell the two cases apart.
        if (manager != null) {
            if (manager.getFragmentManager() == null) {
                return null;
            }
            super.show(manager.getFragmentManager(), "NoticeDialog");
            Log.i("NoticeDialog", "show " + this);
        }
        return this;
    }

    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (this.inputMethodManager != null && this.inputText != null) {
                this.inputMethodManager.showSoftInput(this.inputText, 0);
            }
        } else {
            this.hideKeyboard();
        }
        DialogManager host = this.getDialogManager();
        if (host != null) {
            // Mouse mode is the inverse of focus: it is off while the user types in the field and
            // back on once focus leaves.
            host.setMouseMode(!hasFocus);
        }
    }

    public void bindConfirmButton() {
        if (dialog != null && dialog.findViewById(ResourceIds.noticeConfirm) != null) {
            this.dialog.findViewById(ResourceIds.noticeConfirm).setOnClickListener(this::onConfirmClick);
        }
    }

    public void bindCancelButton() {
        if (dialog != null && dialog.findViewById(ResourceIds.noticeCancel) != null) {
            this.dialog.findViewById(ResourceIds.noticeCancel).setOnClickListener(this::onCancelClick);
        }
    }

    @Override
    public void dismissNow() {
        // The callback is cleared first so that nothing reached from the dismissal can deliver
        // text after the dialog has been closed.
        this.inputCallback = null;
        Log.i("NoticeDialog", "dismissNow " + this);
        this.dismissInternal(false);
        if (this.inputText != null) {
            if (this.inputMethodManager != null) {
                // hideKeyboard needs both inputMethodManager and inputText, so it runs before
                // either field is set to null. Mouse mode is restored only when both were still
                // set.
                this.hideKeyboard();
                DialogManager host = this.getDialogManager();
                if (host != null) {
                    host.setMouseMode(true);
                }
                this.inputMethodManager = null;
            }
            this.inputText = null;
        }
    }

    public final void hideKeyboard() {
        if (this.inputMethodManager != null && this.inputText != null) {
            this.inputMethodManager.hideSoftInputFromWindow(this.inputText.getWindowToken(), 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("NoticeDialog", "onConfigurationChanged " + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("NoticeDialog", "onCreateView @ " + this);
        this.touchEnabled = false;
        return inflater.inflate(LayoutIds.dialogInputNotice, container, false);
    }

    public interface InputCallback {
        void onInput(String text);
    }

    private void onInputClick(View v) {
        this.inputText.setCursorVisible(true);
    }

    /**
     * This is the listener that stays active, because it replaced onInputClick. Besides showing
     * the cursor, a tap on the field asks the host to dismiss all dialogs.
     */
    private void onInputClickNotify(View v) {
        this.inputText.setCursorVisible(true);
        DialogManager host = this.getDialogManager();
        if (host != null) {
            host.dismissAllDialogs();
        }
    }


    private boolean onEditorAction(TextView textView, int action, KeyEvent event) {
        // Only the Done action is consumed, by hiding the keyboard. Every other action returns
        // false, so the editor's default handling still runs.
        if (action == EditorInfo.IME_ACTION_DONE) {
            this.hideKeyboard();
            return true;
        }
        return false;
    }

    private void onCancelClick(View view) {
        StreamMenuUtil.vibrateFeedback();
        this.dismissNow();
    }

    private void onConfirmClick(View view) {
        StreamMenuUtil.vibrateFeedback();
        // With an empty field the confirm tap does nothing: no text is delivered and the dialog
        // stays open.
        if (this.inputText.getText().toString().isEmpty()) {
            return;
        }
        // The callback must run before dismissNow, because dismissNow sets inputCallback to null.
        if (this.inputCallback != null) {
            this.inputCallback.onInput(this.inputText.getText().toString());
        }
        this.dismissNow();
    }
}
