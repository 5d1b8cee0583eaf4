/*
 * Shows a notice with confirm and cancel controls, optional link text and an optional "do not
 * remind again" checkbox. initContent sizes the window, looks up the views and wires both buttons;
 * the setters work only after that, since they skip null views. Each button click vibrates, calls
 * its listener if set, then runs dismissNow, which clears listeners, views and checkbox state and
 * releases the "notice" entry on the dialog manager.
 */
package app.stream.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.aliyun.wuying.sdlog.Log;

import app.input.ScreenSizeUtil;
import app.stream.util.StreamMenuUtil;
import app.ids.ResourceIds;
import app.ids.LayoutIds;

/**
 * 消息提醒对话框
 */
public class NoticeDialog2 extends BaseDialog {
    public TextView titleView;
    public TextView bodyView;
    public TextView linkView;
    public CheckBox notRemindCheckBox;
    /**
     * Mirrors the checkbox and is reset on dismissal, so a listener must read it through
     * isNotRemindAgainChecked before dismissNow runs.
     */
    public boolean notRemindAgain;
    public TextView subtitleView;
    public ConfirmListener confirmListener;
    public CancelListener cancelListener;

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }

    private void onRemindCheckChanged(CompoundButton buttonView, boolean isChecked) {
        StreamMenuUtil.vibrateFeedback();
        notRemindAgain = isChecked;
    }

    private void onConfirmClicked(View v) {
        StreamMenuUtil.vibrateFeedback();
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
        dismissNow();
    }

    private void onCancelClicked(View view) {
        StreamMenuUtil.vibrateFeedback();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
        dismissNow();
    }

    @Override
    public void initContent() {
        pendingWidth = ScreenSizeUtil.longSide;
        // Width is 40 percent of the screen's long side, truncated; a long side of 2400 gives 960.
        pendingFlags = (int) (pendingWidth * 0.4);
        setMoveViewSize(pendingFlags, 0);
        linkView = getChildView(ResourceIds.noticeLink);
        // The title is looked up on the dialog directly, unlike the other views, which use
        // getChildView.
        titleView = dialog.findViewById(ResourceIds.noticeTitle);
        notRemindCheckBox = getChildView(ResourceIds.notRemindCheckBox);
        // bodyView and subtitleView are the views with the confirm and cancel ids, so setBodyText
        // and setSubtitleText change the text on those buttons.
        bodyView = getChildView(ResourceIds.noticeConfirm);
        subtitleView = getChildView(ResourceIds.noticeCancel);
        bindCancelButton();
        bindConfirmButton();
    }

    public NoticeDialog2 show(@NonNull DialogManager manager) {
        // Returns null without showing when there is no fragment manager; showNow is used here
        // rather than show.
        if (manager.getFragmentManager() == null) return null;
        super.showNow(manager.getFragmentManager(), "NoticeDialog");
        Log.i("NoticeDialog", "show " + this);
        return this;
    }

    public void setSubtitleText(String text) {
        if (subtitleView == null) return;
        subtitleView.setText(text);
    }

    public void setBodyText(String text) {
        if (bodyView == null) return;
        bodyView.setText(text);
    }

    public void setTitleText(String text) {
        if (titleView == null) return;
        titleView.setText(text);
    }

    public void setLinkText(String text) {
        if (linkView == null) return;
        // A null or empty text hides the link, and any non-empty text makes it visible again.
        if (text == null || text.isEmpty()) {
            linkView.setVisibility(View.GONE);
            return;
        }
        linkView.setVisibility(View.VISIBLE);
        linkView.setText(text);
    }

    public void bindConfirmButton() {
        // Skipped when the dialog or the confirm view is missing, leaving that control without a
        // click handler.
        if (dialog != null && dialog.findViewById(ResourceIds.noticeConfirm) != null) {
            dialog.findViewById(ResourceIds.noticeConfirm).setOnClickListener(v->onConfirmClicked(v));
        }
    }

    public void bindCancelButton() {
        if (dialog != null && dialog.findViewById(ResourceIds.noticeCancel) != null) {
            dialog.findViewById(ResourceIds.noticeCancel).setOnClickListener(view->onCancelClicked(view));
        }
    }

    /**
     * The checkbox listener is attached only here, so notRemindAgain stays false unless this is
     * called before the user ticks the box.
     */
    public void showRemindCheckBox() {
        if (notRemindCheckBox == null) return;
        notRemindCheckBox.setVisibility(View.VISIBLE);
        notRemindCheckBox.setOnCheckedChangeListener((button, isChecked)->onRemindCheckChanged(button, isChecked));
    }

    public boolean isNotRemindAgainChecked() {
        Log.i("NoticeDialog", "isNotRemindAgainChecked mIsNotRemindAgain " + notRemindAgain);
        return notRemindAgain;
    }

    @Override
    public void dismissNow() {
        // Clearing these fields turns later title and link setter calls into no-ops; the checkbox
        // listener is removed before unchecking so setChecked(false) neither vibrates nor rewrites
        // the flag.
        cancelListener = null;
        confirmListener = null;
        linkView = null;
        titleView = null;
        if (notRemindCheckBox != null) {
            notRemindCheckBox.setOnCheckedChangeListener(null);
            notRemindCheckBox.setChecked(false);
            notRemindCheckBox = null;
        }
        notRemindAgain = false;
        if (getDialogManager() != null) {
            getDialogManager().releaseDialog("notice");
        }
        Log.i("NoticeDialog", "dismissNow " + this);
        dismissInternal(false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("NoticeDialog", "onConfigurationChanged " + this);
        updateLayoutSize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("NoticeDialog", "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.noticeLayout, container, false);
    }
}
