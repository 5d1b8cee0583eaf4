/*
 * Static screen metrics and device flags, shared across the stream screen. updateScreenSize
 * refreshes sizes, orientation, diagonal class, padding and navigation bar height. The scale
 * helpers turn design sizes into pixels from those sides, and fall back to plain density until
 * sizes are known. deviceType and the other flags are only read here, through isTablet; other code
 * sets them.
 */
package app.input;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Screen size and device class of the stream screen, filled by StreamViewLauncher.start and
 * ScreenSizeUtil2.updateScreenSize.
 */
public class ScreenSizeUtil {
    public static int screenWidth;
    public static int screenHeight;
    public static int longSide;
    public static int shortSide;
    public static int customWidth;
    public static int padding;
    public static int paddingPixels;
    public static int navBarHeight;
    /**
     * 0 phone, 1 tablet.
     */
    public static int deviceType = 0;
    public static boolean deviceChecked = false;
    public static boolean largeScreen = false;
    public static boolean extraLargeScreen = false;
    public static boolean forceTablet = false;
    public static boolean isBigScreen = false;
    public static boolean isLandscape = false;

    public static boolean isTablet() {
        return deviceType == 1;
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel for positive sizes: 10 dp at
        // density 2.75 is 27.5 + 0.5, giving 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Scales a size given for a 360 dp wide phone to the short side of this screen.
     */
    public static int scaleWidthPx(float dp) {
        if (shortSide <= 0) {
            return dpToPx(dp);
        }
        // Example: shortSide 1080 and 16 dp give 16 × 1080 / 360 = 48 px; before updateScreenSize
        // runs, shortSide is 0 and plain density conversion is used instead.
        return (int) (dp * shortSide / 360f + 0.5f);
    }

    public static int scaleHeightPx(float dp) {
        if (longSide <= 0) {
            return dpToPx(dp);
        }
        // Same scaling against a 640 reference long side, with the same fallback while longSide is
        // unset.
        return (int) (dp * longSide / 640f + 0.5f);
    }

    public static int getDialogWindowWidth(float dp) {
        return scaleWidthPx(dp);
    }

    /**
     * hPadding below 0 keeps the padding computed at launch.
     */
    public static void updateScreenSize(Activity activity, int width, int height, float xdpi, float ydpi, int hPadding) {
        screenWidth = width;
        screenHeight = height;
        longSide = Math.max(width, height);
        shortSide = Math.min(width, height);
        isLandscape = width > height;
        // The diagonal is in inches from pixels over dpi: 2560×1600 at 160 dpi gives 16 and 10
        // inches, about 18.9, so isBigScreen becomes true.
        double diagonal = Math.sqrt(Math.pow(width / xdpi, 2.0) + Math.pow(height / ydpi, 2.0));
        isBigScreen = diagonal > 14.0;
        // A negative hPadding keeps the stored launch padding instead of overwriting it.
        paddingPixels = hPadding >= 0 ? hPadding : padding;
        // The system dimen is looked up by name; if the platform lacks it, the id is 0 and the
        // height is taken as 0.
        int resId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        navBarHeight = resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }
}
