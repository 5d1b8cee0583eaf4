package com.aliyun.wuying.aspsdk.aspengine;

/**
 * Stand-in for the CPD library's redirection policy values.
 */
public enum PolicyStatus {
    DISABLE, ENABLE, READWRITE
}
