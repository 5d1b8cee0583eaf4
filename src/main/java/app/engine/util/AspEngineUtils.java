/*
 * Static device helpers: screen-size and brand checks built on build properties, display metrics
 * and input event fields, plus string read/write through a private SharedPreferences file named
 * aspengine. The Harmony check stores the result of its reflective lookup in osBrand and reuses it
 * while it is non-null.
 */
package app.engine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;

public class AspEngineUtils {

    /**
     * Null until looked up; set to an empty string when the reflective call fails, so a failure is
     * not retried.
     */
    public static String osBrand;

    public static long timestamp;

    public static boolean isBigScreen(Context mContext) {
        boolean isBigScreen = false;
        // A null context skips measurement and reports false.
        if (mContext != null) {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // Width and height in inches; the int pixel count is divided by a float dpi, so this
            // is floating-point division.
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            // 屏幕尺寸
            double screenInches = Math.sqrt(x + y);
            // E.g. 3840x2160 pixels at 80 dpi on both axes gives 48 by 27 inches and a diagonal of
            // sqrt(2304 + 729) ≈ 55.1.
            Logger.logInfo("AspEngineUtils", "screen size : " + screenInches);
            if (screenInches > 20) {
                // 大于20英寸则为大屏
                isBigScreen = true;
            }
        }
        Logger.logInfo("AspEngineUtils", "this is a big screen device, isBigScreen: " + isBigScreen);
        return isBigScreen;
    }

    public static boolean isBrand(String brand) {
        return android.os.Build.BRAND.equalsIgnoreCase(brand);
    }

    public static boolean isHarmonyOs() {
        // Only these two brands are probed; any other brand returns false without touching
        // osBrand.
        if (!isBrand("HUAWEI") && !isBrand("HONOR")) {
            return false;
        }
        if (osBrand != null) {
            return "harmony".equals(osBrand);
        } else {
            try {
                Class clz = Class.forName("com.huawei.system.BuildEx");
                // The brand string comes from a vendor system class found by reflection; any
                // exception, including the class being absent, lands in the catch below.
                osBrand = (String) clz.getMethod("getOsBrand").invoke(clz);
                return "harmony".equals(osBrand);
            } catch (Exception e) {
                osBrand = "";
                Logger.logWarning("AspEngineUtils", "can not invoke getOsBrand.");
                return false;
            }
        }
    }

    public static boolean isApi14OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isXiaomi() {
        return isBrand("XIAOMI");
    }

    public static boolean isHongHeScreen() {
        if (Build.MANUFACTURER.contains("XBH")) {
            Logger.logInfo("AspEngineUtils", "isHongHeScreen");
            return true;
        }
        return false;
    }

    /**
     * XBH screens report their touch panel as a mouse driven by fingers.
     */
    public static boolean isFingerMouseDevice() {
        return isHongHeScreen();
    }

    /**
     * Desktop mode draws its own cursor and hides the system pointer, which needs PointerIcon
     * (API 24).
     */
    public static boolean isDesktopModeUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public static boolean isFingerMouseEvent(MotionEvent event) {
        // Source must equal SOURCE_MOUSE exactly, and only the first pointer's tool type is
        // checked.
        if (event.getSource() == InputDevice.SOURCE_MOUSE && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            return true;
        } else {
            return false;
        }
    }

    public static String getPreference(Context context, String key, String defaultVal) {
        // Null context or a null or empty key returns the default without opening preferences.
        if (context == null || TextUtils.isEmpty(key)) {
            return defaultVal;
        }
        String ret = defaultVal;
        SharedPreferences preference = context.getSharedPreferences("aspengine", Context.MODE_PRIVATE);
        if (preference != null) {
            ret = preference.getString(key, defaultVal);
        }
        return ret;
    }

    public static boolean putPreference(Context context, String key, String value) {
        // Empty values are rejected, so this cannot store an empty string.
        if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return false;
        }
        boolean ret = false;
        SharedPreferences preferences = context.getSharedPreferences("aspengine", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // apply writes asynchronously, so true means the edit was queued, not that it reached
            // disk.
            editor.apply();
            ret = true;
        }
        return ret;
    }
}
