/*
 * USB device attached to a remote desktop through CpdDji. Connecting takes two steps: onStart and
 * onConnect only ask the UsbListener through requestConnect, and the attach happens when
 * connectNow or connectUsb is called later. That call builds an AspUsbDeviceInfo from name, pid,
 * vid and the descriptor from setDevFd. Disconnects go straight to cpd, and every result reaches
 * the listener through onInit.
 */
package app.camera;

import android.text.TextUtils;

import com.aliyun.wuying.aspsdk.aspengine.AspUsbDeviceInfo;
import com.aliyun.wuying.aspsdk.aspengine.CpdDji;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;

import app.engine.util.Logger;

public class UsbDevice2 extends UsbDeviceHandler {

    private String desktopId;
    private CpdDji cpd;
    /**
     * Descriptor of the opened device, sent as is in the attach request, so setDevFd should run
     * before connectUsb.
     */
    private int devFd;
    private UsbListener listener = null;

    public UsbDevice2() {
        super();
    }

    public void setCpd(CpdDji cpd) {
        this.cpd = cpd;
    }

    public void setDesktopId(String desktopId) {
        this.desktopId = desktopId;
    }

    public void setDevFd(int fd) {
        this.devFd = fd;
    }

    public void setListener(UsbListener listener) {
        this.listener = listener;
    }

    public interface UsbListener {
        void requestConnect(UsbDevice2 device);

        void onStatusChanged(ConnectStatus status);
    }

    @Override
    public void onStart() {
        onConnect();
    }

    @Override
    public void onStop() {
        onDisconnect();
    }

    @Override
    public void onConnect() {
        // Without a listener nothing happens, because the attach itself is left to the listener's
        // requestConnect.
        if (listener != null) {
            listener.requestConnect(this);
        }
    }
    public void connectNow() {
        connectUsb();
    }

    public final void connectUsb() {
        String desktopId = this.desktopId;
        String name = this.name;
        // An empty desktopId or name aborts with only a log and no status report.
        if (TextUtils.isEmpty(desktopId) || TextUtils.isEmpty(name)) {
            Logger.logError("UsbDeviceIem", "connectIml param error mDesktopId=" + desktopId + " mName=" + name);
            return;
        }
        if (cpd != null) {
            AspUsbDeviceInfo deviceInfo = new AspUsbDeviceInfo();
            deviceInfo.name = name;
            // The short cast keeps the low 16 bits, so for example 0x8086 becomes -32634 with the
            // same bit pattern.
            deviceInfo.pid = (short) pid;
            deviceInfo.vid = (short) vid;
            deviceInfo.devFd = devFd;
            int ret = cpd.connectUsbDevice(desktopId, deviceInfo);
            // 0 means CONNECTED; any other return, and each report, goes to onInit.
            connectStatus = (ret == 0) ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
            onInit();
        }
    }

    @Override
    public void onDisconnect() {
        String desktopId = this.desktopId;
        String name = this.name;
        if (TextUtils.isEmpty(desktopId) || TextUtils.isEmpty(name)) {
            Logger.logError("UsbDeviceIem", "disConnectIml param error desktopId=" + desktopId + " name=" + name);
            return;
        }
        if (cpd != null) {
            try {
                // Only a 0 result marks DISCONNECTED and notifies; an exception is logged and
                // leaves the status unchanged.
                if (cpd.disconnectUsbDevice(desktopId, name) == 0) {
                    connectStatus = ConnectStatus.DISCONNECTED;
                    onInit();
                }
            } catch (Exception e) {
                Logger.logError("UsbDeviceIem", " disconnectUsbDevice  exception ");
            }
        }
    }

    @Override
    public void onInit() {
        // Logs every status report, then forwards connectStatus to the listener if one is set.
        Logger.logInfo("UsbDeviceIem", "Usb Device Statuc Change" + desktopId + " mName=" + name + " mPid: " + pid + " mStatus: " + connectStatus);
        if(listener != null) {
            listener.onStatusChanged(connectStatus);
        }
    }
}
