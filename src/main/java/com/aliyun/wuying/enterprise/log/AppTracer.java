/*
 * Builds trace events as JSON strings and passes them to the tracer, putting the current
 * functionDetail name in each event's details field. The static fields are shared state: callers
 * set functionDetail and imageQuality through the setters, and the report methods read them, so
 * setFunctionDetail must run first for details to be filled in. An image-quality report is skipped
 * when the value has not changed. The haptic-feedback setting is reported only once, guarded by a
 * flag kept in preferences.
 */
package com.aliyun.wuying.enterprise.log;

import com.aliyun.wuying.sdlog.Log;
import com.aliyun.wuying.tracer.Tracer;

import app.util.PreferenceStore;

import org.json.JSONObject;

public class AppTracer {
    public static FunctionDetail functionDetail;
    /**
     * Last quality value seen; reportImageQualitySwitch compares against it to drop repeated
     * values.
     */
    public static int imageQuality;
    /**
     * Stays null until reportHapticFeedbackOnce first reads the persisted flag, then caches it for
     * later calls.
     */
    public static Boolean hapticFeedbackUploaded;

    public enum FunctionEvent {
        FloatingBallClick,
        FloatingBallDrag,
        SettingClick,
        SideIconPreferenceClick,
        SideIconPeripheralClick,
        PreferenceDisplayClick,
        PreferenceGraphicClick,
        PreferenceControlClick,
        ImageQualitySwitch,
        PreferenceFloatingBallAssistantClick,
        PerformancePanelEnter,
        DesktopHibernate,
        Restart,
        Shutdown,
        ManualDisconnect,
        //图形渲染模式
        GraphicModeCustomSelect,
        GraphicModeQualitySelect,
        GraphicModePerformanceSelect,
        //光标模式
        SwitchMouseMode,
        SwitchTouchMode,
        OpenVirtualKeyboard,
        SwitchHapticFeedback,
    }

    public enum FunctionDetail {
        vmTypeIsDesktop,
        vmTypeIsApp,
    }

    public static void reportEvent(FunctionEvent event) {
        addTracer(event.name(), "success", getFunctionDetailName(), "from aspclient", null);
    }

    public static void reportHapticFeedback(boolean enable) {
        addTracer(FunctionEvent.SwitchHapticFeedback.name(), "success", getFunctionDetailName(), "from aspclient", String.valueOf(enable));
    }

    public static void reportImageQualitySwitch(int quality) {
        // Example: with imageQuality at 2, a call with 2 returns here, while a call with 3 stores
        // 3 and traces message "3". setImageQuality moves this baseline without tracing.
        if (imageQuality == quality) {
            return;
        }
        imageQuality = quality;
        addTracer(FunctionEvent.ImageQualitySwitch.name(), "success", getFunctionDetailName(), "from aspclient",
                String.valueOf(imageQuality));
    }

    /**
     * A null argument leaves its key out of the JSON instead of writing a null value. Any failure
     * while building or adding the event is logged and swallowed, so callers never see it.
     */
    public static void addTracer(String event, String status, String details, String context, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (null != event) {
                jsonObject.put("event", event);
            }
            if (null != status) {
                jsonObject.put("status", status);
            }
            if (null != details) {
                jsonObject.put("details", details);
            }
            if (null != context) {
                jsonObject.put("context", context);
            }
            if (null != msg) {
                jsonObject.put("message", msg);
            }
            Tracer.add(jsonObject.toString());
        } catch (Exception e) {
            Log.e("AppTracer", "addTracerInner error" + e);
        }
    }

    public static String getFunctionDetailName() {
        return functionDetail == null ? null : functionDetail.name();
    }

    public static void setImageQuality(int imageQuality) {
        AppTracer.imageQuality = imageQuality;
    }

    public static void setFunctionDetail(FunctionDetail functionDetail) {
        AppTracer.functionDetail = functionDetail;
    }

    //只上报一次
    public static void reportHapticFeedbackOnce() {
        PreferenceStore instance = PreferenceStore.getInstance();
        if (hapticFeedbackUploaded == null) {
            hapticFeedbackUploaded = instance.getBoolean("app_tracer_haptic_feedback_uploaded", false);
        }
        if (hapticFeedbackUploaded) {
            return;
        }
        // The flag is set in memory and persisted before the trace is sent, so a trace that fails
        // is not retried.
        hapticFeedbackUploaded = true;
        instance.putBoolean("app_tracer_haptic_feedback_uploaded", true);
        // Reports the stored haptic setting, which counts as enabled when the key was never
        // written.
        boolean options = instance.getBoolean("feedback_key", true);
        addTracer(FunctionEvent.SwitchHapticFeedback.name(), "success", getFunctionDetailName(), "from aspclient", String.valueOf(options));
    }
}
