/*
 * provider is static, so a single registration applies to every caller in the process. Until a
 * provider is registered, reads and writes go to FlutterPrefsCache.
 */
package app.secure;

import app.prefs.FlutterPrefsCache;

/**
 * 安全配置桥接器。
 * 已注册提供者时通过提供者读写配置，未注册时回退到本地存储。
 */
public class SecureConfigBridge {

    /** 从安全存储读取配置值 */
    public static String getSecureConfig(String key) {
        // The field is read once into a local, so the null check and the call use the same
        // provider even if setProvider runs in between.
        SecureConfigProvider current = provider;
        if (current != null) {
            return current.readConfig(key);
        }
        return FlutterPrefsCache.getInstance().getString(key, "");
    }

    /** 存储配置到安全存储 */
    public static boolean putSecureConfig(String key, String value) {
        SecureConfigProvider current = provider;
        if (current != null) {
            return current.putConfig(key, value);
        }
        // The fallback returns true without checking the cache write, whereas a provider's own
        // result is returned as is.
        FlutterPrefsCache.getInstance().putString3(key, value);
        return true;
    }

    /** 注册安全配置提供者 */
    public static void setProvider(SecureConfigProvider p) {
        provider = p;
    }

    public static SecureConfigProvider provider;

    public interface SecureConfigProvider {
        String readConfig(String key);
        boolean putConfig(String key, String value);
        boolean containsConfig(String key);
    }
}
