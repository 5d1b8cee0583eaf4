/*
 * Shows a notice with a title, subtitle, body text, a remind checkbox and close and confirm
 * buttons. Its width is 40% of the screen's long side. Tapping confirm, the body text or close all
 * dismiss the dialog; confirm and body also vibrate. On a configuration change only the width is
 * recomputed, and on dismissal the checkbox is unchecked and the view references are dropped.
 */
package app.stream.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.sdlog.Log;

public class NoticeDialog extends BaseDialog {

    public TextView titleView;

    public ImageView closeButton;

    public TextView subtitleView;

    public TextView bodyView;

    public TextView confirmButton;

    public CheckBox remindCheckBox;

    private void onConfirmClick(View view) {
        StreamMenuUtil.vibrateFeedback();
        dismissNow();
    }

    private void onDetailClick(View view) {
        StreamMenuUtil.vibrateFeedback();
        dismissNow();
    }

    private void onCloseClick(View view) {
        dismissNow();
    }

    @Override
    public void initContent() {
        // Width is 40% of the long side, for example 960 for a 2400-pixel side. A height of 0 is
        // passed with it.
        pendingWidth = ScreenSizeUtil.longSide;
        pendingFlags = (int) (pendingWidth * 0.4); // 以宽度为基准设置view的大小
        setMoveViewSize(pendingFlags, 0);

        subtitleView = (TextView) getChildView(ResourceIds.noticeSubtitle);
        titleView = dialog.findViewById(ResourceIds.noticeTitle);
        remindCheckBox = (CheckBox) getChildView(ResourceIds.noRemindCheckBox);
        bodyView = (TextView) getChildView(ResourceIds.noticeBodyText);
        confirmButton = (TextView) getChildView(ResourceIds.noticeConfirmButton);
        closeButton = (ImageView) getChildView(ResourceIds.closeButton);
        NoticeDialog self = this;
        closeButton.setOnClickListener((view) -> self.onCloseClick(view));
        bindDetailListener();
        bindConfirmListener();
    }

    /**
     * With a null manager nothing is shown and the dialog is still returned; with no fragment
     * manager it returns null instead.
     */
    public NoticeDialog show(DialogManager dialog) {
        if (dialog != null) {
            if (dialog.getFragmentManager() == null) {
                return null;
            }
            super.showNow(dialog.getFragmentManager(), "NoticeDialog");
            Log.i("MessageNoticeDialog", "show " + this);
        }
        return this;
    }

    /**
     * 绑定监听操作
     */
    public void bindConfirmListener() {
        // Skipped when the dialog window does not exist yet or the layout has no confirm button.
        if (dialog == null) {
            return;
        }
        if (dialog.findViewById(ResourceIds.noticeConfirmButton) != null) {
            NoticeDialog self = this;
            dialog.findViewById(ResourceIds.noticeConfirmButton).setOnClickListener((view) -> self.onConfirmClick(view));
        }
    }

    /**
     * Makes the body text clickable; it dismisses the dialog just as confirm does.
     */
    public void bindDetailListener() {
        if (dialog == null) {
            return;
        }
        if (dialog.findViewById(ResourceIds.noticeBodyText) != null) {
            NoticeDialog self = this;
            dialog.findViewById(ResourceIds.noticeBodyText).setOnClickListener((view) -> self.onDetailClick(view));
        }
    }


    @Override
    public void dismissNow() {
        subtitleView = null;
        titleView = null;
        // The checkbox is unchecked before its reference is dropped, and the method returns
        // without persisting its state.
        if (null != remindCheckBox) {
            remindCheckBox.setChecked(false);
            remindCheckBox = null;
        }
        Log.i("MessageNoticeDialog", "dismissNow " + this);
        dismissInternal(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("MessageNoticeDialog", "onConfigurationChanged " + this);
        // The view is kept and only the width is recomputed from the new long side.
        pendingWidth = ScreenSizeUtil.longSide;
        pendingFlags = (int) (pendingWidth * 0.4); // 以宽度为基准设置view的大小
        setMoveViewSize(pendingFlags, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("MessageNoticeDialog", "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.notice, container, false);
    }

}
