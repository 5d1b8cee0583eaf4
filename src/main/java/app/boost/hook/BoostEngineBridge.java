package app.boost.hook;

import android.app.Application;
import android.content.Context;

/**
 * Observability start-up: crash reporter, tracer, security guard and analytics, the device UTDID,
 * and the crash reporter's user nick.
 */
public interface BoostEngineBridge {
    void setUserNick(String uuid);

    void initAnalytics(boolean debug, Application application, String appVersion);

    String getUtdid(Context context);

    void startSecurityGuard(Context context, String tag, String appVersion);

    void startTracer(String uuid, Context context, String tag, String appVersion);

    void startCrashReporter(String uuid, Context context, String tag, String appVersion);
}
