/*
 * Builds a device fingerprint from the build properties once, when the class is first loaded, and
 * turns it into two static flags: a general whitelist match and whether external storage
 * read/write is enabled. Callers read the flags through the getters, and setExternalStorageEnabled
 * can override the storage flag afterwards.
 */
package app.camera;

import android.os.Build;

import app.engine.util.Logger;

import java.util.HashMap;

/**
 * 根据设备型号进行部分适配
 */
public class DeviceWhitelist {
    /**
     * Keys use the MANUFACTURER-BRAND-DEVICE-MODEL form built in detectDevice; only keys are
     * looked up.
     */
    public static HashMap<String, String> whitelist = new HashMap<>();

    public static HashMap<String, String> externalStorageWhitelist = new HashMap<>();

    public static boolean matched = false;

    // 外接存储目录读写权限
    public static boolean externalStorageEnabled = true;

    /**
     * While true, matched comes out true whatever the whitelist lookup finds.
     */
    public static boolean defaultMatch = true;

    static {
        externalStorageWhitelist.put("Droidlogic-Droidlogic-ac20aq-MAXHUB", "Droidlogic-Droidlogic-ac20aq-MAXHUB");
        externalStorageWhitelist.put("MediaTek-MediaTek-m7332-DS-D51", "MediaTek-MediaTek-m7332-DS-D51");
        // Runs after the field initializers above, so the maps and default flags already exist
        // when detection reads them.
        detectDevice();
    }

    /**
     * 满足白名单匹配条件
     * @return 是否在白名单中
     */
    public static boolean isMatched() {
        return matched;
    }

    /**
     * 外接存储读写授权功能是否打开
     * @return 是否打开
     */
    public static boolean isExternalStorageEnabled() {
        return externalStorageEnabled;
    }

    /**
     * 检查设备信息进行匹配
     */
    public static void detectDevice() {
        StringBuilder fingerprint = new StringBuilder();
        fingerprint.append(android.os.Build.MANUFACTURER);
        fingerprint.append("-");
        fingerprint.append(android.os.Build.BRAND);
        fingerprint.append("-");
        fingerprint.append(android.os.Build.DEVICE);
        fingerprint.append("-");
        fingerprint.append(android.os.Build.MODEL);
        matched = whitelist.containsKey(fingerprint.toString()) || defaultMatch;
        // The OR only turns the flag on: a device in the storage map enables it, but nothing here
        // turns an enabled flag off.
        externalStorageEnabled = externalStorageEnabled || externalStorageWhitelist.containsKey(fingerprint.toString());
        Logger.logInfo("CPDWhitelist", "Matching [" + fingerprint + "]: " + matched);
        Logger.logInfo("CPDWhitelist", "Matching external storage [" + fingerprint + "]: " + externalStorageEnabled);
    }

    public static void setExternalStorageEnabled(boolean enabled) {
        Logger.logInfo("CPDWhitelist", "setAllExternalStorageEnabled " + enabled);
        externalStorageEnabled = enabled;
    }
}
