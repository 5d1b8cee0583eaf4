/*
 * Each native call is forwarded to the NativeEngine that nativeSetup creates and hands to the real
 * ASPEngine as its native pointer, so nativeSetup has to run before any other method here. Input
 * methods record a text line and return whether the engine is connected, and listener
 * registrations are stored in the engine's own lists.
 */
package com.aliyun.wuying.aspsdk.aspengine;

import android.graphics.Bitmap;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for ASPEngine's JNI half (libASPEngineN). Listed in robolectric.properties, so
 * Robolectric instruments ASPEngine: its System.loadLibrary calls become no-ops and its native
 * methods land here, on the engine's {@link NativeEngine}. Inputs are logged as the desktop
 * receives them (see {@link NativeEngine#received()}).
 */
@Implements(value = ASPEngine.class, isInAndroidSdk = false)
public class ShadowASPEngine {
    @RealObject
    private ASPEngine real;
    private NativeEngine engine;

    /** The stand-in engine behind an ASPEngine, null before nativeSetup. */
    public static NativeEngine engineOf(ASPEngine aspEngine) {
        return ((ShadowASPEngine) org.robolectric.shadow.api.Shadow.extract(aspEngine)).engine;
    }

    @Implementation
    protected static void nativeInit() {
    }

    @Implementation
    protected void nativeSetup(boolean displayRotation, boolean customCapturer, boolean clipboard, int cpdMode) {
        engine = NativeEngine.create(real);
        real.setNativeObjPtr(engine.ptr);
    }

    @Implementation
    protected boolean nativeStart(String desktopId, String user, String host, String httpPort, String udpPort,
                                  String udpKey, String token, boolean forceTls, String ticket, String traceId,
                                  boolean useVpc, boolean disabledModule) {
        engine.record("start " + desktopId + " " + host + ":" + httpPort + (forceTls ? " tls" : ""));
        return engine.start(host, httpPort, token);
    }

    @Implementation
    protected void nativeStop() {
        engine.stop();
    }

    @Implementation
    protected void nativeDispose() {
        engine.dispose();
    }

    @Implementation
    protected void nativeEnableStatistics(boolean enable, boolean debug) {
        engine.enableStatistics(enable);
    }

    @Implementation
    protected boolean nativeSetSurface(Surface surface, int width, int height) {
        engine.setSurfaceSize(width, height);
        return true;
    }

    @Implementation
    protected boolean nativeSetLocalWindowSize(int width, int height) {
        engine.setSurfaceSize(width, height);
        return true;
    }

    @Implementation
    protected boolean nativeSendKeyEvent(int keyCode, boolean down) {
        engine.record(String.format("key 0x%02X %s", keyCode, down ? "down" : "up"));
        return engine.isConnected();
    }

    @Implementation
    protected boolean nativeSendMouseMoveEvent(int x, int y, int state, int source, boolean relative) {
        engine.record("mouse move " + x + "," + y + " buttons=" + state + (relative ? " relative" : ""));
        return engine.isConnected();
    }

    @Implementation
    protected boolean nativeSendMouseButtonEvent(int button, int state, boolean down, int source, boolean relative) {
        engine.record("mouse button " + button + (down ? " down" : " up") + " buttons=" + state);
        return engine.isConnected();
    }

    @Implementation
    protected boolean nativeSendMouseButtonEventAxis(int button, int state, boolean down, float x, float y,
                                                     int source, boolean relative) {
        engine.record("mouse button " + button + (down ? " down" : " up") + " at " + (int) x + "," + (int) y
                + " buttons=" + state);
        return engine.isConnected();
    }

    @Implementation
    protected boolean nativeSendMouseWheelEvent(int dx, int dy, int state) {
        engine.record("mouse wheel " + dx + "," + dy);
        return engine.isConnected();
    }

    @Implementation
    protected boolean nativeSendTouchEvent(byte count, byte action, byte actionIndex, short[] pointers, boolean finger) {
        StringBuilder sb = new StringBuilder(" index=" + actionIndex);
        for (int i = 0; i < count; i++) {
            sb.append(" [").append(pointers[i * 6]).append(' ').append(pointers[i * 6 + 1]).append(',')
                    .append(pointers[i * 6 + 2]).append(']');
        }
        return engine.touch(count, action, pointers[1], pointers[2], sb.toString());
    }

    @Implementation
    protected boolean nativeEnableMouseMode(boolean enable) {
        engine.mouseMode = enable;
        return true;
    }

    @Implementation
    protected boolean nativeSetMouseMode(int modeType) {
        engine.setting("mouse mode", modeType == ASPMouseMode.MOUSE_MODE_SERVER.getValue() ? "server" : "client");
        return true;
    }

    @Implementation
    protected void nativeSetVideoProfile(int videoWidth, int videoHeight, int fps, IRemoteResult callback) {
        engine.videoProfile(videoWidth, videoHeight, fps);
    }

    @Implementation
    protected void nativeSetScreenNativeScale(int scale) {
        engine.record("screen scale " + scale);
    }

    @Implementation
    protected void nativeNotifyNetworkChange(int networkState, NetworkMonitor.NetworkInfo networkInfo) {
        engine.networkChange(networkState);
    }

    @Implementation
    protected void nativeSendClipboardType(int dataType) {
        engine.clipboardOffered();
    }

    @Implementation
    protected void nativeSetImeCommit(String text, IRemoteResult callback) {
        engine.record("ime commit " + text);
    }

    @Implementation
    protected void nativeSetImePreedit(String text, IRemoteResult callback) {
        engine.record("ime preedit " + text);
    }

    @Implementation
    protected void nativeSendClipboardContent(int preference, int clipId, byte[] data, int len) {
        engine.record("clipboard " + new String(data, 0, len, java.nio.charset.StandardCharsets.UTF_8));
    }

    @Implementation
    protected void nativeSetMouseModeCursorBitmap(Bitmap bitmap) {
    }

    @Implementation
    protected void nativeWriteCameraStreamData(String deviceId, byte[] data, int len) {
        engine.countCameraBytes(deviceId, len);
    }

    @Implementation
    protected void nativeRegisterASPEngineListener(IASPEngineListener listener) {
        synchronized (engine.engineListeners) {
            if (!engine.engineListeners.contains(listener)) {
                engine.engineListeners.add(listener);
            }
        }
    }

    @Implementation
    protected void nativeUnregisterASPEngineListener(IASPEngineListener listener) {
        synchronized (engine.engineListeners) {
            engine.engineListeners.remove(listener);
        }
    }

    @Implementation
    protected void nativeRegisterResolutionUpdateListener(IResolutionUpdateListener listener) {
        engine.resolutionListeners.add(listener);
    }

    @Implementation
    protected void nativeUnregisterResolutionUpdateListener(IResolutionUpdateListener listener) {
        engine.resolutionListeners.remove(listener);
    }

    @Implementation
    protected void nativeRegisterStatisticReportListener(ASPEngine.StatisticsListenerWrapper wrapper) {
        engine.statisticsListeners.add(wrapper);
    }

    @Implementation
    protected void nativeUnregisterStatisticReportListener(ASPEngine.StatisticsListenerWrapper wrapper) {
        engine.statisticsListeners.remove(wrapper);
    }

    @Implementation
    protected void nativeRegisterClipboardListener(IClipboardListener listener) {
        engine.clipboardListener = listener;
    }

    @Implementation
    protected void nativeUnregisterClipboardListener(IClipboardListener listener) {
        if (engine.clipboardListener == listener) {
            engine.clipboardListener = null;
        }
    }
}
