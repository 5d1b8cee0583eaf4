package com.aliyun.wuying.aspsdk.aspengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the CPD (client peripheral redirection) JNI helper. Once the session of its engine
 * is up it reports init status 0 and port init; it answers the device policy and the USB black and
 * white lists from the desktop's policy (the session's, see NativeEngine); connects and disconnects devices, logging
 * each as the desktop saw it (a USB device whatever the USB status: the app decides by the black and
 * white lists which one it asks for); and, for a connected camera, opens it, sets its first YUV420P mode
 * and turns its stream on, as the desktop does when an app opens the camera.
 */
public class CpdDji {
    private long ptr;
    private String libPath;
    private final Map<String, CpdStatusCallback> initListeners = new HashMap<>();
    private IPortChannelListener portListener;
    private final Map<String, CameraFunsDji> cameras = new HashMap<>();
    private final List<String> devices = new ArrayList<>();

    public static CpdDji createCpdDji() {
        return new CpdDji();
    }

    private NativeEngine engine() {
        return NativeEngine.of(ptr);
    }

    private void record(String line) {
        NativeEngine e = engine();
        if (e != null) {
            e.record(line);
        }
    }

    public void setEnginePointer(long ptr) {
        this.ptr = ptr;
        NativeEngine e = engine();
        if (e != null) {
            e.cpd = this;
        }
    }

    public void setNativeLibPath(String path) {
        libPath = path;
    }

    public void registerInitListener(String desktopId, CpdStatusCallback callback) {
        if (callback == null) {
            initListeners.remove(desktopId);
        } else {
            initListeners.put(desktopId, callback);
        }
    }

    public void registerPortChannelListener(IPortChannelListener listener) {
        portListener = listener;
    }

    /** Called by the engine stand-in on its thread once the session is connected. */
    void sessionReady() {
        if (portListener != null) {
            portListener.onPortInit("0");
        }
        for (CpdStatusCallback cb : new ArrayList<>(initListeners.values())) {
            cb.callback(0);
        }
    }

    private static JSONObject policy() {
        try {
            return new JSONObject(NativeEngine.sessionPolicy());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** "off" disables, "readwrite" allows reading and writing; any other value, or none, enables. */
    private static PolicyStatus status(JSONObject policy, String key) {
        String value = policy.optString(key);
        return value.equals("off") ? PolicyStatus.DISABLE
                : value.equals("readwrite") ? PolicyStatus.READWRITE : PolicyStatus.ENABLE;
    }

    public CommonDevicePolicy getDevicePolicyList(String desktopId) {
        JSONObject p = policy();
        return new CommonDevicePolicy(status(p, "localDrive"), status(p, "usbRedirect"),
                status(p, "printerRedirect"), status(p, "cameraRedirect"));
    }

    public String getUsbDeviceBlackList(String desktopId) {
        return policy().optString("usbDeviceBlackList");
    }

    public String getUsbDeviceWhiteList(String desktopId) {
        return policy().optString("usbDeviceWhiteList");
    }

    private int connect(String kind, String name, PolicyStatus status) {
        if (engine() == null || status == PolicyStatus.DISABLE) {
            return -1;
        }
        devices.add(kind + ":" + name);
        record(kind + " connected " + name);
        return 0;
    }

    private int disconnect(String kind, String name) {
        if (!devices.remove(kind + ":" + name)) {
            return -1;
        }
        record(kind + " disconnected " + name);
        return 0;
    }

    public int connectUdisk(String desktopId, String path, String sn) {
        return connect("disk", path, getDevicePolicyList(desktopId).getLocalDriverPolicy());
    }

    public int disconnectUdisk(String desktopId, String path) {
        return disconnect("disk", path);
    }

    public int connectUsbDevice(String desktopId, AspUsbDeviceInfo info) {
        return connect("usb", info.name, null);
    }

    public int disconnectUsbDevice(String desktopId, String name) {
        return disconnect("usb", name);
    }

    public int connectNetworkPrint(String desktopId, int a, int b, String name, String model) {
        return connect("printer", name, getDevicePolicyList(desktopId).getPrinterRedirectPolicy());
    }

    public int disconnectNetworkPrint(String desktopId, String name) {
        return disconnect("printer", name);
    }

    /**
     * The desktop asks for the camera's modes, picks the first one in YUV420P (the only format it
     * decodes), opens the camera and turns its stream on.
     */
    public int connectCamera(String desktopId, String name, int id1, int id2, CameraFunsDji funs) {
        int rc = connect("camera", name, getDevicePolicyList(desktopId).getCameraRedirectPolicy());
        if (rc != 0) {
            return rc;
        }
        cameras.put(name, funs);
        engine().post(() -> {
            CameraParamDji mode = null;
            ArrayList<CameraParamDji> params = funs.getParamList();
            for (int i = 0; params != null && i < params.size() && mode == null; i++) {
                if (params.get(i).pixelFormat == PixelFormatDji.CAM_PIX_FMT_YUV420P.getValue()) {
                    mode = params.get(i);
                }
            }
            if (mode == null || funs.setParam(mode) != 0 || funs.open(name) != 0 || funs.streamOn() != 0) {
                record("camera failed to open " + name);
            } else {
                record("camera streaming " + name + " " + mode.width + "x" + mode.height);
            }
        });
        return 0;
    }

    public int disconnectCamera(String desktopId, String name) {
        CameraFunsDji funs = cameras.remove(name);
        if (funs != null) {
            funs.streamOff();
            funs.close(name);
        }
        return disconnect("camera", name);
    }

    public void dispose() {
        initListeners.clear();
        portListener = null;
        ptr = 0;
    }
}
