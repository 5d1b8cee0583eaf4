/*
 * Stand-in for the analytics SDK's UTAnalytics. h(app, config) is its set-up call (obfuscated
 * name): it reads the app key, version, channel and debug flag from the config and keeps them.
 * There is no analytics server here, so nothing is uploaded.
 */
package com.ut.mini;

import android.app.Application;
import android.util.Log;

import g.q.a.a_2;
import g.q.a.t.c.d_2;

public class UTAnalytics {
    private static final UTAnalytics INSTANCE = new UTAnalytics();

    public volatile String appKey;
    public volatile String appVersion;
    public volatile String channel;
    public volatile boolean debug;

    public static UTAnalytics getInstance() {
        return INSTANCE;
    }

    public void h(Application application, a_2 config) {
        g.q.a.t.c.a_2 auth = config.c();
        appKey = auth instanceof d_2 ? ((d_2) auth).appKey : null;
        appVersion = config.f();
        channel = config.a();
        debug = config.e();
        Log.i("UTAnalytics", "init appKey=" + appKey + " version=" + appVersion + " channel=" + channel + " debug=" + debug);
    }
}
