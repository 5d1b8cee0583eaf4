/*
 * Stand-in for Flutter's ActivityPluginBinding: the activity an engine is attached to and the
 * activity-result listeners that plugins register on it. A class here, not an interface; the
 * engine builds it and forwards activity results to it.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<ActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /** Every listener sees the result; true if any of them claimed it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener l : resultListeners) {
            handled = l.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }
}
