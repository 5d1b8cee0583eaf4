/*
 * Implements BoostEngineBridge by setting up crash reporting, tracing, analytics and the security
 * component. startSecurityGuard gives PrimeSecureConfigMgr its context and registers it as
 * SecureConfigBridge's provider, while startTracer reads its key and secret from that same store.
 * startCrashReporter and setUserNick both end in configureCrashReporter, which stamps the UUID on
 * reports and uses a static flag to register a single send listener. That listener passes each
 * report's type to writeCrashSignal, which stores the type as a small JSON file under the cache
 * directory.
 */
package app.observability;

import android.app.Application;
import android.content.Context;

import com.alibaba.motu.crashreporter.MotuCrashReporter;
import com.alibaba.motu.crashreporter.ReporterConfigure;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.aliyun.wuying.enterprise.MyApplication;
import com.aliyun.wuying.filetransfer.FileTransferTraceMgr;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.prime.PrimeSecureConfigMgr;
import com.aliyun.wuying.sdlog.Log;
import com.aliyun.wuying.tracer.DeviceConfig;
import com.aliyun.wuying.tracer.KeyConfig;
import com.aliyun.wuying.tracer.LinkSymbol;
import com.aliyun.wuying.tracer.ProductConfig;
import com.aliyun.wuying.tracer.Tracer;
import com.aliyun.wuying.tracer.TracerConfig;
import com.ut.device.UTDevice;
import com.ut.mini.UTAnalytics;

import g.a.d.a.c_2;
import g.a.d.a.f_2;
import g.q.a.a_2;

import app.boost.hook.BoostEngineBridge;
import app.secure.SecureConfigBridge;
import app.startup.DeviceCapability;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 可观测性初始化器。
 * 封装 Tracer / CrashReporter / UTAnalytics / WYTraceMgr / SecurityGuardManager 的初始化。
 */
public class ObservabilityInitializer implements BoostEngineBridge {

    public final String appKey = "YOUR_APP_KEY"; // 占位 AppKey

    /**
     * Static, so every instance shares it: once any instance registers the send listener, later
     * configureCrashReporter calls on any instance skip registration.
     */
    private static boolean crashSendListenerAdded;

    /**
     * Static entry point for the send listener below; it only delegates to writeCrashSignal on the
     * given instance.
     */
    public static void forwardCrashSignal(ObservabilityInitializer initializer, String type) {
        initializer.writeCrashSignal(type);
    }

    /** 初始化崩溃上报（MotuCrashReporter） */
    @Override
    public void startCrashReporter(String uuid, Context context, String tag, String appVersion) {
        Log.i(tag, "startCrashReporter " + uuid + ", " + appVersion);

        ReporterConfigure reporterConfigure = new ReporterConfigure();
        reporterConfigure.setEnableDebug(false);
        reporterConfigure.setEnableDumpSysLog(true);
        reporterConfigure.setEnableDumpRadioLog(true);
        reporterConfigure.setEnableDumpEventsLog(true);
        reporterConfigure.setEnableCatchANRException(true);
        reporterConfigure.setEnableANRMainThreadOnly(true);
        reporterConfigure.setEnableDumpAllThread(true);
        reporterConfigure.enableDeduplication = false;
        reporterConfigure.enableExternalLinster = true;

        // The first id is appKey plus "@android", so key K gives "K@android"; "ttid" is a fixed
        // literal, and uuid is passed through unchanged.
        MotuCrashReporter.getInstance().enable(context,
                appKey + "@" + "android",
                appKey, appVersion, "ttid", uuid, reporterConfigure);

        // The send listener is registered only on the first call; setUserNick calls this again.
        configureCrashReporter(uuid);
    }

    /** 获取设备 UTDID */
    @Override
    public String getUtdid(Context context) {
        return UTDevice.getUtdid(context);
    }

