/*
 * Shows a guide dialog with cancel and confirm buttons. Either button vibrates and closes the
 * dialog, and only the confirm button notifies the registered listener.
 */
package app.stream.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.sdlog.Log;

public class FloatWindowGuideDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Receives the confirm event. It may be null, in which case a click only closes the dialog.
     */
    public GuideConfirmListener guideListener;

    public interface GuideConfirmListener {
        void onGuideConfirmed();
    }

    @Override
    public void initContent() {
        setChildClickListener(ResourceIds.floatGuideCancelButton, this);
        setChildClickListener(ResourceIds.floatGuideConfirmButton, this);
    }

    /**
     * Returns null without showing anything when the manager has no fragment manager. Otherwise it
     * shows the dialog synchronously and returns it.
     */
    public FloatWindowGuideDialog show(DialogManager dialogManager) {
        if (dialogManager.getFragmentManager() == null) {
            return null;
        }
        super.showNow(dialogManager.getFragmentManager(), "FloatWindowGuideDialog");
        Log.i("FloatWindowGuideDialog", "show " + this);
        return this;
    }


    @Override
    public void dismissNow() {
        Log.i("FloatWindowGuideDialog", "dismissNow " + this);
        if (getDialogManager() != null) {
            // Frees the manager's slot under "float_view_guide" before tearing down, so that key
            // can be shown again later.
            getDialogManager().releaseDialog("float_view_guide");
        }
        dismissInternal(false);
    }

    @Override
    public void onClick(View view) {
        StreamMenuUtil.vibrateFeedback();
        int id = view.getId();
        // Dismisses before the listener check, so both buttons always close the dialog even when
        // nothing is registered.
        this.dismissNow();
        if (null == guideListener) {
            return;
        }
        if (id == ResourceIds.floatGuideConfirmButton) {
            guideListener.onGuideConfirmed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("FloatWindowGuideDialog", "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.floatWindowGuide, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("FloatWindowGuideDialog", "onDestroy " + this);
    }
    
}
