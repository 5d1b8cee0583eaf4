/*
 * Video codec kinds with an integer value; H264, value 0, is the only one.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum VCodecType {
    H264(0);

    private final int value;

    VCodecType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
