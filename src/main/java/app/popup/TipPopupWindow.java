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
 * A tip bubble shown beside a control panel item.
 */
public class TipPopupWindow extends PopupWindow {
    public final TextView tipText;
    public final DialogManager dialogManager;

    public TipPopupWindow(Context context, DialogManager dialogManager) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.dialogManager = dialogManager;
        tipText = new TextView(context);
        setContentView(tipText);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        setFocusable(false);
    }

    /** Shows the popup to the right of the anchor, level with it, offset by the given pixels. */
    public void showAtHorizontal(View anchor, int offset) {
        showAsDropDown(anchor, anchor.getWidth() + offset, -anchor.getHeight());
    }
}
