/*
 * Cursor callbacks for a new bitmap with its hotspot, size and scale, and for hide, reset and
 * move.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface ICursorListener {
    void onCursorBitmapUpdate(int hotX, int hotY, int width, int height, byte[] data, float themeScale);

    void onCursorHide();

    void onCursorReset();

    void onCursorMove(int x, int y);
}
