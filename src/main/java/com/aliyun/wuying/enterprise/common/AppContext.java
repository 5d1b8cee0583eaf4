/*
 * An Application subclass that measures the screen at start-up, classifies the device as phone or
 * tablet, and wires FlutterBoost routing between Flutter pages and the native StreamViewActivity.
 * onCreate runs in a fixed order. It measures the display, publishes the static instance, creates
 * the handler and runnable that later open the login page, and starts the "bread_crumb" engine
 * with AspPlugin. It then registers lifecycle callbacks and sets up FlutterBoost with its
 * installPackage listener. blockPageOrientation, startFlutterPage and the event listener reach
 * this object through getInstance, so they rely on onCreate having run. scheduleNextPage and
 * stopNextPage share mScheduleOngoing, mHandler and mRunnable to post or cancel the delayed login
 * page.
 */
package com.aliyun.wuying.enterprise.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.aliyun.wuying.enterprise.MainActivity;
import com.aliyun.wuying.enterprise.stream.StreamViewActivity;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostDelegate;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import io.flutter.FlutterInjector;
import io.flutter.Log;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppContext extends Application {

    private static final String TAG = "AppContext";
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static AppContext instance;
    private FlutterEngine mAspFlutterEngine = null;
    private boolean mIsTablet = false;
    private int mWidthPixels = 0;
    private int mHeightPixels = 0;

    /**
     * Pixel lengths of the long and short screen sides left for layout, filled by updateDeviceType
     * and reported as logicW and logicH.
     */
    public int mAvaliableLongSideLen = 0;
    public int mAvaliableShortSideLen = 0;

    private double mWidthInInch = 0;
    private double mHeightInInch = 0;
    private double mDiagonalInches = 0;


    private AspPlugin mAspPlugin = null;
    private Handler mHandler = null;
    private Runnable mRunnable = null;
    /**
     * Guards scheduleNextPage so the login runnable is not posted twice.
     */
    private boolean mScheduleOngoing = false;

    public static AppContext getInstance() {
        return instance;
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    public String getDisplayerSpec() {
        // Returns null until updateDeviceType has recorded a nonzero size; startFlutterPage then
        // passes null as "screen".
        if ((0 == mWidthPixels) || (0 == mHeightPixels)) {
            return null;
        }

        // For a 1080x2340 phone at density 3.0 this gives width 1080, height 2340, logicW 2190 and
        // logicH 1080, with isTablet false.
        try {
            JSONObject json = new JSONObject();
            json.put("isTablet", mIsTablet);
            json.put("width", mWidthPixels);
            json.put("height", mHeightPixels);
            json.put("logicW", mAvaliableLongSideLen);
            json.put("logicH", mAvaliableShortSideLen);
            String jsonString = json.toString();
            Log.d(TAG, jsonString);
            return jsonString;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void upgrade(String apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apkFile = new File(apk);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) { //判读版本是否在7.0以上
            //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24，使用FileProvider兼容安装apk
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            Uri contentUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileProvider", apkFile);   //第二个参数表示Manifest.xml文件中定义的内容提供者authorities的属性值
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        // If starting the installer fails, including when there is no current activity, the error
        // is logged.
        try {
            FlutterBoost.instance().currentActivity().startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "failed to start installer for " + apk, e);
        }
    }

    /**
     * Static; it reads getInstance, so it needs AppContext.onCreate to have run first. A null
     * activity is ignored.
     */
    public static void blockPageOrientation(Activity activity) {
        if (activity == null) {
            return;
        }

        // phones are locked to portrait, tablets to landscape
        if (!getInstance().isTablet()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void updateDeviceType() {
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The metrics follow the current orientation, so width and height swap with rotation; the
        // long and short split below evens this out.
        display.getMetrics(displayMetrics);
        mWidthPixels = displayMetrics.widthPixels;
        mHeightPixels = displayMetrics.heightPixels;
        // Pixels divided by dots per inch give inches. For example, 1080/420 ≈ 2.57 and 2340/420 ≈
        // 5.57 give a diagonal of about 6.14, so the device is classed as a phone.
        mWidthInInch = displayMetrics.widthPixels / displayMetrics.xdpi;
        mHeightInInch = displayMetrics.heightPixels / displayMetrics.ydpi;
        mDiagonalInches = Math.sqrt(Math.pow(mWidthInInch, 2) + Math.pow(mHeightInInch, 2));

        Log.i(TAG, "screenWidth = " + mWidthInInch + ", screenHeight " + mHeightInInch + ", diagonalInches " + mDiagonalInches);

        // mIsTablet is only ever set to true here, and updateDeviceType runs once from onCreate,
        // so the classification is fixed for the process.
        if (mDiagonalInches >= 7.0) {
            mIsTablet = true;
        }

        // on phones, 50dp of the long side is not available to the layout
        int frontPad = (int)(50 * displayMetrics.density);
        // The longer pixel side counts as the long side; a square screen takes the else branch,
        // with height as long. On a phone at density 3.0, frontPad is 150 px, so 2340 becomes
        // 2190.
        if (mWidthPixels > mHeightPixels) {
            if (isTablet()) {
                mAvaliableLongSideLen = mWidthPixels;
            } else {
                mAvaliableLongSideLen = mWidthPixels - frontPad;
            }

            mAvaliableShortSideLen = mHeightPixels;
        } else {
            if (isTablet()) {
                mAvaliableLongSideLen = mHeightPixels;
            } else {
                mAvaliableLongSideLen = mHeightPixels - frontPad;
            }

            mAvaliableShortSideLen = mWidthPixels;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        updateDeviceType();
        instance = this;
        // Created on the thread running onCreate, so the delayed runnable runs on that thread's
        // looper.
        mHandler = new Handler();
        // A single runnable object is kept so that removeCallbacks in stopNextPage matches the one
        // posted.
        mRunnable = () -> {startFlutterPage();};

        initBreadEngine();
        registerActivityLifecycleCallbacks(new AppPagesLifeCycle());
        FlutterBoost.instance().setup(this, new FlutterBoostDelegate() {
            @Override
            public void pushNativeRoute(FlutterBoostRouteOptions options) {
                Log.d(TAG, "routing page " + options.pageName() + " with arguments " + options.arguments().toString());
                // Only StreamViewActivity with ticket, width and height is opened natively; any
                // other native route is ignored.
                if (options.pageName().equals("StreamViewActivity")
                    && options.arguments().containsKey("ticket")
                    && options.arguments().containsKey("width")
                    && options.arguments().containsKey("height")) {
                    Intent intent = new Intent(FlutterBoost.instance().currentActivity(), StreamViewActivity.class);
                    Bundle bundle = new Bundle();
                    // Arguments are read as strings. vpc is true only for the exact string "true",
                    // and anything else, including a missing key, gives false.
                    bundle.putString("ticket", (String)options.arguments().get("ticket"));
                    // rtc, vdagent and perf_stat are always set to true for this route.
                    bundle.putBoolean("rtc", true);
                    bundle.putBoolean("vdagent", true);
                    bundle.putBoolean("perf_stat", true);
                    bundle.putString("width", (String)options.arguments().get("width"));
                    bundle.putString("height", (String)options.arguments().get("height"));
                    if ("true".equals((String)options.arguments().get("vpc"))) {
                        bundle.putBoolean("vpc", true);
                    } else {
                        bundle.putBoolean("vpc", false);
                    }
                    intent.putExtras(bundle);
                    // The request code from the route options is used so the result comes back to
                    // the activity that opened the stream.
                    FlutterBoost.instance().currentActivity().startActivityForResult(intent, options.requestCode());
                }
            }

            @Override
            public void pushFlutterRoute(FlutterBoostRouteOptions options) {
                // The engine is kept alive when the activity closes, and the page name and
                // arguments become the Flutter route URL and parameters.
                Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(FlutterBoostActivity.class)
                        .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                        .destroyEngineWithActivity(false)
                        .uniqueId(options.uniqueId())
                        .url(options.pageName())
                        .urlParams(options.arguments())
                        .build(FlutterBoost.instance().currentActivity());
                FlutterBoost.instance().currentActivity().startActivity(intent);
            }}, (FlutterEngine engine) -> {
        });

        // Events without a "path" argument are ignored; otherwise the path is handed to upgrade.
        FlutterBoost.instance().addEventListener("installPackage", (key, arguments) -> {
            Log.d(TAG, "onEvent: " + key + ", " + arguments.toString());
            if (arguments.containsKey("path")) {
                AppContext.getInstance().upgrade((String)arguments.get("path"));
            }
        });
    }

    private void initBreadEngine() {
        // Runs the Dart entrypoint "bread_crumb" from the app bundle and caches the engine under
        // the same id, so it can later be looked up from FlutterEngineCache.
        mAspFlutterEngine = new FlutterEngine(this);
        mAspFlutterEngine.getDartExecutor().executeDartEntrypoint(
                new DartExecutor.DartEntrypoint(
                        FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                        "bread_crumb"
                )
        );
        FlutterEngineCache.getInstance().put("bread_crumb", mAspFlutterEngine);
        // Kept so that getAspPlugin returns the same instance registered on the engine.
        mAspPlugin = new AspPlugin();
        mAspFlutterEngine.getPlugins().add(mAspPlugin);
    }

    public FlutterEngine getAspFlutterEngine() {
        return mAspFlutterEngine;
    }

    public AspPlugin getAspPlugin() {
        return mAspPlugin;
    }

    /**
     * Nothing resets mScheduleOngoing when the runnable fires, so after the login page opens, a
     * new schedule needs stopNextPage first.
     */
    public void scheduleNextPage() {
        if (mScheduleOngoing) {
            return;
        }

        mScheduleOngoing = true;
        if ((null == mHandler) || (null == mRunnable)) {
            return;
        }

        // The login page opens one second after scheduling unless stopNextPage cancels it.
        mHandler.postDelayed(mRunnable, 1000);
    }

    public void stopNextPage() {
        if (!mScheduleOngoing) {
            return;
        }

        mScheduleOngoing = false;
        if ((null == mHandler) || (null == mRunnable)) {
            return;
        }
        // Removes the pending runnable; if it has already run, nothing happens.
        mHandler.removeCallbacks(mRunnable);
    }

    private void startFlutterPage() {
        android.util.Log.d("AppContext", "Wuying Welcome Page startFlutterPage");
        Map<String, Object> map = new HashMap<>();
        // "screen" carries the JSON from getDisplayerSpec, or null when the size is unknown.
        map.put("screen", getInstance().getDisplayerSpec());
        FlutterBoostRouteOptions options = new FlutterBoostRouteOptions.Builder()
                .pageName("/login")
                .arguments(map)
                .uniqueId("login")
                .build();
        FlutterBoost.instance().open(options);
    }

    /**
     * Only onActivityCreated acts; the other callbacks just log.
     */
    class AppPagesLifeCycle implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            android.util.Log.d("AppContext","onActivityCreated " + activity.getClass().getName());
            String fbClassName = FlutterBoostActivity.class.getName();
            // The class name must match exactly, so a subclass of FlutterBoostActivity does not
            // trigger the finishing below.
            if (activity.getClass().getName().equals(fbClassName)) {
                // 销毁MainActivity
                if (MainActivity.mInstance != null) {
                    // The static instances are finished only when set; a null reference is
                    // skipped.
                    MainActivity.mInstance.finish();
                }

                // 销毁StreamViewActivity
                if (StreamViewActivity.mInstance != null) {
                    StreamViewActivity.mInstance.finish();
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            android.util.Log.d("AppContext","onActivityStarted " + activity.getClass().getName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            android.util.Log.d("AppContext","onActivityResumed " + activity.getClass().getName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            android.util.Log.d("AppContext","onActivityPaused " + activity.getClass().getName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            android.util.Log.d("AppContext","onActivityStopped " + activity.getClass().getName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            android.util.Log.d("AppContext","onActivitySaveInstanceState " + activity.getClass().getName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            android.util.Log.d("AppContext","onActivityDestroyed " + activity.getClass().getName());
        }
    }
}
