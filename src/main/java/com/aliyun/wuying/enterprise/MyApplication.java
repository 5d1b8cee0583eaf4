/*
 * Process-wide application object that sets up logging, display, preferences and lifecycle
 * tracking at start, then starts third-party services and the Flutter container on request. Crash,
 * tracing, analytics, id and device calls each create a BoostEngineBridge by reflection per call
 * and skip their work when that class cannot be loaded. startFlutterBoost creates the shared
 * engine once, then opens the Flutter activity or brings a launched stream session forward. As its
 * own lifecycle callback, it counts started activities to tell a listener when the app enters or
 * leaves the foreground.
 */
package com.aliyun.wuying.enterprise;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import app.base.DefaultActivityCallback;
import app.boost.channel.BoostPlugin;
import app.boost.channel.FlutterRouteDelegate;
import app.debug.DebugPlugin;
import app.display.DisplayHelper;
import app.faas.FaasChannels;
import app.boost.hook.ActivityCallback;
import app.boost.hook.BoostEngineBridge;
import app.prefs.FlutterPrefsCache;
import app.sdp.SdpVpnPlugin;
import app.session.StreamViewLauncher;

import com.aliyun.wuying.enterprise.flutterboost.MyFlutterFragmentActivity;
import com.aliyun.wuying.sdlog.Log;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostSetupOptions;

