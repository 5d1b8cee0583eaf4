package com.aliyun.wuying.aspsdk.aspengine;

public interface IDeviceChangeListener {
    /**
     * 1: a mouse is connected, 2: no mouse.
     */
    void onDeviceStatusChange(int status);
}
