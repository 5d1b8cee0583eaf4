/*
 * Unlike the SDK's JNI helper, which hands these calls to native code, this stub sends them to the
 * NativeEngine registered under the pointer given to setEnginePointer. When no engine is
 * registered there, it does nothing or returns false or an error code. Several calls, such as
 * setSdkStarttime, requestIFrame and cancelUploadFiles, have empty bodies. Both upload methods
 * return -1 without uploading. dispose only clears the pointer.
 */
package com.aliyun.wuying.aspsdk.aspengine;

import java.util.ArrayList;

/**
 * Stand-in for the engine's JNI helper: settings go to the {@link NativeEngine} of its pointer,
 * channel traffic to that engine's peers.
 */
public class EngineDji {
    private static LoggerAdapter logAdapter;

    private long ptr;
    private IOrientationUpdateListener orientationListener;
    private IFileTransferListener fileTransferListener;
    private IRequestSystemPermissionListener permissionListener;
    private ISurfaceHandler surfaceHandler;
    private final ArrayList<IRuntimeStatusInspector> inspectors = new ArrayList<>();

    public static void nativeInit() {
    }

    public static void setLogAdapter(LoggerAdapter adapter) {
        logAdapter = adapter;
    }

    public static EngineDji createEngineDji() {
        return new EngineDji();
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
    }

    public void setOrientationUpdateListener(IOrientationUpdateListener listener) {
        orientationListener = listener;
    }

    public void enableUDP(boolean enable) {
        NativeEngine e = engine();
        if (e != null) {
            e.udp = enable;
        }
    }

    public void setSize(int width, int height) {
        NativeEngine e = engine();
        if (e != null) {
            e.setSurfaceSize(width, height);
        }
    }

    public void onScreenOrientationChanged(ScreenRotation rotation, int width, int height) {
        record("orientation " + rotation + " " + width + "x" + height);
    }

    public void setClientType(AspClientType type) {
        NativeEngine e = engine();
        if (e != null) {
            e.setting("client type", String.valueOf(type));
        }
    }

    public void setSdkStarttime(long time) {
    }

    public void setAlignStreamResolutionWithSurfaceSize(boolean align) {
    }

    public void setOrientation(ScreenRotation rotation) {
        record("cloud orientation " + rotation);
    }

    public void enableDesktopGesture(boolean enable) {
    }

    public void setToQualityFirst() {
        record("picture quality-first");
    }

    public void setToFpsFirst() {
        record("picture fps-first");
    }

    public void setToSmartMode() {
        record("picture smart");
    }

    public void setGraphicsBitrate(int mbps) {
        record("bitrate " + mbps);
    }

    public void setToCustomPicture(int width, int height, int flowType) {
        record("picture custom " + width + "x" + height);
    }

    public void mute(boolean mute) {
        record("mute " + mute);
    }

    public void requestIFrame() {
    }

    public void setKeyboardLockModifiers(int modifiers) {
    }

    public void sendClientInfo(String info) {
        record("client info " + info);
    }

    public void setFileTransferListener(IFileTransferListener listener) {
        fileTransferListener = listener;
        NativeEngine e = engine();
        if (e != null) {
            e.fileTransferListener = listener;
        }
    }

    public void setRequestSystemPermissionInterface(IRequestSystemPermissionListener listener) {
        permissionListener = listener;
    }

    public void unsetRequestSystemPermissionInterface(IRequestSystemPermissionListener listener) {
        if (permissionListener == listener) {
            permissionListener = null;
        }
    }

    public void setSurfaceHandler(ISurfaceHandler handler) {
        surfaceHandler = handler;
    }

    public void unsetSurfaceHandler(ISurfaceHandler handler) {
        if (surfaceHandler == handler) {
            surfaceHandler = null;
        }
    }

    public void addListener(IRuntimeStatusInspector inspector) {
        inspectors.add(inspector);
    }

    public void removeListener(IRuntimeStatusInspector inspector) {
        inspectors.remove(inspector);
    }

    public void setClientVersion(String version) {
    }

    public void reconnect(String token) {
        NativeEngine e = engine();
        if (e != null) {
            e.reconnect(token);
        }
    }

    public void cancelUploadFiles(int taskId) {
    }

    /** The legacy upload path is not served: -1. */
    public int uploadApps(boolean overwrite, ArrayList<String> paths) {
        return -1;
    }

    public int uploadFiles(ArrayList<String> paths, String destPath) {
        return -1;
    }

    public void setGuestOSType(String type) {
        NativeEngine e = engine();
        if (e != null) {
            e.setting("guest os", type);
        }
    }

    public void dispose() {
        ptr = 0;
    }

    public boolean addDataChannel(String name, IDataChannelListenerDji listener) {
        NativeEngine e = engine();
        if (e == null) {
            return false;
        }
        e.dataChannels.put(name, listener);
        return true;
    }

    public void removeDataChannel(String name) {
        NativeEngine e = engine();
        if (e != null) {
            e.dataChannels.remove(name);
            e.lyncChannels.remove(name);
        }
    }

    public DataChannelErrorCode sendDataByDataChannel(String name, byte[] bytes) {
        NativeEngine e = engine();
        if (e == null || !e.dataChannels.containsKey(name)) {
            return DataChannelErrorCode.ERR_GENERAL;
        }
        e.toPeer(name, bytes);
        return DataChannelErrorCode.OK;
    }

    public boolean setEDSAgentChannel(IDataChannelListenerDji listener) {
        NativeEngine e = engine();
        if (e == null) {
            return false;
        }
        e.edsAgent = listener;
        return true;
    }

    public DataChannelErrorCode sendDataByEDSAgentChannel(byte[] bytes) {
        NativeEngine e = engine();
        if (e == null || e.edsAgent == null) {
            return DataChannelErrorCode.ERR_GENERAL;
        }
        e.toPeer("EDSAgent", bytes);
        return DataChannelErrorCode.OK;
    }

    public boolean startGEMOptimize(byte[] bytes) {
        NativeEngine e = engine();
        if (e == null || e.edsAgent == null) {
            return false;
        }
        e.toPeer("EDSAgent", bytes);
        return true;
    }

    public boolean addLyncChannel(String name, ILyncChannelListenerDji listener) {
        NativeEngine e = engine();
        if (e == null) {
            return false;
        }
        e.lyncChannels.put(name, listener);
        e.post(() -> listener.onConnectStateChanged(e.isConnected()));
        return true;
    }

    public LyncErrorCode sendLyncStringData(String name, String content) {
        return sendLyncRawData(name, content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public LyncErrorCode sendLyncRawData(String name, byte[] data) {
        NativeEngine e = engine();
        if (e == null || !e.lyncChannels.containsKey(name)) {
            return LyncErrorCode.LYNC_ERROR_ERROR;
        }
        e.toPeer(name, data);
        return LyncErrorCode.LYNC_ERROR_OK;
    }
}
