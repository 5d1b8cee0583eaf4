/*
 * Receives the external-device open state and the current lists of cameras, USB devices, printers
 * and policy devices.
 */
package app.camera;

import java.util.List;

public interface ExtDeviceListener {
    void onExtDeviceStatus(boolean open);

    void onCamerasChanged(List<CameraItem> cameras);

    void onUsbDevicesChanged(List<UsbDevice2> usbDevices);

    void onPrintersChanged(List<PrinterDevice> printers);

    void onPolicyDevicesChanged(List<PolicyDevice> policyDevices);

}
