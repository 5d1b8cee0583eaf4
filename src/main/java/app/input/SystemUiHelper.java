/*
 * Puts a dialog's own window into sticky immersive mode, since the dialog window does not inherit
 * the activity's system UI flags.
 */
package app.input;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * Hides the system bars over a dialog window, as the stream screen does.
 */
public class SystemUiHelper {
    public final Dialog dialog;

    public SystemUiHelper(Dialog dialog) {
        this.dialog = dialog;
    }

    public void setSystemBarState() {
        // Alias of hideSystemUi; both apply the same flags.
        hideSystemUi();
    }

    public void hideSystemUi() {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // With IMMERSIVE_STICKY, a swipe shows the bars only for a moment before they hide
            // again, with no call needed to restore them.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
