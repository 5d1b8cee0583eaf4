/*
 * Static access to the SecurityGuard data stores for storing, reading and removing string values
 * by key, using the appContext set beforehand through setAppContext. Reads check the static store
 * first and fall back to the dynamic store; writes and removals touch only the dynamic store.
 * Failures are caught and reported as false or an empty string instead of being thrown. With debug
 * enabled, the log lines name the key but not the value.
 */
package com.aliyun.wuying.prime;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.dynamicdatastore.IDynamicDataStoreComponent;
import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;
import com.aliyun.wuying.sdlog.Log;

/**
 * 安全存储。
 */
public class PrimeSecureConfigMgr {
    public static boolean debugEnabled = false;
    /**
     * Must be set before any store call, because every operation passes it to
     * SecurityGuardManager.getInstance.
     */
    public static Context appContext;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        PrimeSecureConfigMgr.debugEnabled = debugEnabled;
    }

    public static void setAppContext(Context appContext) {
        PrimeSecureConfigMgr.appContext = appContext;
    }

    // 是否为 tracer 内部密钥（tracer_key、tracer_scr），读取此项时需要抑制日志
    public static boolean isTracerKey(String key) {
        return ("tracer_key".equals(key) || "tracer_scr".equals(key));
    }

    /**
     * Returns true whenever the dynamic store component is reachable, whether or not the key
     * existed; it returns false if the manager or component is null or anything throws.
     */
    public static boolean removeSecureKey(String key) {
        if (isDebugEnabled()) {
            Log.d("Wuying", "SG Remove key(D) " + key);
        }
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(appContext);
            if (securityGuardManager != null) {
                IDynamicDataStoreComponent dynamicDataStoreComp = securityGuardManager.getDynamicDataStoreComp();
                if (dynamicDataStoreComp != null) {
                    // Removal is attempted only when the key currently holds a value.
                    if (dynamicDataStoreComp.getStringDDpEx(key, 0) != null) {
                        dynamicDataStoreComp.removeStringDDpEx(key, 0);
                    }
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean putSecureKey(String key, String value) {
        if (isDebugEnabled()) {
            Log.d("Wuying", "SG Write key(D) " + key);
        }
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(appContext);
            if (securityGuardManager != null) {
                IDynamicDataStoreComponent dynamicDataStoreComp = securityGuardManager.getDynamicDataStoreComp();
                if (dynamicDataStoreComp != null) {
                    // Returns the store's own result; any exception falls through to false.
                    return dynamicDataStoreComp.putStringDDpEx(key, value, 0);
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static String readSecureConfig(String key) {
        // An empty result counts as "not found": an empty stored value is treated like a missing
        // one, and the search moves on.
        String value = "";
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(appContext);
            if (securityGuardManager != null) {
                IStaticDataStoreComponent staticDataStoreComp = securityGuardManager.getStaticDataStoreComp();
                if (staticDataStoreComp != null) {
                    try {
                        // A SecException from the static lookup is swallowed so the dynamic store
                        // is still tried.
                        value = staticDataStoreComp.getExtraData(key, "");
                    } catch (SecException ignored) {
                    }
                    if (value != null && !value.isEmpty()) {
                        // Only this static-store hit skips logging for tracer keys; the
                        // dynamic-store hit below logs any key when debug is on.
                        if (PrimeSecureConfigMgr.isDebugEnabled() && !PrimeSecureConfigMgr.isTracerKey(key)) {
                            Log.d("Wuying", "SG Read key(S) " + key);
                        }
                        return value;
                    }
                }
                IDynamicDataStoreComponent dynamicDataStoreComp = securityGuardManager.getDynamicDataStoreComp();
                if (dynamicDataStoreComp != null) {
                    try {
                        value = dynamicDataStoreComp.getStringDDpEx(key, 0);
                    } catch (SecException ignored) {
                    }
                    if (value != null && !value.isEmpty()) {
                        if (PrimeSecureConfigMgr.isDebugEnabled()) {
                            Log.d("Wuying", "SG Read key(D) " + key);
                        }
                        return value;
                    }
                }
            }
        } catch (SecException ignored) {
        }
        if (PrimeSecureConfigMgr.isDebugEnabled()) {
            Log.d("Wuying", "SG Read key " + key + " = {}");
        }
        return "";
    }
}
