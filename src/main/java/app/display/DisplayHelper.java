/*
 * Measures the real screen, decides between phone and tablet mode, and keeps the result both in
 * public fields and as a JSON string. updateDisplay is the entry point: on its first call it
 * checks for a special device, then measureDisplay fills the sizes and the mode and
 * buildDisplaySpec turns them into displaySpec. getDisplaySpec therefore returns null until
 * updateDisplay has run. applyOrientation then locks portrait in phone mode or allows free
 * rotation in tablet mode. determineLocale picks English or simplified Chinese from a stored
 * preference or the system language, and all callers share one instance from getInstance.
 */
package app.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.aliyun.wuying.sdlog.Log;

import app.prefs.FlutterPrefsCache;
import app.startup.DeviceCapability;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayHelper {

    /**
     * 1 means tablet and 0 means phone. Only setTablet changes it and nothing here sets it back to
     * 0, so after one tablet decision every later updateDisplay keeps tablet mode.
     */
    public int tabletMode = 0;

    // device width in pixel
    public int screenWidth = 0;

    // device height in pixel
    public int screenHeight = 0;

    // density in integer value ( for example: 0.75 , 1.0, 1.5, 2.0, 3.0 ), value*100
    public int densityScale = 0;

    // device diagonal length in inches
    public double diagonalInches = 0.0;

    public int logicWidth = 0;

    public int logicHeight = 0;

    // 维护我们自己的一份显示参数（适配后）
    public String displaySpec = null;

    // 是否是特殊设备
    public boolean specialDevice = false;

    // 初始化实例
    public static volatile DisplayHelper instance = null;

    /**
     * Returns the singleton instance of {@link DisplayHelper}.
     */
    public static DisplayHelper getInstance() {
        // Double-checked locking: because the field is volatile, the unlocked check sees a fully
        // built instance, and the second check inside the lock stops two threads from each
        // creating one.
        if (instance == null) {
            synchronized (DisplayHelper.class){
                if (instance == null) {
                    instance = new DisplayHelper();
                }
            }
        }
        return instance;
    }

    public boolean initialized = false;

    public Locale determineLocale(Context context) {
        Locale targetLocale;
        FlutterPrefsCache flutterPrefsCache = FlutterPrefsCache.getInstance();
        Resources resources =  context.getResources();

        Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = resources.getConfiguration().getLocales().get(0);
        } else {
            currentLocale = resources.getConfiguration().locale;
        }

        // A stored value overrides the system language. When none is stored (null), a system
        // language of "zh" gives simplified Chinese and any other language gives English. For
        // example, a French system with nothing stored gives English, while a stored false gives
        // simplified Chinese on any system.
        Boolean currentIsEnglish = flutterPrefsCache.getBoolean("current_is_english", null);
        if (currentIsEnglish == null) {
            boolean isChinese = currentLocale.getLanguage().equals("zh");
            targetLocale =  isChinese ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        } else {
            targetLocale = currentIsEnglish ?  Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        }
        Log.i("Wuying","#determineLauguage: " + this + " targetLocale = " + targetLocale);

        return targetLocale;
    }

    /**
     * 获取应用安装来源
     * @param context 上下文
     * @return 安装来源包名，失败返回"unknown"
     */
    public String getInstallSource(Context context) {
        // A null context or any exception gives "unknown"; the platform call itself can still
        // return null when it records no installer.
        if (context == null) {
            return "unknown";
        }

        String result;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            // API 30 and later use getInstallSourceInfo; older versions use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+
                InstallSourceInfo info = packageManager.getInstallSourceInfo(packageName);
                result = info.getInstallingPackageName();
            } else {
                result = packageManager.getInstallerPackageName(packageName);
            }
        } catch (Exception e) {
            Log.e("Wuying", "getInstallSource error: " + e.getMessage());
            result = "unknown";
        }
        return result;
    }

    /**
     * 获取显示规格描述符
     *
     * @return 包含设备显示信息的JSON字符串
     */
    public String getDisplaySpec() {
        return displaySpec;
    }

    public boolean isSpecialDevice() {
        return specialDevice;
    }

    /**
     * 获取当前设备模式
     *
     * @return true-平板模式, false-手机模式
     */
    public boolean isTablet() {
        return tabletMode == 1;
    }

    /**
     * 设置为平板模式
     */
    public void setTablet() {
        tabletMode = 1;
    }

    /**
     * 更新显示参数并生成显示规格描述符
     *
     * @param context 上下文环境
     */
    public void updateDisplay(Context context, boolean fitForTablet) {

        // Model and manufacturer do not change while the app runs, so the special-device check
        // runs once, while the measurement repeats on every call.
        if (!initialized) {
            detectSpecialDevice();
            initialized = true;
        }

        measureDisplay(context, fitForTablet);
        buildDisplaySpec();
    }

    /**
     * 构建显示规格描述符
     */
    public  void buildDisplaySpec() {
        // orientation is always "auto". If a JSONException occurs, displaySpec keeps its previous
        // value, which is null before the first success.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isTablet", isTablet());// Boolean
            jsonObject.put("orientation", "auto");
            jsonObject.put("width", screenWidth);
            jsonObject.put("height", screenHeight);
            jsonObject.put("logicW", logicWidth);
            jsonObject.put("logicH", logicHeight);
            displaySpec = jsonObject.toString();
        } catch (JSONException e) {
            Log.i("Wuying", "updateFlutterDisplaySpec handle exception " + e);
        }
    }

    /**
     * 应用屏幕方向设置（竖屏/横屏）
     *
     * @param activity 目标Activity
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void applyOrientation(Activity activity) {

        if (activity == null) {
            return;
        }

        if (!isTablet()) {
            // 锁定竖屏
            activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // 解锁旋转
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
    }

    /**
     * 测量显示参数（分辨率、密度、尺寸等）
     *
     * @param context 上下文环境
     */
    @SuppressLint("DefaultLocale")
    public void measureDisplay(Context context, boolean fitForTablet) {
        // 获取屏幕分辨率、dpi等各种参数
        DisplayMetrics dm;
        // getRealMetrics reports the full display size, including the areas taken by system bars.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        dm = new DisplayMetrics();
        display.getRealMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // 屏幕宽度（像素）
        int w = dm.widthPixels;
        // 屏幕高度（像素）
        int h = dm.heightPixels;
        // 宽度尺寸（inch）
        double x = Math.pow(w / dm.xdpi, 2);
        // 高度尺寸（inch）
        double y = Math.pow(h / dm.ydpi, 2);

        // Diagonal in inches from the pixel counts and the physical dpi: for example, 1080x2400 at
        // 400 dpi gives 2.7 and 6.0 inches, and sqrt(7.29 + 36) is about 6.58.
        double diagonal = Math.sqrt(x + y);
        // 屏幕尺寸（inch）
        diagonalInches = diagonal;
        // Long side over short side, so the ratio is at least 1 in either orientation; for
        // example, 2400/1080 is about 2.22.
        float ratio =  w > h ? (float) w / h : (float) h / w;

        // Checked in order: forced fit or landscape support, then special device, then a diagonal
        // of at least 9 inches, each making tablet mode. Above 7 inches and below 9, only a ratio
        // under 1.77 does; for example, an 8-inch 1600x2560 panel (ratio 1.6) becomes a tablet,
        // while an 8-inch screen with ratio 2.22 stays in phone mode.
        if (fitForTablet || DeviceCapability.isLandscapeEnabled(context)) {
            setTablet();
        } else {
            // 根据设备的大小适配为平板模式
            if (isSpecialDevice()) {
                // 特殊设备默认走平板路线
                setTablet();
            } else if (diagonal >= 9.0) {
                setTablet();
            } else if (diagonal > 7.0) {
                if (ratio < 1.77) {
                    setTablet();
                }
            }
        }

        if (!isTablet()) {
            // Density times 100, rounded; for example, 2.625 gives 262.5 + 0.5 = 263. Tablet mode
            // stores 0 instead.
            densityScale = (int) (dm.density * 100f + 0.5f);
        } else {
            densityScale = 0;
        }

        // 逻辑宽高：长边为宽，短边为高
        logicWidth = Math.max(screenWidth , screenHeight);
        // The logical size does not depend on orientation: a 1080x2400 screen gives 2400 by 1080
        // whether it is held upright or sideways.
        logicHeight = Math.min(screenWidth , screenHeight);
        Log.i("Wuying", "w(p): " + w + ", h(p): " + h  + ", xdpi: " + dm.xdpi + ", ydpi: " + dm.ydpi + ", density: " + dm.density + ", densityDpi: " + dm.densityDpi + ", diagonal(i): " + String.format("%.2f", diagonal) + ", ratio " + String.format("%.2f", ratio));
    }

    /**
     * 检测特殊设备
     */
    public final void detectSpecialDevice() {
        String model = Build.MODEL;
        String manufacture = Build.MANUFACTURER;
        Log.i("Wuying", "MANUFACTURER " + manufacture + ", MODEL " + model);
        // Either substring marks the device as special, which makes measureDisplay choose tablet
        // mode.
        if (model.contains("META_BOX")) {
            specialDevice = true;
        } else if (manufacture.contains("Rokid")) {
            specialDevice = true;
        }
    }
}
