/*
 * Shows the list of multi-finger gestures that GesturesGuideDialog opens under
 * "gestures_guide_list". The dialog ignores touches outside it, turns each finished tap on its
 * root into a click with haptic feedback, and pads its content according to orientation. The close
 * button releases that same slot before dismissing. On a configuration change it re-inflates the
 * layout and reruns initContent.
 */
package app.stream.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.sdlog.Log;

public class GesturesGuideListDialog extends BaseDialog {

    private void onCloseClick(View view) {
        StreamMenuUtil.vibrateFeedback();
        dismissNow();
    }

    @Override
    public void initContent() {
        // Touches outside the dialog do not close it, so the close button is the only way out.
        this.cancelOnTouchOutside = false;
        ConstraintLayout content = (ConstraintLayout) getChildView(ResourceIds.guideContentLayout);
        View cancelButton = getChildView(ResourceIds.closeButton);
        // Every touch on the root is consumed; each finished tap becomes a click with haptic feedback.
        setRootTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                StreamMenuUtil.vibrateFeedback();
                view.performClick();
            }
            return true;
        });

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
    }

    public GesturesGuideListDialog show(DialogManager dialog) {
        if (dialog.getFragmentManager() == null) {
            return null;
        }
        super.showNow(dialog.getFragmentManager(), "GesturesGuideListDialog");
        Log.i("GesturesGuideListDialog", "show " + this);
        return this;
    }

    /**
     * Releasing "gestures_guide_list" frees the key that GesturesGuideDialog uses to open this
     * dialog, so it can be opened again.
     */
    @Override
    public void dismissNow() {
        if (getDialogManager() != null) {
            getDialogManager().releaseDialog("gestures_guide_list");
        }
        dismissInternal(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("GesturesGuideListDialog", "onConfigurationChanged " + this);
        // A new view is inflated for the new configuration; initContent then reapplies the
        // outside-touch setting, padding and listeners to it.
        View view = LayoutInflater.from(dialog.getContext()).inflate(LayoutIds.gesturesGuideList, null);
        bindRootView(view);
        dialog.setContentView(view);
        initContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.gesturesGuideList, container, false);
    }
}
