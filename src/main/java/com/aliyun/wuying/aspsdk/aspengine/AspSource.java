/*
 * The mouse event source, valued unknown 0, mouse 1 and relative mouse 2.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum AspSource {
    SOURCE_UNKNOW(0), SOURCE_MOUSE(1), SOURCE_MOUSE_RELATIVE(2);

    private final int value;

    AspSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
