/*
 * Read returns a ClipboardData, and write receives a selection and raw bytes.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IClipboardListener {
    ClipboardData onClipboardRead();

    void onClipboardWrite(int selection, byte[] data);
}
