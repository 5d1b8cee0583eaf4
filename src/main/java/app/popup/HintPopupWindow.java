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
 * A hint bubble shown beside an anchor (help icons of the control panel, scale and resolution tips).
 */
public class HintPopupWindow extends PopupWindow {
    public final TextView hintText;
    public final DialogManager dialogManager;

    public HintPopupWindow(Context context, DialogManager dialogManager) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.dialogManager = dialogManager;
        hintText = new TextView(context);
        setContentView(hintText);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        setFocusable(false);
    }

    /** Shows the popup to the right of the anchor, level with it, offset by the given pixels. */
    public void showAtHorizontal(View anchor, int offset) {
        showAsDropDown(anchor, anchor.getWidth() + offset, -anchor.getHeight());
    }
}
