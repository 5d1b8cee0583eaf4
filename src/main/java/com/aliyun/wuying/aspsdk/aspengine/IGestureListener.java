/*
 * Callbacks for recognized gestures: double click and long press with modifiers, scaling,
 * translation.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IGestureListener {
    void onDoubleClick(int modifier);

    void onLongPress(int modifier);

    void onScale(float spanX, float spanY, float focusX, float focusY);

    void onTranslate(float translateX, float translateY);
}
