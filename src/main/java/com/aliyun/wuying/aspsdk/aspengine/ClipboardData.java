/*
 * A clipboard payload as raw bytes plus an int type and an int selection, filled through setters
 * and returned by IClipboardListener.onClipboardRead.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public class ClipboardData {
    public byte[] data;
    public int type;
    public int selection;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }
}
