package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.stream.dialog.DialogManager;

/**
 * The control panel's more menu; closing it runs dismissCallback.
 */
public class PowerMenuPopupWindow extends PopupWindow {
    public Runnable dismissCallback;
    public final TextView menuText;
    public final DialogManager dialogManager;

    public PowerMenuPopupWindow(Context context, DialogManager dialogManager) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.dialogManager = dialogManager;
        menuText = new TextView(context);
        setContentView(menuText);
        setOnDismissListener(() -> {
            if (dismissCallback != null) {
                dismissCallback.run();
            }
        });
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        setFocusable(false);
    }

    /** Shows the popup to the right of the anchor, level with it, offset by the given pixels. */
    public void showAtHorizontal(View anchor, int offset) {
        showAsDropDown(anchor, anchor.getWidth() + offset, -anchor.getHeight());
    }
}
