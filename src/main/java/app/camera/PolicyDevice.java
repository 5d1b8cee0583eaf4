/*
 * Device whose connect and disconnect are delegated to a PolicyListener, passing its name and
 * device id. onStart and onConnect both call connectDevice, with autoConnect true and false
 * respectively, and set connectStatus from whether it returned 0. onStop and onDisconnect call
 * disconnectDevice and mark DISCONNECTED only on 0. Every status change is pushed back to the same
 * listener through onInit. Without a listener, each lifecycle call does nothing.
 */
package app.camera;

import com.aliyun.wuying.aspsdk.aspengine.PolicyStatus;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;

public final class PolicyDevice extends UsbDeviceHandler {

    private String deviceId;
    private PolicyListener listener = null;
    private boolean enabled = false;
    @Override
    public boolean isEnabled() {
        // Follows the inherited policyStatus rather than the constructor flag; only ENABLE or
        // READWRITE count as enabled.
        return policyStatus == PolicyStatus.ENABLE || policyStatus == PolicyStatus.READWRITE;
    }

    public boolean isEnabled2() {
        // Returns the flag given to the constructor, independent of policyStatus.
        return enabled;
    }

    public PolicyDevice(String name, String deviceId, boolean enabled){
        this.name = name;
        this.deviceId = deviceId;
        this.enabled = enabled;
    }

    public interface PolicyListener {
        void onStatusChanged(ConnectStatus status);

        int connectDevice(String name, String deviceId, boolean autoConnect);
        int disconnectDevice(String name, String deviceId, boolean autoConnect);
    }


    public String getDeviceId() {
        return deviceId;
    }

    public void setListener(PolicyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        if (listener != null) {
            int ret = listener.connectDevice(name, deviceId, true);
            // Any non-zero return from the listener counts as DISCONNECTED.
            connectStatus = (ret == 0) ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
            onInit();
        }
    }

    @Override
    public void onStop() {
        if (listener != null) {
            int ret = listener.disconnectDevice(name, deviceId,true);
            // A failed disconnect leaves the status as it was and sends no report.
            if (ret == 0) {
                connectStatus = ConnectStatus.DISCONNECTED;
                onInit();
            }
        }
    }

    @Override
    public void onConnect() {
        if (listener != null) {
            int ret = listener.connectDevice(name, deviceId,false);
            connectStatus = (ret == 0) ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
            onInit();
        }
    }

    @Override
    public void onDisconnect() {
        if (listener != null) {
            int ret = listener.disconnectDevice(name, deviceId,false);
            if (ret == 0) {
                connectStatus = ConnectStatus.DISCONNECTED;
                onInit();
            }
        }
    }

    @Override
    public void onInit() {
        if (listener != null) {
            listener.onStatusChanged(connectStatus);
        }
    }
}
