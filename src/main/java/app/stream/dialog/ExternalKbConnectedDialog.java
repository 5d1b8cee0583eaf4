/*
 * Shows a notice sized to 40% of the screen's long side, with a button that closes it and a button
 * that stores false under "external_keyboard_connected_reminder" and then closes it. showFor shows
 * it synchronously through the DialogManager's fragment manager. initContent sizes the notice and
 * binds both buttons, and onConfigurationChanged sizes it again the same way. Each close goes
 * through dismissNow, which releases the "external_keyboard_connected" entry in the DialogManager
 * before dismissing.
 */
package app.stream.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.cache.SharedPrefStore;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.sdlog.Log;

public class ExternalKbConnectedDialog extends BaseDialog {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ExternalKBConnectedDialog", "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.externalKeyboardConnectedDialog, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("ExternalKBConnectedDialog", "onConfigurationChanged " + this);
        // Same sizing as initContent, e.g. a long side of 2400 gives pendingFlags 960, passed as
        // setMoveViewSize(960, 0).
        pendingWidth = ScreenSizeUtil.longSide;
        pendingFlags = (int) ((pendingWidth) * 0.4);
        setMoveViewSize(pendingFlags, 0);
    }

    @Override
    public void dismissNow() {
        Log.i("ExternalKBConnectedDialog", "dismissNow " + this);
        DialogManager dialogManager = getDialogManager();
        if (dialogManager != null) {
            // Released before dismissing so the manager no longer holds this dialog; dismissal
            // still happens without a manager.
            dialogManager.releaseDialog("external_keyboard_connected");
        }
        dismissInternal(false);
    }

    public void bindDismissButton() {
        // Binds nothing while the dialog is not built or its layout has no such button.
        if (dialog != null && dialog.findViewById(ResourceIds.dismissButton) != null) {
            dialog.findViewById(ResourceIds.dismissButton).setOnClickListener(this::onDismissClick);
        }
    }

    private void onDismissClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        dismissNow();
    }

    public void bindNeverShowButton() {
        if (dialog != null && dialog.findViewById(ResourceIds.neverRemindButton) != null) {
            dialog.findViewById(ResourceIds.neverRemindButton).setOnClickListener(this::onNeverShowClick);
        }
    }

    private void onNeverShowClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        // Stored before dismissing, so the choice is kept even though the dialog then closes.
        SharedPrefStore.getInstance().putBoolean2("external_keyboard_connected_reminder",false);
        dismissNow();
    }

    @Override
    public void initContent() {
        pendingWidth = ScreenSizeUtil.longSide;
        pendingFlags = (int) ((pendingWidth) * 0.4);
        setMoveViewSize(pendingFlags, 0);

        bindDismissButton();
        bindNeverShowButton();
    }

    public ExternalKbConnectedDialog showFor(DialogManager controller) {
        // Returns null without showing when no fragment manager exists; showNow commits right
        // away, unlike show.
        if (controller.getFragmentManager() == null) return null;

        super.showNow(controller.getFragmentManager(), "ExternalKBConnectedDialog");
        Log.i("ExternalKBConnectedDialog", "show " + this);
        return this;
    }
}
