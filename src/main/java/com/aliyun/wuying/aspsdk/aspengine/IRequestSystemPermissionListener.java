/*
 * Callback asking the app about one system permission; it returns a boolean.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IRequestSystemPermissionListener {
    boolean onRequestSystemPermission(SystemPermission permission);
}
