/*
 * The audio codec of an AFrame; OPUS, with value 0, is the only one.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum AudioMode {
    OPUS(0);

    private final int value;

    AudioMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
