/*
 * Callbacks reporting monitor DPI limits and resolution changes with original and new sizes.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IResolutionUpdateListener {
    void onMonitorsDpiConfig(int defaultDpi, int maxSupportDpi);

    void onResolutionUpdate(int originalWidth, int originalHeight, int width, int height);
}
