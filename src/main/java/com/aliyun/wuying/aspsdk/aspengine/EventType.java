/*
 * Tags an Event as render perf info, value 0, or as decode perf info, value 1.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum EventType {
    RENDER_PERF_INFO(0), DECODE_PERF_INFO(1);

    private final int value;

    EventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
