package app.stream.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aliyun.wuying.sdlog.Log;

import app.ids.LayoutIds;
import app.ids.ResourceIds;

import androidx.fragment.app.DialogFragment;

/**
 * Notice with a title, message and one action. Its texts are fixed when constructed and kept in
 * its arguments, so the dialog comes back with them when its activity is recreated.
 */
public class QuotaInsufficientDialog extends DialogFragment {
    public TextView titleView;

    public TextView messageView;

    public TextView actionButton;

    public String title;

    public String message;

    public String buttonText;

    /**
     * The fragment framework's constructor when it recreates the dialog; the texts come from the
     * arguments.
     */
    public QuotaInsufficientDialog() {
    }

    /**
     * Texts are kept in the arguments only; each time the view is created they are read into the
     * fields and applied.
     */
    public QuotaInsufficientDialog(String title, String message, String buttonText) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putString("buttonText", buttonText);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("QuotaInsufficientDialog", "onCreateView " + this);
        // ColorDrawable(0) is fully transparent, so only the inflated layout is visible.
        this.requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.requireDialog().setCanceledOnTouchOutside(false);
        this.requireDialog().setCancelable(false);
        return inflater.inflate(LayoutIds.dialogQuotaInsufficient, container, false);
    }

    @Override
    public void onDestroyView() {
        Log.d("QuotaInsufficientDialog", "#onDestroyView " + this);
        super.onDestroyView();
        // Cleared after super so the destroyed views are not held. onViewCreated looks them up
        // again.
        this.titleView = null;
        this.messageView = null;
        this.actionButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("QuotaInsufficientDialog", "#onViewCreated " + this);
        super.onViewCreated(view, savedInstanceState);
        this.titleView = (TextView) view.findViewById(ResourceIds.quotaTitle);
        this.messageView = (TextView) view.findViewById(ResourceIds.quotaMessage);
        this.actionButton = (TextView) view.findViewById(ResourceIds.quotaAction);
        this.title = requireArguments().getString("title");
        this.message = requireArguments().getString("message");
        this.buttonText = requireArguments().getString("buttonText");
        // The lookups assume the layout has all three views. A missing one fails here with a null
        // reference.
        this.titleView.setText(this.title);
        this.messageView.setText(this.message);
        this.actionButton.setText(this.buttonText);
        this.actionButton.setOnClickListener(this::onActionClick);
    }

    private void onActionClick(View v) {
        this.dismissAllowingStateLoss();
    }
}
