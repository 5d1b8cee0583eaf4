/*
 * The clipboard content type: none with value 0, or UTF-8 text with value 1.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum ClipboardDataType {
    CLIPBOARD_NONE(0), CLIPBOARD_UTF8_TEXT(1);

    private final int value;

    ClipboardDataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
