/*
 * Stores a created StreamViewActivity in AppContext, in both streamActivity and sessionHost. It
 * clears both when that same activity is destroyed. Every other lifecycle event is ignored.
 */
package app.stream;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;

/**
 * Keeps AppContext pointed at the running stream screen.
 */
public class StreamLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only stream screens are recorded, and a newly created one overwrites any earlier one.
        if (activity instanceof StreamViewActivity) {
            AppContext.getInstance().streamActivity = (StreamViewActivity) activity;
            AppContext.getInstance().sessionHost = (StreamViewActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Because this compares against the stored activity, destroying an older stream screen
        // after a newer one was created leaves the newer references in place.
        if (AppContext.getInstance().streamActivity == activity) {
            AppContext.getInstance().streamActivity = null;
            AppContext.getInstance().sessionHost = null;
        }
    }
}
