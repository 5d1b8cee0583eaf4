/*
 * Network printer that is connected to and disconnected from a remote desktop through CpdDji.
 * onStart connects only when autoConnect was set, while onStop always tries to disconnect. Both
 * directions need cpd and a non-empty desktopId, skip the remote call when the status already
 * matches, and then report through onInit. The listener therefore hears a status even when nothing
 * changed, but hears nothing when cpd or desktopId is missing.
 */
package app.camera;

import android.text.TextUtils;

import com.aliyun.wuying.aspsdk.aspengine.CpdDji;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;

import app.engine.util.Logger;

/**
 * 网络打印机
 */
public class PrinterDevice extends UsbDeviceHandler {
    private final String tag = "PrinterDevice";
    private String desktopId = null;
    private CpdDji cpd = null;
    private String printerModel;
    private PrinterStatusListener statusListener = null;
    /**
     * Fixed at construction; onStart checks it to decide whether to connect.
     */
    private boolean autoConnect = false;

    public PrinterDevice(String name, String printerModel, boolean autoConnect) {
        this.name = name;
        this.printerModel = printerModel;
        this.autoConnect = autoConnect;
    }


    public interface PrinterStatusListener {
        void onStatusChanged(ConnectStatus status);
    }

    public void setCpd(CpdDji cpd) {
        this.cpd = cpd;
    }

    public void setDesktopId(String desktopId) {
        this.desktopId = desktopId;
    }

    public void setStatusListener(PrinterStatusListener printerStatusListener) {
        this.statusListener = printerStatusListener;
    }

    @Override
    public void onStart() {
        if(autoConnect){
            onConnect();
        }
    }

    @Override
    public void onStop() {
        onDisconnect();
    }

    @Override
    public void onConnect() {
        if (cpd != null) {
            // An empty desktopId returns before onInit, so no status is reported.
            if (TextUtils.isEmpty(desktopId)) {
                Logger.logError(tag, "connect fail because mDesktopId is null.");
                return;
            }
            // Only a DISCONNECTED printer is connected; any other status just logs and still
            // reports through onInit.
            if (connectStatus == ConnectStatus.DISCONNECTED) {
                // 连接打印机
                int result = cpd.connectNetworkPrint(desktopId, 0, 0, name, printerModel);
                Logger.logInfo(tag, "connect printer " + name + " result: " + result);
                // A non-zero result leaves it DISCONNECTED.
                connectStatus = (result == 0) ? ConnectStatus.CONNECTED :ConnectStatus.DISCONNECTED;
            } else {
                Logger.logInfo(tag, "printer: " + name + " is already connected.");
            }
            onInit();
        } else {
            Logger.logError(tag, "connect fail because mCpdDji is null.");
        }
    }

    @Override
    public void onDisconnect() {
        if (cpd != null) {
            if (TextUtils.isEmpty(desktopId)) {
                Logger.logError(tag, "disconnect fail because mDesktopId is null.");
                return;
            }
            // Only a CONNECTED printer is disconnected; any other status logs and reports
            // unchanged.
            if (connectStatus == ConnectStatus.CONNECTED) {
                // 断开打印机
                int result = cpd.disconnectNetworkPrint(desktopId, name);
                Logger.logInfo(tag, "disconnect printer: " + name + " result: " + result);
                // A failed disconnect keeps the status CONNECTED, so a later onDisconnect tries
                // again.
                connectStatus = (result == 0) ?  ConnectStatus.DISCONNECTED : ConnectStatus.CONNECTED;
            } else {
                Logger.logInfo(tag, "printer: " + name + " is already disconnect.");
            }
            onInit();
        } else {
            Logger.logError(tag, "disconnect fail because mCpdDji is null.");
        }
    }

    @Override
    public void onInit() {
        if (statusListener != null) {
            statusListener.onStatusChanged(connectStatus);
        }
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }
}
