/*
 * A single callback that receives the clip cursor update as a string.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IClipCursorListener {
    void onClipCursorUpdate(String clip);
}
