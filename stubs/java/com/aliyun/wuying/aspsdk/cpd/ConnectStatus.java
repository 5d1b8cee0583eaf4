package com.aliyun.wuying.aspsdk.cpd;

/**
 * Stand-in for the CPD library's device connection state.
 */
public enum ConnectStatus {
    DISCONNECTED(0), CONNECTED(1);

    private final int value;

    ConnectStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
