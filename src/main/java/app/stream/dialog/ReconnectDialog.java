/*
 * Shows a reconnect notice over the stream, with a localized title, a description chosen by the
 * current desktop or app mode, and a cancel button. Back press and outside taps can't cancel it.
 * The button calls stopReconnect(true) on the session host. View references are set in
 * onViewCreated and cleared in onDestroyView.
 */
package app.stream.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.stream.AppContext;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

public class ReconnectDialog extends DialogFragment {
    public TextView titleText;
    public TextView descText;
    public TextView cancelButton;

    /**
     * Static so it can serve as the button's method-reference listener. Does nothing without a
     * session host.
     */
    public static void onReconnectClicked(View view) {
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
            streamViewActivity.stopReconnect(true);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("ReconnectDialog", "onCreateView " + this);
        // The transparent window background means only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        return inflater.inflate(LayoutIds.reconnectLayout, container, false);
    }

    @Override
    public void onDestroyView() {
        Log.d("ReconnectDialog", "#onDestroyView " + this);
        super.onDestroyView();
        // Cleared so the fragment keeps no views after its view hierarchy is destroyed.
        titleText = null;
        descText = null;
        cancelButton = null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("ReconnectDialog", "#onViewCreated " + this);
        super.onViewCreated(view, savedInstanceState);
        titleText = view.findViewById(ResourceIds.reconnectTitle);
        descText = view.findViewById(ResourceIds.reconnectDesc);
        cancelButton = view.findViewById(ResourceIds.reconnectCancel);

        titleText.setText(Intl.INSTANCE.getLocalized("reconnect.title"));
        // When the mode matches none of the four checks, the description keeps the text from the
        // layout.
        if (AppContext.functionality.isDesktopOne() || AppContext.functionality.isDesktopGroup()) {
            descText.setText(Intl.INSTANCE.getLocalized("reconnect.desktop.desc"));
        } else if (AppContext.functionality.isAppOne() || AppContext.functionality.isAppGroup()) {
            descText.setText(Intl.INSTANCE.getLocalized("reconnect.app.desc"));
        }
        cancelButton.setText(Intl.INSTANCE.getLocalized("reconnect.cancel.desc"));

        cancelButton.setOnClickListener(ReconnectDialog::onReconnectClicked);
    }
}
