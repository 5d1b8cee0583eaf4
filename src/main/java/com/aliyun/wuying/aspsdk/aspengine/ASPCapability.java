/*
 * Lists the engine capabilities to check; there is only CAPABILITY_NONE, with value 0.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum ASPCapability {
    CAPABILITY_NONE(0);

    private final int value;

    ASPCapability(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
