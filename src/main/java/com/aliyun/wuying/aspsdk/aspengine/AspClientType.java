/*
 * The desktop or app client type, with int values 0 and 1, and a lookup from an int back to the
 * constant.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum AspClientType {
    ASP_ENGINE_CLIENT_DESKTOP(0), ASP_ENGINE_CLIENT_APP(1);

    private final int value;

    AspClientType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values fall back to the desktop client.
     */
    public static AspClientType forValue(int value) {
        // Matches on the int value, so 1 gives the app client.
        for (AspClientType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // So a value such as 7 gives the desktop client, never null.
        return ASP_ENGINE_CLIENT_DESKTOP;
    }
}
