/*
 * Works out a screen size and dots-per-inch pair for an activity and passes them to
 * ScreenSizeUtil.updateScreenSize. In multi-window mode it converts the configuration's dp size to
 * pixels and passes a horizontal padding of 77. Otherwise every path reads real display metrics
 * and passes a padding of -1. Manufacturers in displayOverrideManufacturers always get the default
 * display. Everyone else gets the first usable non-default display, or the default display when
 * none qualifies.
 */
package app.input;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.aliyun.wuying.sdlog.Log;

/**
 * Only a static entry point and a static list, so it is never instantiated in the shown code.
 */
public class ScreenSizeUtil2 {

    // Manufacturers for which the default display size is always used
    public static final String[] displayOverrideManufacturers = new String[] {
            "xiaomi"
    };

    /**
     * assemble display info and pass it to ScreenSizeUtil
     *
     * @param activity  the activity whose screen size is updated
     * @param newConfig activity's new config info, used in multi window mode
     */
    public static void updateScreenSize(Activity activity,
            Configuration newConfig) {
        // check multi window mode
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                && activity.isInMultiWindowMode()) {
            // In multi-window mode, use the window size
            final int rawWidth = newConfig.screenWidthDp;
            final int rawHeight = newConfig.screenHeightDp;
            final float scale = activity.getResources().getDisplayMetrics().density;
            // Worked example: screenWidthDp 400 at density 2.75 gives 1100.0, and the int cast
            // gives 1100; any fraction is truncated.
            final int screenWidth = (int) (rawWidth * scale);
            final int screenHeight = (int) (rawHeight * scale);
            // Physical dots per inch, not the density scale above, are what go to ScreenSizeUtil
            // in the density slots.
            final float density = activity.getResources().getDisplayMetrics().xdpi;
            final float yDensity = activity.getResources().getDisplayMetrics().ydpi;
            // Only this branch passes a real padding; both real-metrics branches below pass -1.
            int hPadding = 77;
            ScreenSizeUtil.updateScreenSize(activity, screenWidth, screenHeight, density, yDensity,
                    hPadding);
            Log.i("UpdateScreenSizeUtil", "#updateScreenSize multi window size: " + screenWidth
                    + "x" + screenHeight
                    + " padding: " + 77);
        } else {
            // check the current device's manufacturer,use default display size for some custom manufacturers
            WindowManager windowManager = (WindowManager) activity
                    .getSystemService(Context.WINDOW_SERVICE);
            boolean useDefaultDisplay = false;
            final DisplayMetrics displaySize = new DisplayMetrics();
            for (String manufacturer : displayOverrideManufacturers) {
                // Both sides are lower-cased, so the match ignores case, but it must equal the
                // whole manufacturer string.
                if (manufacturer.toLowerCase().equals(Build.MANUFACTURER.toLowerCase())) {
                    useDefaultDisplay = true;
                    break;
                }

            }
            if (useDefaultDisplay) {
                // Real metrics give the full display size rather than the size left for the
                // window.
                windowManager.getDefaultDisplay().getRealMetrics(displaySize);
                ScreenSizeUtil.updateScreenSize(activity, displaySize.widthPixels,
                        displaySize.heightPixels, displaySize.xdpi,
                        displaySize.ydpi, -1);
                Log.i("UpdateScreenSizeUtil", "#updateScreenSize default display size: "
                        + displaySize.widthPixels
                        + "x" + displaySize.heightPixels);
                // Returning here skips the external-display search, so listed manufacturers never
                // report an external display.
                return;
            }

            // If external display exists, then the final result is the external display size.
            Display externalDisplay = null;
            // DisplayManager exists only from this API level; on older devices externalDisplay
            // stays null and the default display is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final DisplayManager displayManager = (DisplayManager) activity
                        .getSystemService(Context.DISPLAY_SERVICE);
                if (displayManager != null) {
                    Display[] displays = displayManager.getDisplays();
                    Log.i("UpdateScreenSizeUtil", "Total displays: " + displays.length);

                    for (Display display : displays) {
                        // Every display is logged before filtering, so the log shows the
                        // candidates even when none is chosen.
                        Log.i("UpdateScreenSizeUtil", "Display ID: " + display.getDisplayId() +
                                ", Name: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? display.getName() : "N/A") +
                                ", State: " + display.getState());

                        // The default display is never a candidate; the first non-default display
                        // that passes the checks wins and ends the loop.
                        if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // Displays whose name contains screencapture are logged and passed
                                // over, and the loop keeps looking.
                                if (display.getName().toLowerCase().contains("screencapture")) {
                                    Log.i("UpdateScreenSizeUtil", "is virtual screen");
                                } else {
                                    // A display that is not in STATE_ON is skipped without a log
                                    // line.
                                    if (display.getState() == Display.STATE_ON) {
                                        externalDisplay = display;
                                        Log.i("UpdateScreenSizeUtil", "External display is ON");
                                        break;
                                    }
                                }
                            } else {
                                // Below KitKat there is no name or state check, so the first
                                // non-default display is taken.
                                externalDisplay = display;
                                break;
                            }
                        }
                    }
                }
            }
            if (externalDisplay != null) {
                externalDisplay.getRealMetrics(displaySize);
                ScreenSizeUtil.updateScreenSize(activity, displaySize.widthPixels,
                        displaySize.heightPixels, displaySize.xdpi,
                        displaySize.ydpi, -1);
                Log.i("UpdateScreenSizeUtil", "#updateScreenSize external display size: "
                        + displaySize.widthPixels
                        + "x" + displaySize.heightPixels);
            } else {
                // Fallback when no non-default display qualified or DisplayManager was
                // unavailable.
                windowManager.getDefaultDisplay().getRealMetrics(displaySize);
                ScreenSizeUtil.updateScreenSize(activity, displaySize.widthPixels,
                        displaySize.heightPixels, displaySize.xdpi,
                        displaySize.ydpi, -1);
                Log.i("UpdateScreenSizeUtil", "#updateScreenSize default display size: "
                        + displaySize.widthPixels
                        + "x" + displaySize.heightPixels);
            }
        }
    }

}
