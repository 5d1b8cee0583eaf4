/*
 * Shows a white text bubble, its size fixed at construction and its text centred. The bubble takes
 * no touches, and a caller places it relative to a parent view.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.stream.dialog.DialogManager;

/**
 * The key preview of the portrait keyboard: a text bubble of a fixed size placed over the key.
 */
public class TextPopupWindow extends PopupWindow {
    public final TextView textView;
    public final DialogManager dialogManager;

    public TextPopupWindow(Context context, DialogManager dialogManager, int width, int height) {
        super(width, height);
        this.dialogManager = dialogManager;
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        setContentView(textView);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Touches are not taken by the popup, so they reach the keys beneath it.
        setTouchable(false);
    }

    public void showAtPosition(View parent, int gravity, int x, int y) {
        // Gravity and offsets go straight to PopupWindow.showAtLocation, so x and y count from the
        // edge that gravity names.
        showAtLocation(parent, gravity, x, y);
    }
}
