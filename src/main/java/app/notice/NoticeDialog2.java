/*
 * A two-choice notice dialog whose positive and negative buttons report true or false to a
 * ResultListener and then close it, while the close button only closes it. showNotice stores the
 * gesture handler and shows the dialog through the given FragmentManager under the tag
 * "NoticeDialog". Its width is 40% of maxSideLength and is recomputed after every configuration
 * change. dismissNow drops the listener and button references, so after it runs no result is
 * reported unless setListener is called again.
 */
package app.notice;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.aliyun.wuying.sdlog.Log;

import app.filetransfer2.GestureListener;
import app.filetransfer2.LayoutIds;
import app.filetransfer2.NoticeIds;

public class NoticeDialog2 extends BaseDialog implements View.OnClickListener {
    public TextView negativeButton;
    public TextView positiveButton;
    public ResultListener listener;

    @Override
    public void initViews() {
        resizeDialog();

        // Both lookups are cast straight to TextView, so the inflated layout must hold TextViews
        // under both button ids or this throws ClassCastException.
        negativeButton = (TextView) findViewInRoot(NoticeIds.negativeButton);
        positiveButton = (TextView) findViewInRoot(NoticeIds.positiveButton);

        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        findViewInRoot(NoticeIds.closeButton).setOnClickListener(this);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public NoticeDialog2 showNotice(GestureListener touchHandler, FragmentManager activity) {
        this.touchHandler = touchHandler;
        super.show(activity, "NoticeDialog");
        Log.i("NoticeDialog", "show " + this);
        return this;
    }

    public final void resizeDialog() {
        // Example: a maxSideLength of 1999 gives dialogWidth (int)(1999 * 0.4) = 799, because the
        // cast truncates. The height passed on is always 0.
        baseSideLength = maxSideLength;
        dialogWidth = (int) (baseSideLength * 0.4);
        int dialogHeight = 0;
        setMoveLayoutSize(dialogWidth, dialogHeight);
    }

    @Override
    public void dismissNow() {
        // With these cleared, a later click that still reaches onClick finds no listener and
        // reports nothing.
        listener = null;
        negativeButton = null;
        positiveButton = null;
        Log.i("NoticeDialog", "dismissNow " + this);
        super.dismissNow();
    }

    @Override
    public void onClick(View v) {
        // Each button branch reports before calling dismissNow, because dismissNow nulls the
        // listener and reversing the order would drop the result. Clicks from any other id do
        // nothing.
        if (v.getId() == NoticeIds.closeButton ) {
            dismissNow();
        } else if (v.getId() == NoticeIds.negativeButton) {
            if (listener != null) {
                listener.onResult(false);
            }
            dismissNow();
        } else if (v.getId() == NoticeIds.positiveButton) {
            if (listener != null) {
                listener.onResult(true);
            }
            dismissNow();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("NoticeDialog", "onConfigurationChanged " + this);
        // The base class handles the change first, then the width is derived again from
        // maxSideLength.
        resizeDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i("NoticeDialog", "onCreateView @ " + this);
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View contentView = inflater.inflate(LayoutIds.headerLayout, container, false);

        return contentView;
    }

    /**
     * Receives true for the positive button and false for the negative button, and is never called
     * for the close button.
     */
    public interface ResultListener {
        void onResult(boolean result);
    }
}
