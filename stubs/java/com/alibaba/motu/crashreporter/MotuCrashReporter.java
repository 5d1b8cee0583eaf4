/*
 * Stand-in for the maker's crash reporter (MotuCrashReporter). enable() installs an uncaught
 * exception handler: a crash becomes a report (type, time, app key, version, user nick, headers,
 * extra info, stack) that the send listeners see before and after "sending"; sending here means
 * writing it to <cache>/crash_reports/ (there is no report server). Then the previous handler runs.
 */
package com.alibaba.motu.crashreporter;

import android.content.Context;
import android.util.Log;

import g.a.d.a.c_2;
import g.a.d.a.f_2;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MotuCrashReporter {
    private static final MotuCrashReporter INSTANCE = new MotuCrashReporter();

    private final List<f_2> sendListeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> nativeHeaders = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private volatile String appKey, appVersion, channel, userNick, extraInfo;
    private volatile File reportDir;

    public static MotuCrashReporter getInstance() {
        return INSTANCE;
    }

    public synchronized boolean enable(Context context, String appId, String appKey, String appVersion,
                                       String channel, String userNick, ReporterConfigure configure) {
        if (enabled) return true;
        enabled = true;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.channel = channel;
        this.userNick = userNick;
        reportDir = new File(context.getCacheDir(), "crash_reports");
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            report("java", thread, error);
            if (previous != null) previous.uncaughtException(thread, error);
        });
        Log.i("MotuCrashReporter", "enabled for " + appId + " " + appVersion);
        return true;
    }

    public void setUserNick(String nick) {
        userNick = nick;
    }

    public void addNativeHeaderInfo(String key, String value) {
        nativeHeaders.put(key, value == null ? "" : value);
    }

    public void setExtraInfo(String info) {
        extraInfo = info;
    }

    public void addCrashReportSendListener(f_2 listener) {
        sendListeners.add(listener);
    }

    /** Builds, announces and stores one report; returns the stored file or null. */
    File report(String type, Thread thread, Throwable error) {
        c_2 report = new c_2();
        report.put("REPORT_TYPE", type);
        report.put("REPORT_CREATE_TIME", String.valueOf(System.currentTimeMillis()));
        report.put("APP_KEY", appKey);
        report.put("APP_VERSION", appVersion);
        report.put("CHANNEL", channel);
        report.put("USER_NICK", userNick);
        report.put("EXTRA_INFO", extraInfo);
        report.put("HEADERS", nativeHeaders.toString());
        report.put("THREAD", thread.getName());
        report.put("STACK", Log.getStackTraceString(error));
        for (f_2 l : sendListeners) l.a(report);
        File out = null;
        try {
            reportDir.mkdirs();
            out = new File(reportDir, "report_" + report.f("REPORT_CREATE_TIME") + ".txt");
            try (FileWriter w = new FileWriter(out)) {
                w.write(report.toString());
            }
        } catch (Exception e) {
            out = null;
        }
        for (f_2 l : sendListeners) l.b(out != null, report);
        return out;
    }
}