    /** 启动 Tracer，并注册 WyTraceMgr / FileTransferTraceMgr 的追踪回调 */
    @Override
    public void startTracer(String uuid, Context context, String tag, String appVersion) {
        Log.i(tag, "startTracer " + appVersion + ", uuid " + uuid);

        // Key and secret come from PrimeSecureConfigMgr, the store that startSecurityGuard gives a
        // context to.
        String tracerKey = PrimeSecureConfigMgr.readSecureConfig("tracer_key");
        String tracerSecret = PrimeSecureConfigMgr.readSecureConfig("tracer_scr");

        // Tracer.setup runs only when uuid, key and secret are all non-empty. Otherwise no config
        // is installed, but the trace listeners below are still registered and still forward
        // events to Tracer.
        if (!uuid.isEmpty() && !tracerKey.isEmpty() && !tracerSecret.isEmpty()) {
            Tracer.setup(new TracerConfig() {
                public String environment = "release";

                @Override
                public KeyConfig getKeyConfig() {
                    return new KeyConfig(tracerKey, tracerSecret);
                }

                @Override
                public ProductConfig getProductConfig() {
                    // environment starts as "release", so the third argument is "release"; the
                    // other values are fixed literals.
                    return new ProductConfig("mobile", "",
                            environment.equals("release") ? "release" : "developer",
                            "cloudspace", "8.4.6",
                            String.valueOf(2026072316));
                }

                @Override
                public DeviceConfig getDeviceConfig() {
                    return new DeviceConfig(context, uuid);
                }
            });
        }

        // Routes WyTraceMgr events into Tracer. Plain events return true, while the timing and
        // link variants record the event and return false.
        WyTraceMgr.setTraceListener(new WyTraceMgr.TraceListener() {
            @Override
            public boolean sendTrace(String event) {
                Tracer.add(event);
                return true;
            }

            @Override
            public boolean sendTraceWithContext(String event, String extra, int timing) {
                Tracer.addTraceWithTiming(event, extra, timing);
                return false;
            }

            @Override
            public boolean sendTraceWithDetails(String event, String extra, int timing,
                                                int context, String linkId, String linkName, boolean valid) {
                // context, linkId, linkName and valid are packed into one LinkSymbol, and extra
                // and timing are passed alongside it.
                Tracer.addLinkTraceWithTiming(event,
                        new LinkSymbol(context, linkId, linkName, valid), extra, timing);
                return false;
            }
        });

        // File-transfer traces go through Tracer.add, like plain WyTraceMgr events, and the sink
        // reports true for each one.
        FileTransferTraceMgr.setSink(trace -> {
            Tracer.add(trace);
            return true;
        });
    }

    /** 初始化 UTAnalytics 分析 */
    @Override
    public void initAnalytics(boolean debug, Application application, String appVersion) {
        // The callback object hands back appKey inside a new object, appVersion and the debug
        // flag, and returns fixed values for everything else.
        UTAnalytics.getInstance().h(application, new a_2() {
            @Override
            public g.q.a.t.c.a_2 c() {
                return new g.q.a.t.c.d_2(appKey);
            }

            @Override
            public String f() {
                return appVersion;
            }

            @Override
            public boolean e() {
                return debug;
            }

            @Override
            public String a() {
                return "ttid";
            }

            @Override
            public g.q.a.u.a_2 b() {
                return null;
            }

            @Override
            public boolean d() {
                return false;
            }

            @Override
            public boolean g() {
                return true;
            }
        });
    }

    /** 初始化安全组件，注册安全配置提供者并写入控制栏开关 */
    @Override
    public void startSecurityGuard(Context context, String tag, String appVersion) {
        Log.i(tag, "startSecurityGuard " + appVersion);

        // A failure here is logged and swallowed, so the secure config setup and the control bar
        // flag below still run.
        try {
            SecurityGuardManager.getInitializer().initialize(context);
        } catch (Exception e) {
            Log.e(tag, "startSecurityGuard with exception " + e);
        }

        // 启动安全配置桥接
        PrimeSecureConfigMgr.setAppContext(context);
        PrimeSecureConfigMgr.setDebugEnabled(false);

        // 注册安全配置提供者到 SecureConfigBridge
        SecureConfigBridge.setProvider(new SecureConfigBridge.SecureConfigProvider() {
            @Override
            public String readConfig(String key) {
                return PrimeSecureConfigMgr.readSecureConfig(key);
            }

            @Override
            public boolean putConfig(String key, String value) {
                return PrimeSecureConfigMgr.putSecureKey(key, value);
            }

            @Override
            public boolean containsConfig(String key) {
                // A key counts as present only when its value is non-null and non-empty, so a key
                // stored as "" reads as absent.
                String value = PrimeSecureConfigMgr.readSecureConfig(key);
                return value != null && !value.isEmpty();
            }
        });

        // 根据设备能力写入控制栏开关
        if (DeviceCapability.isControlBarEnabled(context)) {
            // The flag is stored as the string "true" or "false", so each call overwrites the
            // previous value with the current device capability.
            PrimeSecureConfigMgr.putSecureKey("cust_feature_control_bar", "true");
        } else {
            PrimeSecureConfigMgr.putSecureKey("cust_feature_control_bar", "false");
        }

    }

