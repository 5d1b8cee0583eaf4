package com.aliyun.wuying.tracer;

/**
 * Access id and key that the native tracer signs its uploads with.
 */
public class KeyConfig {
    public String accessId;
    public String accessKey;

    public KeyConfig(String accessId, String accessKey) {
        this.accessId = accessId;
        this.accessKey = accessKey;
    }
}
