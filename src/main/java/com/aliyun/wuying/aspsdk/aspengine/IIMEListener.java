/*
 * Callbacks reporting input-method focus, password fields and the input location.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IIMEListener {
    void onImeFocusUpdate(boolean onFocus, boolean isPassword);

    void onImeLocationUpdate(int x, int y);
}