    /** 设置用户昵称并更新崩溃上报的 UUID 信息 */
    @Override
    public void setUserNick(String uuid) {
        // Updates the nick, then reapplies the UUID header and extra info; the send listener is
        // not registered a second time.
        MotuCrashReporter.getInstance().setUserNick(uuid);
        configureCrashReporter(uuid);
    }

    /**
     * The header and extra info are rewritten on every call: uuid "u1" gives native header UUID=u1
     * and extra info "UUID: u1". Only listener registration is guarded by the static flag.
     */
    public final void configureCrashReporter(String uuid) {
        MotuCrashReporter.getInstance().addNativeHeaderInfo("UUID", uuid);
        MotuCrashReporter.getInstance().setExtraInfo("UUID: " + uuid);
        if (crashSendListenerAdded) {
            return;
        }
        crashSendListenerAdded = true;
        // Method a reads REPORT_TYPE and REPORT_CREATE_TIME from the report, logs them and writes
        // the type to the signal file; method b only logs the boolean result.
        MotuCrashReporter.getInstance().addCrashReportSendListener(new f_2() {
            @Override
            public String getName() {
                return "WYCrashReportSendListener";
            }

            @Override
            public void a(c_2 report) {
                String type = report.f("REPORT_TYPE");
                Log.w("Crash", "Before send report, crash type: " + type
                        + ", time: " + report.f("REPORT_CREATE_TIME"));
                ObservabilityInitializer.forwardCrashSignal(ObservabilityInitializer.this, type);
            }

            @Override
            public void b(boolean success, c_2 report) {
                Log.w("Crash", "After send report, result: " + success);
            }
        });
    }

    /** 把崩溃类型写入缓存目录下的崩溃信号文件 */
    public final void writeCrashSignal(String type) {
        // Uses the application-wide context rather than one passed in by a caller; if that context
        // is null, no file is written.
        Context context = MyApplication.getAppContext();
        if (context == null) {
            Log.e("Crash", "Context is null, cannot create crash signal file");
            return;
        }

        try {
            File cacheDir = context.getCacheDir();
            File crashDir = new File(cacheDir, "crash");

            if (!crashDir.exists()) {
                // mkdirs also creates any missing parent directories. If creation fails, the
                // method returns without writing.
                if (!crashDir.mkdirs()) {
                    Log.e("Crash", "Failed to create crash directory: " + crashDir.getAbsolutePath());
                    return;
                }
            }

            File crashFile = new File(crashDir, "crash_signal.txt");
            // A null type becomes an empty string, so null yields {"type":""} and "X" yields
            // {"type":"X"}.
            String jsonContent = "{\"type\":\"" + (type == null ? "" : type) + "\"}";

            // FileWriter truncates an existing file, so each report replaces the previous signal
            // rather than appending to it.
            BufferedWriter writer = new BufferedWriter(new FileWriter(crashFile));
            writer.write(jsonContent);
            writer.close();

            Log.i("Crash", "Crash signal file created with JSON content: " + crashFile.getAbsolutePath());
        } catch (IOException e) {
            // Write errors are only logged, so the send listener that called this gets no failure
            // signal.
            Log.e("Crash", "Error creating crash signal file: " + e.getMessage());
        }
    }
}
