package com.aliyun.wuying.aspsdk.aspengine;

/**
 * Stand-in for the CPD library's USB device description.
 */
public class AspUsbDeviceInfo {
    public String name;
    public short pid;
    public short vid;
    public int devFd;
}
