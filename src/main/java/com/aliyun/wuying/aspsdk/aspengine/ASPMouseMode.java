/*
 * Picks the server or the client mouse mode, with int values 0 and 1.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum ASPMouseMode {
    MOUSE_MODE_SERVER(0), MOUSE_MODE_CLIENT(1);

    private final int value;

    ASPMouseMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
