package com.aliyun.wuying.aspsdk.aspengine;

/**
 * Stand-in for the CPD library's device policy of a desktop.
 */
public class CommonDevicePolicy {
    private final PolicyStatus localDriver;
    private final PolicyStatus usbRedirect;
    private final PolicyStatus printerRedirect;
    private final PolicyStatus cameraRedirect;

    public CommonDevicePolicy(PolicyStatus localDriver, PolicyStatus usbRedirect,
                              PolicyStatus printerRedirect, PolicyStatus cameraRedirect) {
        this.localDriver = localDriver;
        this.usbRedirect = usbRedirect;
        this.printerRedirect = printerRedirect;
        this.cameraRedirect = cameraRedirect;
    }

    public PolicyStatus getLocalDriverPolicy() {
        return localDriver;
    }

    public PolicyStatus getUsbRedirectPolicy() {
        return usbRedirect;
    }

    public PolicyStatus getPrinterRedirectPolicy() {
        return printerRedirect;
    }

    public PolicyStatus getCameraRedirectPolicy() {
        return cameraRedirect;
    }
}