import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyApplication  extends MultiDexApplication  implements Application.ActivityLifecycleCallbacks {

    public static List<String> pathList = new ArrayList<>();

    public static List<String> nameList = new ArrayList<>();

    public static List<String> externalMice = new ArrayList<>();

    public static List<String> externalKeyboards = new ArrayList<>();
    /**
     * Set to this application in onCreate and null before that; the reflective helpers hand it to
     * the bridge, so they need onCreate to have run.
     */
    public static Context appContext = null;
    public ActivityCallback lifecycleListener;

    /**
     * Empty until onCreate assigns the build string; the crash reporter, tracer, security and
     * analytics calls forward it, so calls made earlier pass an empty version.
     */
    public String version = "";
    /**
     * Read and written only through the synchronized getUuid and setUuid; empty means no id yet,
     * which initializeOnce and start3rdParty use to decide whether to start the tracer.
     */
    public String uuid = "";
    /**
     * Empty until start3rdParty reads the ttid string resource; once non-empty, later
     * start3rdParty calls return at once.
     */
    public String ttid = "";

    /**
     * Number of activities between onStart and onStop; together with changingConfig it decides
     * when the listener hears about foreground entry and exit.
     */
    public int activeCount = 0;
    public boolean changingConfig = false;

    public static String loadUtdid(MyApplication m) {
        return m.getUtdid();
    }

    public static String getVersion(MyApplication m) {
        return m.version;
    }

    /**
     * Copies only selected parts of the incoming intent. The data URI is kept only when both
     * scheme and host match the expected values. Clip data and a read grant are kept only for
     * single or multiple share actions. Example: a VIEW intent with another scheme yields an
     * intent with no data and only the two launch flags.
     */
    public final Intent buildFlutterIntent(Intent filteredIntent) {
        Uri uri = filteredIntent.getData();
        Intent i = new Intent(this, MyFlutterFragmentActivity.class);
        // A null URI, scheme or host cannot match, so such data is dropped.
        if (uri != null && uri.getScheme() != null && uri.getHost() != null) {
            if ("wuyingworkspace".equals(uri.getScheme()) && "example".equals(uri.getHost())) {
                Log.i("MyApplication", "start by nfc scheme" + uri);
                i.setData(uri);
            }
        }

        if (filteredIntent.getAction() != null) {
            if (filteredIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE) ||
                    filteredIntent.getAction().equals(Intent.ACTION_SEND)) {
                // Shared items travel as clip data; the read grant lets the Flutter activity open
                // the shared content URIs.
                i.setClipData(filteredIntent.getClipData());
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // Added in every case: no transition animation, plus bringing an existing instance to the
        // front.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        return i;
    }

    @SuppressLint("DiscouragedApi")
    public final String getStringByName(String name) {
        String pkgName = getPackageName();
        @SuppressLint("DiscouragedApi") int redId = getResources().getIdentifier(name, "string", pkgName);
        // 获取资源的值
        return getString(redId);
    }


    public static Context getAppContext() {
        return appContext;
    }

    public synchronized String getUuid() { return uuid; }

    /**
     * Returns the bridge's id for appContext, or an empty string when the bridge class cannot be
     * loaded or instantiated.
     */
    public final String getUtdid() {
        // 使用类加载器加载指定的类
        BoostEngineBridge ps = null;
        try {
            ps = (BoostEngineBridge) Class.forName("app.observability.ObservabilityInitializer").newInstance();
        } catch (ClassNotFoundException | InstantiationException |
                 IllegalAccessException e) {
            e.printStackTrace();
        }
        if (ps != null) {
            return ps.getUtdid(appContext);
        }
        return "";
    }

    /**
     * Reads a stored value through a reflectively loaded class; an exception inside the try leaves
     * the local empty, so uuid is only replaced by a non-empty result.
     */
    public final void loadUuid() {
        String uuid = "";
        try {
            Class<?> c = Class.forName("com.aliyun.wuying.prime.PrimeSecureConfigMgr");
            java.lang.reflect.Method method = c.getMethod("readSecureConfig", String.class);
            Object target = c.newInstance();
            uuid = (String) method.invoke(target, "ro.sd.uuid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!uuid.isEmpty()) setUuid(uuid);
    }


    /**
     * From API 24 the APK is exposed through a FileProvider content URI whose authority is the
     * package name plus .fileProvider; older versions use a plain file URI. The installer is
     * started from the current FlutterBoost activity, and start failures are logged rather than
     * thrown.
     */
    public void installApk(String filePath) {
        Log.i("MyApplication", "upgrade");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        try {
            FlutterBoost.instance().currentActivity().startActivity(intent);
        } catch (Exception e) {
            Log.i("MyApplication", "upgrade Exception " + e);
        }
    }

    /**
     * Starts the tracer and reports the device id only while uuid is empty, then stores the given
     * id. Example: a first call with A initializes and stores A; a second call with B finds A and
     * does nothing.
     */
    public void initializeOnce(String uuid) {
        String current = getUuid();
        if (current.isEmpty()) {
            initTracker(uuid);
            reportDeviceId(uuid);
            setUuid(uuid);
        }
    }

    public void setLifecycleListener(ActivityCallback listener) {
        lifecycleListener = listener;
    }

    /**
     * Hands the id to the bridge's setUserNick; nothing happens when the bridge class is
     * unavailable.
     */
    public final void reportDeviceId(String deviceId) {
        // 使用类加载器加载指定的类
        BoostEngineBridge ps = null;
        try {
            ps = (BoostEngineBridge) Class.forName("app.observability.ObservabilityInitializer").newInstance();
        } catch (ClassNotFoundException | InstantiationException |
                 IllegalAccessException e) {
            e.printStackTrace();
        }
        if (ps != null) {
            ps.setUserNick(deviceId);
        }
    }

    public synchronized void setUuid(String uuid){
        this.uuid = uuid;
    }

    /**
     * Starts third-party services once per process, with the ttid guard returning early on
     * repeats. Order: read ttid, start the security guard, start user tracking and analytics, load
     * the stored uuid, start crash reporting with it, start the tracer only for a non-empty uuid,
     * then start a reflectively loaded component whose failures are only printed.
     */
    public void start3rdParty(){
        if (!this.ttid.isEmpty()) {
            Log.w("MyApplication", "hot reload!!");
            return;
        }
        this.ttid = getStringByName("ttid");
        Log.i("MyApplication", "start3rdPartyFunction " + this.ttid);
        initSdk();
        startUserTrack();

        loadUuid();
        String uuid = getUuid();
        initUserTrack(uuid);
        // With an empty uuid the tracer is not started here; initializeOnce starts it later when
        // an id is supplied.
        if (!uuid.isEmpty()) {
            initTracker(uuid);
        }
        try {
            Class<?> c = Class.forName("com.aliyun.wuying.prime.PrimeMobileIntelligence");
            java.lang.reflect.Method method = c.getMethod("start");
            Object target = c.newInstance();
            method.invoke(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The uuid may be empty here; it goes to the crash reporter together with appContext and
     * version.
     */
    public void initUserTrack(String uuid) {
        // 使用类加载器加载指定的类
        BoostEngineBridge ps = null;
        try {
            ps = (BoostEngineBridge) Class.forName("app.observability.ObservabilityInitializer").newInstance();
        } catch (ClassNotFoundException | InstantiationException |
                 IllegalAccessException e) {
            e.printStackTrace();
        }
        if (ps != null) {
            ps.startCrashReporter(uuid, appContext, "MyApplication", version);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Pre-increment makes only the change from zero to one started activity notify the listener. A
     * start that follows a configuration-change stop is skipped. Example: on rotation the stop
     * sets changingConfig and drops the count to 0 without cleanup; the recreated start brings it
     * back to 1 without an attach call.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (++activeCount == 1 && !changingConfig && lifecycleListener != null) {
            lifecycleListener.onActivityAttached(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Refreshed on every stop and read by the next start, so it reflects only the most
        // recently stopped activity.
        changingConfig = activity.isChangingConfigurations();
        // Cleanup fires only when the last started activity stops for a reason other than a
        // configuration change.
        if (--activeCount == 0 && !changingConfig && lifecycleListener != null) {
            lifecycleListener.onCleanup();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Replaces the locale in the incoming change with the helper's chosen locale. It is set in the
     * JVM default, in the default LocaleList from API 24, and in the app Resources, before super
     * is called.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        Log.i("MyApplication", "#onConfigurationChanged: " + this
                + " config = " + config);
        Locale locale = DisplayHelper.getInstance().determineLocale(this);
        Locale.setDefault(locale);

        Resources resources = getResources();
        // A copy is edited so the Configuration held by Resources is not changed in place before
        // updateConfiguration applies it.
        Configuration configuration = new Configuration(resources.getConfiguration());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super so later helpers that forward appContext get a non-null value.
        appContext = this;

        // Logging goes to a Logs folder under the cache directory and is initialized before the
        // first Log.i below.
        Log.init(getCacheDir().getPath() + File.separatorChar + "Logs");
        this.version = "8.4.6-R-2026072316";
        Log.i("MyApplication", "#onCreate: " + this + ", VERSION:" + version + ", channel: prime");
        DisplayHelper.getInstance().updateDisplay(this, false);

        //Support Flutter lifecycle
        setupLifecycle();

        // 设置调试开关
        FlutterPrefsCache prefsCache = FlutterPrefsCache.getInstance();
        // Debug is switched off and init runs before the productChannel and baseVersion writes
        // below.
        prefsCache.setDebugEnabled(false);
        prefsCache.init(this);

        FlutterPrefsCache.getInstance().putString3("productChannel", "prime");
        FlutterPrefsCache.getInstance().putString3("baseVersion", "8.4.6");

        // The app tracks its own activity starts and stops; onActivityStarted and
        // onActivityStopped ignore events until the default listener below is set.
        registerActivityLifecycleCallbacks(this);
        setLifecycleListener(new DefaultActivityCallback());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("MyApplication", "#onLowMemory: " + this);
    }

    /**
     * The first call, while no engine exists, sets up FlutterBoost with a new route delegate. It
     * adds three plugins, calls FaasChannels.registerAll and subscribes that delegate to six named
     * events. Later calls reuse the engine. If the delegate has no launched session, the Flutter
     * activity built from filteredIntent is opened; otherwise the session is brought to the front.
     */
    public void startFlutterBoost(Activity activity, int requestCode, Intent filteredIntent) {

        Log.i("MyApplication", "startFlutterBoost engine:" + FlutterBoost.instance().getEngine());
        if (FlutterBoost.instance().getEngine() == null) {
            FlutterRouteDelegate delegate = new FlutterRouteDelegate();
            FlutterBoostSetupOptions options = new FlutterBoostSetupOptions.Builder()
                    .isDebugLoggingEnabled(false)
                    .build();
            FlutterBoost.instance().setup(this, delegate, null, options);
            FlutterBoost.instance().getEngine().getPlugins().add(new BoostPlugin());
            FlutterBoost.instance().getEngine().getPlugins().add(new DebugPlugin());
            FlutterBoost.instance().getEngine().getPlugins().add(new SdpVpnPlugin());

            //注册faas插件
            FaasChannels.registerAll();
            FlutterBoost.instance().addEventListener("installPackage", delegate);
            FlutterBoost.instance().addEventListener("setAppLanguage", delegate);
            FlutterBoost.instance().addEventListener("FileShareEvent", delegate);
            FlutterBoost.instance().addEventListener("onForceQuit", delegate);
            FlutterBoost.instance().addEventListener("intlChannelEvent", delegate);
            FlutterBoost.instance().addEventListener("getIsMultiMode", delegate);
        }
        // The delegate is read back from the FlutterBoost plugin, so the lookup also works on
        // calls after the first, when no local delegate was created.
        StreamViewLauncher session = ((FlutterRouteDelegate) FlutterBoost.instance().getPlugin().getDelegate()).getSession();
        if (session == null || !session.isLaunched()) {
            Log.w("MyApplication", "startFlutterBoost hot reload flutter!!");
            // If setup produced no engine, only an error is logged and nothing is opened.
            if (FlutterBoost.instance().getEngine() != null) {
                //启动主容器
                activity.startActivity(buildFlutterIntent(filteredIntent));
            } else {
                Log.e("MyApplication", "The requested cached FlutterEngine did not exist in the FlutterEngineCache");
            }
        } else {
            Log.w("MyApplication", "startFlutterBoost hot reload WyMobileCore!!");
            session.bringToFront();
        }
    }

    public final void setupLifecycle() {
        boolean xiaomiHackEnabled = false;//应用针对小米提词框做过适配需要传递true，否则使用false
        // Registers FlutterBoost's own activity lifecycle tracking; onCreate calls this before
        // registering the app's own callbacks.
        FlutterBoost.instance().setupActivityLifecycleCallback(this, xiaomiHackEnabled);
    }

    /**
     * Starts the security guard through the bridge with appContext and version; nothing happens
     * when the bridge class is unavailable.
     */
    public void initSdk() {
        // 使用类加载器加载指定的类
        BoostEngineBridge ps = null;
        try {
            ps = (BoostEngineBridge) Class.forName("app.observability.ObservabilityInitializer").newInstance();
        } catch (ClassNotFoundException | InstantiationException |
                 IllegalAccessException e) {
            e.printStackTrace();
        }
        if (ps != null) {
            ps.startSecurityGuard(appContext, "MyApplication", version);
        }
    }

    /**
     * Starts the tracer for the given uuid; called only with a non-empty id from start3rdParty, or
     * from initializeOnce.
     */
    public final void initTracker(String uuid){
        // 使用类加载器加载指定的类
        BoostEngineBridge ps = null;
        try {
            ps = (BoostEngineBridge) Class.forName("app.observability.ObservabilityInitializer").newInstance();
        } catch (ClassNotFoundException | InstantiationException |
                 IllegalAccessException e) {
            e.printStackTrace();
        }
        if (ps != null) {
            ps.startTracer(uuid, appContext, "MyApplication", version);
        }
    }

    /**
     * Passes this application and version to the bridge's analytics setup together with the debug
     * switch.
     */
    public final void initAnalytics(boolean enableDebug){
        // 使用类加载器加载指定的类
        BoostEngineBridge ps = null;
        try {
            ps = (BoostEngineBridge) Class.forName("app.observability.ObservabilityInitializer").newInstance();
        } catch (ClassNotFoundException | InstantiationException |
                 IllegalAccessException e) {
            e.printStackTrace();
        }
        if (ps != null) {
            ps.initAnalytics(enableDebug, this, version);
        }
    }

    /**
     * Logs the utdid and version on a new background thread, which keeps the reflective getUtdid
     * off the calling thread. Analytics is then initialized with debug off on the calling thread,
     * without waiting for that thread.
     */
    public void startUserTrack() {
        class MyRunnable implements Runnable {
            public final Context context;

            MyRunnable(Context c) {
                this.context = c;
            }

            @Override
            public void run() {
                String utd = loadUtdid(MyApplication.this);
                String ver = getVersion(MyApplication.this);
                Log.i("MyApplication", "startUserTrack " + ver + ", utdid " + utd);
            }
        }
        new Thread(new MyRunnable(this)).start();

        initAnalytics(false);
    }
}
