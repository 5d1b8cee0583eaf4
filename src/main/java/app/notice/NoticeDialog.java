/*
 * Shows a message dialog with a title, content text and primary and secondary buttons, sized to
 * 40% of the longer screen side. A caller shows it with showWithHost first and then sets texts and
 * the primary listener, since the text setters do nothing until initViews has found the views.
 * Clicking either button runs that button's listener, if any, and then dismisses the dialog.
 */
package app.notice;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.aliyun.wuying.sdlog.Log;

import app.filetransfer2.GestureListener;
import app.filetransfer2.LayoutIds;
import app.filetransfer2.NoticeIds;

public class NoticeDialog extends BaseDialog {
    public TextView contentText;
    public TextView primaryButton;
    public TextView titleText;
    public TextView secondaryButton;
    public OnSecondaryClickListener secondaryListener;
    public OnPrimaryClickListener primaryListener;


    /**
     * Dismissal follows whether or not a listener is set; onPrimaryClicked does the same for the
     * primary button.
     */
    private void onSecondaryClicked(View view) {
        if (secondaryListener != null) {
            secondaryListener.onClick();
        }
        dismissNow();
    }

    private void onPrimaryClicked(View view) {
        if (primaryListener != null) {
            primaryListener.onClick();
        }
        dismissNow();
    }

    @Override
    public void initViews() {
        applyNoticeWidth();
        titleText = (TextView) findViewInRoot(NoticeIds.titleText);
        contentText = (TextView) findViewInRoot(NoticeIds.contentText);
        primaryButton = (TextView) findViewInRoot(NoticeIds.primaryButton);
        secondaryButton = (TextView) findViewInRoot(NoticeIds.secondaryButton);
        bindPrimaryButton();
        bindSecondaryButton();
    }

    /**
     * Leaves the button without a handler when the layout lacks it.
     */
    public void bindSecondaryButton() {
        if (findViewInRoot(NoticeIds.secondaryButton) == null) {
            return;
        }
        findViewInRoot(NoticeIds.secondaryButton).setOnClickListener(this::onSecondaryClicked);
    }

    public void bindPrimaryButton() {
        if (findViewInRoot(NoticeIds.primaryButton) == null) {
            return;
        }
        findViewInRoot(NoticeIds.primaryButton).setOnClickListener(this::onPrimaryClicked);
    }

    public void setSecondaryHidden(boolean hidden) {
        if (secondaryButton == null) {
            return;
        }
        secondaryButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void setPrimaryButtonText(String text) {
        if (primaryButton == null) {
            return;
        }
        primaryButton.setText(text);
    }

    public void setContentText(String text) {
        if (contentText == null) {
            return;
        }
        contentText.setText(text);
    }

    public void setPrimaryListener(OnPrimaryClickListener listener) {
        this.primaryListener = listener;
    }

    public void setTitleText(String text) {
        if (titleText == null) {
            return;
        }
        // A null or empty title hides the title view rather than leaving a blank line.
        if (text != null && !text.isEmpty()) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(text);
        } else {
            titleText.setVisibility(View.GONE);
        }
    }

    /**
     * Sets touchHandler before showing so events are forwarded at once; failures while showing are
     * caught and logged in BaseDialog.showNow.
     */
    public NoticeDialog showWithHost(GestureListener gestureHandler, FragmentManager fm) {
        touchHandler = gestureHandler;
        super.showNow(fm, "NoticeDialog");
        Log.i("NoticeDialog", "show " + this);
        return this;
    }

    /**
     * Uses 40% of the longer side, truncated, so 2400 px gives 960 px; the height stays as laid
     * out.
     */
    public final void applyNoticeWidth() {
        baseSideLength = maxSideLength;
        dialogWidth = (int) (baseSideLength * 0.4);
        setMoveLayoutSize(dialogWidth, 0);
    }

    @Override
    public void dismissNow() {
        // Clears the listeners and text views first, so setTitleText and setContentText become
        // no-ops and no stale listener runs after dismissal.
        primaryListener = null;
        secondaryListener = null;
        titleText = null;
        contentText = null;
        Log.i("NoticeDialog", "dismissNow " + this);
        super.dismissNow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("NoticeDialog", "onConfigurationChanged " + this);
        applyNoticeWidth();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("NoticeDialog", "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.noticeDialog, container, false);
    }

    public interface OnSecondaryClickListener {
        void onClick();
    }

    public interface OnPrimaryClickListener {
        void onClick();
    }
}
