/*
 * Contract for a manager that controls client-side devices through a CpdDji. init takes the
 * application context, cpd and desktop id, and other methods connect, scan, stop and release.
 * Setters toggle storage, sound, debug, recording and logging, and listeners receive traces,
 * camera frames and device-list changes.
 */
package app.camera;

import android.content.Context;

import com.aliyun.wuying.aspsdk.aspengine.CpdDji;

/**
 *使用 AspEngine 管理和控制端侧设备
 */
public interface DeviceManager {
    // Manager Initialize and Startup
    void init(Context applicationContext, CpdDji cpd, String desktopId);
    void connectDevice(boolean needRegist);
    void setPreviewEnabled(boolean previewEnabled);
    void startScan();
    void stop();
    void release();

    //设置
    void setAllExternalStorageEnabled(boolean allUSBStorageEnable);
    void setSoundEnabled(boolean enable);
    void setDebug(boolean debug);
    void setRecording(boolean recording);
    void setLogLevel(int level);
    void setVerbose(boolean verbose);

    /**
     * Registers a network printer by name and url; autoConnect decides whether it connects on
     * start.
     */
    void addPrinterDevice(String name, String url, boolean autoConnect);

    // 状态回调监听
    void setTraceListener(TraceListener traceListener);
    void setStreamListener(CameraItem.StreamListener streamListener);
    void registerExtDeviceListener(ExtDeviceListener extDeviceListener);
    void unregisterExtDeviceListener(ExtDeviceListener extDeviceListener);
}
