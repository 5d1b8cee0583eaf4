/*
 * Picks the local or the cloud input method, with int values 0 and 1.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum ASPIMEType {
    ASP_IME_TYPE_LOCAL(0), ASP_IME_TYPE_CLOUD(1);

    private final int value;

    ASPIMEType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
