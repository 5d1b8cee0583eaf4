/*
 * Static helpers for the stream screen. The menu builders read the session host's DesktopInfo and
 * AppContext's functionality switches, and from them build lists of localized titles and lists of
 * drawable ids. The other helpers cover vibration feedback, toasts, a device-brand check, status
 * bar height and storage permission. Every menu builder casts AppContext's sessionHost to
 * StreamViewActivity, so it may only run while that host is such an activity; otherwise the cast
 * throws. Each title builder and its icon builder test the same conditions in the same order, so
 * the two lists have equal length and matching positions. Editing one without the other shifts
 * every later entry. Nothing is cached: each call rebuilds its list from live values.
 */
package app.stream.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.ids.DrawableIds;
import app.stream.AppContext;
import app.cache.SharedPrefStore;
import app.stream.ui.DesktopInfo;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Has no fields; every method is static and reads shared state only from AppContext and
 * SharedPrefStore.
 */
public class StreamMenuUtil {

    /**
     * Entries come in a fixed order: immersive-only entries first, then the shared toggles,
     * gesture guide, file transfer and the key combinations. Example: immersive off, DesktopInfo
     * null, every functionality switch on, streaming ready, session inactive. That gives control
     * manager, performance information, touch mode, virtual keyboard, gesture guide and file
     * transfer, six entries. The shortcut key and both key combinations are absent.
     */
    public static List<String> getMenuTitles(boolean isImmersivePatternOn) {
        List<String> titles = new ArrayList<>();
        // DesktopInfo is read once, so the toggles below all see the same snapshot, while the
        // streaming checks further down query the host again.
        DesktopInfo desktopInfo =  ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();
        if (isImmersivePatternOn) {
            // A toggle counts as on when DesktopInfo is absent, the field is null, or the field
            // equals "on". Only some other explicit value hides the entry. The comparison is
            // case-sensitive, so "ON" hides it.
            if (desktopInfo == null || desktopInfo.wuyingAssistant == null || desktopInfo.wuyingAssistant.equals("on")) {
                titles.add(Intl.INSTANCE.getLocalized("wyxy"));
            }
            if (desktopInfo == null || desktopInfo.desktopManager == null || desktopInfo.desktopManager.equals("on") ) {
                titles.add(Intl.INSTANCE.getLocalized("cloud.desktop.manager"));
            }
            // Needs both the functionality switch and the DesktopInfo toggle. The nested form
            // keeps the default-to-shown rule: missing info or a null field still adds the entry.
            if (AppContext.functionality.isControlManagerEnabled()) {
                if (desktopInfo != null && desktopInfo.wuyingKeeper != null) {
                    if (desktopInfo.wuyingKeeper.equals("on")) {
                        titles.add(Intl.INSTANCE.getLocalized("control.manger"));
                    }
                } else {
                    titles.add(Intl.INSTANCE.getLocalized("control.manger"));
                }
            }
            if (desktopInfo == null || desktopInfo.statusMonitor == null || desktopInfo.statusMonitor.equals("on")) {
                titles.add(Intl.INSTANCE.getLocalized("control.performance.information"));
            }
            // The touch mode, virtual keyboard and shortcut key entries depend only on
            // AppContext.functionality, never on DesktopInfo.
            if (AppContext.functionality.isTouchModeEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("control.touch.mode"));
            }
            if (AppContext.functionality.isVirtualKeyboardEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("control.virtual.keyboard"));
            }
            if (AppContext.functionality.isShortcutKeyEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("control.virtual.shortcut.key"));
            }
        } else {
            if (AppContext.functionality.isControlManagerEnabled()) {
                if (desktopInfo != null && desktopInfo.wuyingKeeper != null) {
                    if (desktopInfo.wuyingKeeper.equals("on")) {
                        titles.add(Intl.INSTANCE.getLocalized("control.manger"));
                    }
                } else {
                    titles.add(Intl.INSTANCE.getLocalized("control.manger"));
                }
            }
            if (desktopInfo == null || desktopInfo.statusMonitor == null || desktopInfo.statusMonitor.equals("on")) {
                titles.add(Intl.INSTANCE.getLocalized("control.performance.information"));
            }
            if (AppContext.functionality.isTouchModeEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("control.touch.mode"));
            }
            if (AppContext.functionality.isVirtualKeyboardEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("control.virtual.keyboard"));
            }
        }
        if (AppContext.functionality.isGestureGuideEnabled()) {
            titles.add(Intl.INSTANCE.getLocalized("gesture.guide"));
        }
        // File transfer appears only when isStreamingReady holds. If isSessionActive is also true,
        // the label gets a "/NA" suffix. The icon builders still add a single icon in both cases.
        if (((StreamViewActivity)AppContext.getInstance().sessionHost).isStreamingReady()) {
            if (((StreamViewActivity) AppContext.getInstance().sessionHost).isSessionActive()) {
                titles.add(Intl.INSTANCE.getLocalized("file.transfer") + "/NA");
            } else {
                titles.add(Intl.INSTANCE.getLocalized("file.transfer"));
            }
        }
        // Unlike the other toggles, this one defaults to hidden. It needs a non-null DesktopInfo
        // whose field is exactly "on".
        if (desktopInfo != null &&
                desktopInfo.safeMenu != null && desktopInfo.safeMenu.equals("on")) {
            titles.add(Intl.INSTANCE.getLocalized("combination.key.ctrl.alt.del"));
        }
        // Added last, so in immersive mode it is always the final entry.
        if (isImmersivePatternOn) {
            titles.add(Intl.INSTANCE.getLocalized("combination.key.ctrl.shift.esc.des"));
        }
        return titles;
    }
    /**
     * Same entries, order and conditions as getMenuTitles. The one difference is the file transfer
     * label during an active session, which uses the "file.transferring" key before the "/NA"
     * suffix.
     */
    public static List<String> getFullMenuTitles(boolean isImmersivePatternOn) {
        List<String> titles = new ArrayList<>();
        DesktopInfo desktopInfo =  ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();
        if (isImmersivePatternOn) {
            if (desktopInfo == null || desktopInfo.wuyingAssistant == null || desktopInfo.wuyingAssistant.equals("on")) {
                titles.add(Intl.INSTANCE.getLocalized("wyxy"));
            }
            if (desktopInfo == null || desktopInfo.desktopManager == null || desktopInfo.desktopManager.equals("on") ) {
                titles.add(Intl.INSTANCE.getLocalized("cloud.desktop.manager"));
            }
            if (AppContext.functionality.isControlManagerEnabled()) {
                if (desktopInfo != null && desktopInfo.wuyingKeeper != null) {
                    if (desktopInfo.wuyingKeeper.equals("on")) {
                        titles.add(Intl.INSTANCE.getLocalized("control.manger"));
                    }
                } else {
                    titles.add(Intl.INSTANCE.getLocalized("control.manger"));
                }
            }
            if (desktopInfo == null || desktopInfo.statusMonitor == null || desktopInfo.statusMonitor.equals("on")) {
                titles.add(Intl.INSTANCE.getLocalized("control.performance.information"));
            }
            if (AppContext.functionality.isTouchModeEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("control.touch.mode"));
            }
            if (AppContext.functionality.isVirtualKeyboardEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("control.virtual.keyboard"));
            }
            if (AppContext.functionality.isShortcutKeyEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("control.virtual.shortcut.key"));
            }
        } else {
            if (AppContext.functionality.isControlManagerEnabled()) {
                if (desktopInfo != null && desktopInfo.wuyingKeeper != null) {
                    if (desktopInfo.wuyingKeeper.equals("on")) {
                        titles.add(Intl.INSTANCE.getLocalized("control.manger"));
                    }
                } else {
                    titles.add(Intl.INSTANCE.getLocalized("control.manger"));
                }
            }
            if (desktopInfo == null || desktopInfo.statusMonitor == null || desktopInfo.statusMonitor.equals("on")) {
                titles.add(Intl.INSTANCE.getLocalized("control.performance.information"));
            }
            if (AppContext.functionality.isTouchModeEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("control.touch.mode"));
            }
            if (AppContext.functionality.isVirtualKeyboardEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("control.virtual.keyboard"));
            }
        }
        if (AppContext.functionality.isGestureGuideEnabled()) {
            titles.add(Intl.INSTANCE.getLocalized("gesture.guide"));
        }
        if (((StreamViewActivity)AppContext.getInstance().sessionHost).isStreamingReady()) {
            if (((StreamViewActivity) AppContext.getInstance().sessionHost).isSessionActive()) {
                titles.add(Intl.INSTANCE.getLocalized("file.transferring") + "/NA");
            } else {
                titles.add(Intl.INSTANCE.getLocalized("file.transfer"));
            }
        }
        if (desktopInfo != null &&
                desktopInfo.safeMenu != null && desktopInfo.safeMenu.equals("on")) {
            titles.add(Intl.INSTANCE.getLocalized("combination.key.ctrl.alt.del"));
        }
        if (isImmersivePatternOn) {
            titles.add(Intl.INSTANCE.getLocalized("combination.key.ctrl.shift.esc.des"));
        }
        return titles;
    }

    /**
     * Reduced menu of at most three entries: control manager, performance information and touch
     * mode. It uses the same rules as the non-immersive branch above, and getQuickMenuIconIds
     * follows the same order.
     */
    public static List<String> getQuickMenuTitles() {
        List<String> titles = new ArrayList<>();
        DesktopInfo desktopInfo =  ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();
        if (AppContext.functionality.isControlManagerEnabled()) {
            if (desktopInfo != null && desktopInfo.wuyingKeeper != null) {
                if (desktopInfo.wuyingKeeper.equals("on")) {
                    titles.add(Intl.INSTANCE.getLocalized("control.manger"));
                }
            } else {
                titles.add(Intl.INSTANCE.getLocalized("control.manger"));
            }
        }
        if (desktopInfo == null || desktopInfo.statusMonitor == null || desktopInfo.statusMonitor.equals("on")) {
            titles.add(Intl.INSTANCE.getLocalized("control.performance.information"));
        }
        if (AppContext.functionality.isTouchModeEnabled()) {
            titles.add(Intl.INSTANCE.getLocalized("control.touch.mode"));
        }

        return titles;
    }

    /**
     * Returns DrawableIds values positioned to match getMenuTitles and getFullMenuTitles for the
     * same flag. Its body is identical to getMenuIconIds, so a change to one must be copied to the
     * other to keep them in step.
     */
    public static List<Integer> getMenuIconIdsForStream(boolean isImmersivePatternOn) {
        List<Integer> iconIds = new ArrayList<>();
        DesktopInfo desktopInfo =  ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();

        if (isImmersivePatternOn) {
            if (desktopInfo == null || desktopInfo.wuyingAssistant == null || desktopInfo.wuyingAssistant.equals("on")) {
                iconIds.add(DrawableIds.ic_wyxy);
            }
            if (desktopInfo == null || desktopInfo.desktopManager == null || desktopInfo.desktopManager.equals("on") ) {
                iconIds.add(DrawableIds.ic_cloud_desktop_manager);
            }
            if (AppContext.functionality.isControlManagerEnabled()) {
                if (desktopInfo != null && desktopInfo.wuyingKeeper != null) {
                    if (desktopInfo.wuyingKeeper.equals("on")) {
                        iconIds.add(DrawableIds.ic_control_manager);
                    }
                } else {
                    iconIds.add(DrawableIds.ic_control_manager);
                }
            }
            if (desktopInfo == null || desktopInfo.statusMonitor == null || desktopInfo.statusMonitor.equals("on")) {
                iconIds.add(DrawableIds.ic_performance_info);
            }
            if (AppContext.functionality.isTouchModeEnabled()) {
                iconIds.add(DrawableIds.ic_touch_mode);
            }
            if (AppContext.functionality.isVirtualKeyboardEnabled()) {
                iconIds.add(DrawableIds.ic_virtual_keyboard);
            }
            if (AppContext.functionality.isShortcutKeyEnabled()) {
                iconIds.add(DrawableIds.ic_shortcut_key);
            }
        } else {
            if (AppContext.functionality.isControlManagerEnabled()) {
                if (desktopInfo != null && desktopInfo.wuyingKeeper != null) {
                    if (desktopInfo.wuyingKeeper.equals("on")) {
                        iconIds.add(DrawableIds.ic_control_manager);
                    }
                } else {
                    iconIds.add(DrawableIds.ic_control_manager);
                }
            }
            if (desktopInfo == null || desktopInfo.statusMonitor == null || desktopInfo.statusMonitor.equals("on")) {
                iconIds.add(DrawableIds.ic_performance_info);
            }
            if (AppContext.functionality.isTouchModeEnabled()) {
                iconIds.add(DrawableIds.ic_touch_mode);
            }
            if (AppContext.functionality.isVirtualKeyboardEnabled()) {
                iconIds.add(DrawableIds.ic_virtual_keyboard);
            }
        }

        if (AppContext.functionality.isGestureGuideEnabled()) {
            iconIds.add(DrawableIds.ic_gesture_guide);
        }
        // A single icon whether or not the session is active, which keeps the icon count equal to
        // the title count.
        if (((StreamViewActivity)AppContext.getInstance().sessionHost).isStreamingReady()) {
            iconIds.add(DrawableIds.ic_file_transfer);
        }
        // Same opt-in rule as the titles: the icon appears only for an explicit "on".
        if (desktopInfo != null &&
                desktopInfo.safeMenu != null && desktopInfo.safeMenu.equals("on")) {
            iconIds.add(DrawableIds.ic_ctrl_alt_del);
        }
        if (isImmersivePatternOn) {
            iconIds.add(DrawableIds.ic_ctrl_shift_esc);
        }
        return iconIds;
    }

    /**
     * Same conditions and order as getMenuIconIdsForStream, and therefore also index-aligned with
     * the title lists for the same flag.
     */
    public static List<Integer> getMenuIconIds(boolean isImmersivePatternOn) {
        List<Integer> iconIds = new ArrayList<>();
        DesktopInfo desktopInfo =  ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();

        if (isImmersivePatternOn) {
            if (desktopInfo == null || desktopInfo.wuyingAssistant == null || desktopInfo.wuyingAssistant.equals("on")) {
                iconIds.add(DrawableIds.ic_wyxy);
            }
            if (desktopInfo == null || desktopInfo.desktopManager == null || desktopInfo.desktopManager.equals("on") ) {
                iconIds.add(DrawableIds.ic_cloud_desktop_manager);
            }
            if (AppContext.functionality.isControlManagerEnabled()) {
                if (desktopInfo != null && desktopInfo.wuyingKeeper != null) {
                    if (desktopInfo.wuyingKeeper.equals("on")) {
                        iconIds.add(DrawableIds.ic_control_manager);
                    }
                } else {
                    iconIds.add(DrawableIds.ic_control_manager);
                }
            }
            if (desktopInfo == null || desktopInfo.statusMonitor == null || desktopInfo.statusMonitor.equals("on")) {
                iconIds.add(DrawableIds.ic_performance_info);
            }
            if (AppContext.functionality.isTouchModeEnabled()) {
                iconIds.add(DrawableIds.ic_touch_mode);
            }
            if (AppContext.functionality.isVirtualKeyboardEnabled()) {
                iconIds.add(DrawableIds.ic_virtual_keyboard);
            }
            if (AppContext.functionality.isShortcutKeyEnabled()) {
                iconIds.add(DrawableIds.ic_shortcut_key);
            }
        } else {
            if (AppContext.functionality.isControlManagerEnabled()) {
                if (desktopInfo != null && desktopInfo.wuyingKeeper != null) {
                    if (desktopInfo.wuyingKeeper.equals("on")) {
                        iconIds.add(DrawableIds.ic_control_manager);
                    }
                } else {
                    iconIds.add(DrawableIds.ic_control_manager);
                }
            }
            if (desktopInfo == null || desktopInfo.statusMonitor == null || desktopInfo.statusMonitor.equals("on")) {
                iconIds.add(DrawableIds.ic_performance_info);
            }
            if (AppContext.functionality.isTouchModeEnabled()) {
                iconIds.add(DrawableIds.ic_touch_mode);
            }
            if (AppContext.functionality.isVirtualKeyboardEnabled()) {
                iconIds.add(DrawableIds.ic_virtual_keyboard);
            }
        }

        if (AppContext.functionality.isGestureGuideEnabled()) {
            iconIds.add(DrawableIds.ic_gesture_guide);
        }
        if (((StreamViewActivity)AppContext.getInstance().sessionHost).isStreamingReady()) {
            iconIds.add(DrawableIds.ic_file_transfer);
        }
        if (desktopInfo != null &&
                desktopInfo.safeMenu != null && desktopInfo.safeMenu.equals("on")) {
            iconIds.add(DrawableIds.ic_ctrl_alt_del);
        }
        if (isImmersivePatternOn) {
            iconIds.add(DrawableIds.ic_ctrl_shift_esc);
        }
        return iconIds;
    }

    /**
     * Icon counterpart of getQuickMenuTitles, with the same three conditions in the same order.
     */
    public static List<Integer> getQuickMenuIconIds() {
        List<Integer> iconIds = new ArrayList<>();
        DesktopInfo desktopInfo =  ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();
        if (AppContext.functionality.isControlManagerEnabled()) {
            if (desktopInfo != null && desktopInfo.wuyingKeeper != null) {
                if (desktopInfo.wuyingKeeper.equals("on")) {
                    iconIds.add(DrawableIds.ic_control_manager);
                }
            } else {
                iconIds.add(DrawableIds.ic_control_manager);
            }
        }
        if (desktopInfo == null || desktopInfo.statusMonitor == null || desktopInfo.statusMonitor.equals("on")) {
            iconIds.add(DrawableIds.ic_performance_info);
        }
        if (AppContext.functionality.isTouchModeEnabled()) {
            iconIds.add(DrawableIds.ic_touch_mode);
        }
        return iconIds;
    }

    /**
     * Returns false when no vibrator can be obtained or the device reports no vibration hardware.
     * The result is logged on every call.
     */
    public static boolean hasVibrator() {
        boolean ret = false;
        Vibrator vibrator = getVibrator();
        if (vibrator != null && vibrator.hasVibrator()) {
            ret = true;
        }
        Log.i("VibrateUtil", "hasVibrator " + ret);
        return ret;
    }

    /**
     * On API 31 and above, asks VibratorManager for the default vibrator; below that, uses the
     * legacy VIBRATOR_SERVICE lookup. Returns null when the service is unavailable. It reads
     * AppContext.appContext, which must already be set.
     */
    public static Vibrator getVibrator() {
        Vibrator vibrator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = AppContext.appContext.getSystemService(VibratorManager.class);
            vibrator = (vibratorManager != null) ? vibratorManager.getDefaultVibrator() : null;
        }  else {
            vibrator = (Vibrator) AppContext.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
        return vibrator;
    }

    /**
     * Starts a new thread on every call and returns at once. The preference read and the vibrate
     * call both run off the caller's thread.
     */
    public static void vibrateFeedback() {
        new Thread(() -> {
            // The "feedback_key" preference defaults to true, so feedback stays on until false is
            // stored.
            if (SharedPrefStore.getInstance().getBoolean("feedback_key", true)) {
                Vibrator vibrator = getVibrator();
                if (vibrator != null) {
                    // A single 60 ms pulse through the one-argument vibrate(long) overload.
                    vibrator.vibrate(60L);
                }
            }
        }).start();
    }

    /**
     * A null context is ignored without error; otherwise a short toast is shown. Toast.makeText
     * needs a thread with a Looper, so call this from the main thread.
     */
    public static void showToast(Context context, String content) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the manufacturer or the brand matches either of two fixed names, ignoring case.
     * Calling equalsIgnoreCase on the constant returns false instead of throwing if a Build field
     * is null.
     */
    public static boolean isXiaomiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return "Xiaomi".equalsIgnoreCase(manufacturer) || "Redmi".equalsIgnoreCase(manufacturer) ||
                "Xiaomi".equalsIgnoreCase(brand) || "Redmi".equalsIgnoreCase(brand);
    }

    /**
     * Tries three sources in turn and returns the first positive pixel value: a reflective read of
     * an internal resource id, a public resource lookup by name, and a density-based estimate. The
     * result is always positive as long as density is positive.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            int resId = 0;
            // Reads the framework's internal dimen id by reflection. Any failure, such as a
            // missing class, a blocked field or a null value, falls into the catch. The catch sets
            // -1 so the next tier runs.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            resId = Integer.parseInt(Objects.requireNonNull(field.get(obj)).toString());

            result = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e1) {
            Log.e("StatusBarUtil", "getSizeByReflection: " + e1.getMessage());
            result = -1;
        }

        // A zero size from the first tier also falls through, because only positive values are
        // accepted.
        if (result > 0) {
            return result;
        }
        try {
            // Public lookup of the same resource by name. getIdentifier returns 0 when the name is
            // not found, and the > 0 check skips that case, leaving result at its earlier value.
            int statusBarHeightId = context.getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (statusBarHeightId > 0) {
                result = context.getResources().getDimensionPixelSize(statusBarHeightId);
            }

            if (result > 0) {
                return result;
            }
        } catch (Exception e) {
            Log.i("StatusBarUtil", "getStatusBarHeight " + e.getMessage());
        } finally {
            // The finally block also runs after the return above, but result is then positive and
            // nothing changes. It acts only when both lookups fail. The fallback is density × 100,
            // rounded: density 3.0 gives (int)(300 + 0.5) = 300 px, and density 2.625 gives
            // (int)(262.5 + 0.5) = 263 px.
            if (result <= 0) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                result = (int) (dm.density * 100 + 0.5f);
            }
        }
        return result;
    }

    /**
     * A null context returns false straight away, even on API 30 and above, where the context
     * would not otherwise be needed.
     */
    public static boolean hasStoragePermission(Context context) {
        boolean ret = false;
        if (context == null) {
            return ret;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, only all-files access counts, and runtime read/write grants are
            // ignored. ret starts false, so |= works as a plain assignment.
            ret |= Environment.isExternalStorageManager();
        } else {
            // Below API 30, both the read and the write permissions must be granted; either one
            // alone yields false.
            ret |= (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
        }
        return ret;
    }
}
