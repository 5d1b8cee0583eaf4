/*
 * Manages an overlay window that carries the stream view while the app is out of the foreground.
 * Dismissing the overlay runs in a fixed order. The stream view is handed back to the session
 * activity, the saved resolution for sessionId is reloaded and applied to the activity layout, and
 * the dialog manager is notified. Only then is the overlay removed from the WindowManager.
 * isShowing is kept in line with the real attach state by isFloatViewAttached. bringAppToFront is
 * a separate static helper that moves this app's task forward.
 */
package app.floatview;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import app.floatview2.FloatWindowView;
import app.input.StreamResolutionManager;
import app.stream.AppContext;
import app.stream.dialog.DialogManager;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * FloatView 悬浮窗管理工具类。
 */
public class FloatViewManager {
    private static final String TAG = "FloatViewManager";
    public Context context;
    /**
     * Written back by isFloatViewAttached on API 19 and up. On older releases it is the only
     * record of whether the overlay is shown.
     */
    public boolean isShowing = false;
    public WindowManager windowManager;
    public FloatWindowView floatView;
    /**
     * Passed as desktopId to StreamResolutionManager during dismissal, so the saved resolution is
     * loaded for this session.
     */
    public String sessionId = null;
    public WeakReference<DialogManager> streamViewRef;

    public static void bringAppToFront(FloatViewManager floatViewManager) {
        // 获取包含当前应用任务的Activity
        ActivityManager am = (ActivityManager) floatViewManager.context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at no more than 10 running tasks. The first one whose base activity belongs to
        // this package is moved to the front along with the home screen. If none matches, nothing
        // is moved.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.baseActivity != null && task.baseActivity.getPackageName().equals(floatViewManager.context.getPackageName())) {
                am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                break;
            }
        }
    }

    public DialogManager getStreamView() {
        // Dereferences streamViewRef directly, so the reference must have been set before this is
        // called.
        return streamViewRef.get();
    }

    public void dismissFloatView() {
        Log.i(TAG,"dismissFloatView");
        // Calling isFloatViewAttached also refreshes isShowing. A view that is already detached
        // therefore leaves the flag false and returns early.
        if (!isFloatViewAttached()){
            Log.i(TAG,"dismissFloatView isAttachedToWindow is false");
            return;
        }
        if (floatView != null && windowManager != null) {
            // The stream view is pulled out of the overlay first so it can be re-parented into the
            // session activity.
            View streamV = floatView.getStreamViewFromFloatView();
            // 不空时，添加至交互界面父view中
            if (AppContext.getInstance().sessionHost != null) {
                AppContext.getInstance().sessionHost.setStreamViewToAct(streamV);
            }
            StreamResolutionManager streamResolution = StreamResolutionManager.getInstance();
            streamResolution.desktopId = sessionId;
            // Loading after desktopId is set means the aligned size belongs to this session. The
            // aligned width and height size the activity layout, while getWidth/getHeight are what
            // the dialog manager receives.
            streamResolution.loadSavedResolution();
            int alignedWidth = streamResolution.alignedWidth;
            int alignedHeight = streamResolution.alignedHeight;
            if (AppContext.getInstance().sessionHost != null) {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).applyLayoutSize(alignedWidth, alignedHeight);
            }
            // The stream view is only notified while it is still reachable.
            DialogManager streamView = streamViewRef != null ? streamViewRef.get() : null;
            if (streamView != null) {
                streamView.onResolutionChanged(streamResolution.getWidth(), streamResolution.getHeight());
            }
            // The overlay is removed only after the stream view has been handed back and the
            // layout resized.
            windowManager.removeView(floatView);
            isShowing = false;
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public boolean isFloatViewAttached() {
        boolean attach = false;
        // On API 19 and up the answer comes from the view's actual window attachment and is copied
        // into isShowing. A null floatView counts as detached. Below API 19 the stored flag is
        // returned as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (floatView != null) {
                attach = floatView.isAttachedToWindow();
            } else {
                attach = false;
            }
            isShowing = attach;
            Log.i(TAG,"isAttachedToWindow isAttach = "+attach);
        } else {
            attach = isShowing;
            Log.i(TAG,"isAttachedToWindow isShowing = "+isShowing);
        }
        return attach;
    }

}
