package com.aliyun.wuying.tracer;

/**
 * What Tracer.setup needs: access keys, product facts and device facts.
 */
public interface TracerConfig {
    KeyConfig getKeyConfig();

    ProductConfig getProductConfig();

    DeviceConfig getDeviceConfig();
}
