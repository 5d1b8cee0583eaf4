/*
 * Callback that repositions and resizes the surface of one window by id.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface ISurfaceHandler {
    void changeConfiguration(int windowId, int tx, int ty, int width, int height);
}
