package app.input;

import android.os.Build;

public class RelativeMouseSupport {
    /**
     * Pointer capture (relative mouse) exists from Android O.
     */
    public static boolean isRelativeMouseEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
