/*
 * Decides whether two device features, landscape and the control bar, are on. Each check first
 * reads a Settings.Secure string and takes it only if it is "true" or "false" in any letter case.
 * Otherwise it falls back to a read-only system property, read through getSystemProperty, which
 * calls the hidden SystemProperties.get by reflection. A missing, empty or unrecognised value at
 * both sources yields false. For example, a secure value of "TRUE" is lower-cased to "true" and
 * returned as enabled without reading the property at all.
 */
package app.startup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.aliyun.wuying.sdlog.Log;

import java.lang.reflect.Method;

public class DeviceCapability {
    // Reads a system property through reflection; yields an empty string on failure.
    @SuppressLint("PrivateApi")
    public static String getSystemProperty(String key) {
        String value = "";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", new Class[] { String.class });
            // SystemProperties.get is static, so the receiver passed to invoke is ignored; any
            // reflection or lookup failure leaves value at its initial empty string.
            value = (String)method.invoke(clazz, new Object[] { key });
        } catch (Exception exception) {}
        return value;
    }

    public static boolean isLandscapeEnabled(Context context) {
        String value = "";
        String secureValue;
        try {
            // A failure to reach the content resolver ends the check as disabled, and the system
            // property is not consulted.
            secureValue = Settings.Secure.getString(context.getContentResolver(), "WUYING_DEVICE_FEAT_LANDSCAPE");
        } catch (Exception exception) {
            return false;
        }
        try {
            Log.d("DeviceCapability", "checkLandscapeProperty Secure Settings: " + secureValue);
            if (secureValue != null && !secureValue.isEmpty()) {
                // Lower-casing makes the match case-insensitive, so "False" counts as a valid flag
                // and blocks the fallback just as "false" does.
                secureValue = secureValue.toLowerCase();
                if (secureValue.equals("true") || secureValue.equals("false")) {
                    value = secureValue;
                }
            }
        } catch (Exception exception) {
            // Fallback when the normalisation step throws: the raw secure value is compared as is,
            // with a null check.
            value = secureValue;
            return value != null && value.equals("true");
        }
        try {
            // Fall back to the system property when the secure setting holds no valid flag
            if (value.isEmpty()) {
                // Reached when the secure value is null, empty or something like "yes"; the
                // property must also be exactly true or false after lower-casing, otherwise the
                // result is false.
                value = getSystemProperty("ro.wuying.device_feat_landscape");
                Log.d("DeviceCapability", "checkLandscapeProperty Property: " + value);
                if (value == null || value.isEmpty()) {
                    return false;
                }
                value = value.toLowerCase();
                if (!value.equals("true") && !value.equals("false")) {
                    return false;
                }
            }
        } catch (Exception exception) {}
        return value != null && value.equals("true");
    }

    /**
     * Follows the same order of sources and the same validation as isLandscapeEnabled, using the
     * control-bar setting name and property key instead.
     */
    public static boolean isControlBarEnabled(Context context) {
        String value = "";
        String secureValue;
        try {
            secureValue = Settings.Secure.getString(context.getContentResolver(), "WUYING_DEVICE_FEAT_CONTROL_BAR");
        } catch (Exception exception) {
            return false;
        }
        try {
            Log.d("DeviceCapability", "checkLandscapeProperty Secure Settings: " + secureValue);
            if (secureValue != null && !secureValue.isEmpty()) {
                secureValue = secureValue.toLowerCase();
                if (secureValue.equals("true") || secureValue.equals("false")) {
                    value = secureValue;
                }
            }
        } catch (Exception exception) {
            value = secureValue;
            return value.equals("true");
        }
        try {
            // Fall back to the system property when the secure setting holds no valid flag
            if (value.isEmpty()) {
                value = getSystemProperty("ro.wuying.device_feat_control_bar");
                Log.d("DeviceCapability", "checkLandscapeProperty Property: " + value);
                if (value == null || value.isEmpty()) {
                    return false;
                }
                value = value.toLowerCase();
                if (!value.equals("true") && !value.equals("false")) {
                    return false;
                }
            }
        } catch (Exception exception) {}
        // Reached with value holding "true" or "false", from either the secure setting or the
        // property.
        return value.equals("true");
    }
}
