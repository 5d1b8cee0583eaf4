/*
 * Routes FlutterBoost navigation and events to native code. A push of the StreamViewActivity page
 * reads the route's argument map and picks a session mode from clientType. It then configures a
 * SessionBuilder with those arguments, the BoostPlugin message handler and a fresh
 * FileTransferHelper, and builds and starts the session. The built session and helper live in
 * fields that every later callback shares: onEvent forwards Flutter events to them, and the
 * disconnect and message callbacks dispose the helper, report to Flutter and clear the session.
 * Apart from install, language and multi-window queries, events only have an effect after such a
 * push.
 */
package app.boost.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.aliyun.wuying.enterprise.MyApplication;
import com.aliyun.wuying.mobilecore.func.WyFunctionality;
import com.aliyun.wuying.sdlog.Log;
import com.idlefish.flutterboost.EventListener;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostDelegate;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import app.filetransfer.FileTransferHelper;
import app.prefs.FlutterPrefsCache;
import app.startup.DeviceCapability;
import app.session.SessionBuilder;
import app.session.StreamEventListener;
import app.session.StreamViewLauncher;
import app.session.mode.AppMode;
import app.session.mode.DesktopGroupMode;
import app.session.mode.DesktopMode;
import app.session.mode.GameMode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as FlutterBoost delegate and event listener and also as the session's state listener,
 * passed in through setStateListener. Route pushes, Flutter events and session callbacks therefore
 * all land on this one instance and its two fields.
 */
public class FlutterRouteDelegate implements FlutterBoostDelegate, EventListener, StreamEventListener {
    /**
     * Set by pushNativeRoute from builder.build() and reset to null by onDisconnected and
     * onMessage. onEvent treats null here as no live session and drops the session-bound events.
     */
    public StreamViewLauncher session = null;
    /**
     * Replaced by a new helper on each StreamViewActivity push. onDisconnected and onMessage
     * dispose it and set it to null in the same step that clears session.
     */
    public FileTransferHelper transferHelper;

    @Override
    public boolean popRoute(FlutterBoostRouteOptions options) {
        Log.i("MyFlutterBoostDelegate", "popRoute:" + options.toString());
        // Returning false reports the pop as not handled by this delegate.
        return false;
    }

    @Override
    public void pushFlutterRoute(FlutterBoostRouteOptions options) {
        Activity activity = FlutterBoost.instance().currentActivity();
        // Without a current activity only the warning is logged. Otherwise the method also only
        // logs, so no page is opened from here.
        if (activity == null) {
            Log.i("MyFlutterBoostDelegate", "pushFlutterRoute : invalid activity");
            return;
        }

        Log.i("MyFlutterBoostDelegate", "pushFlutterRoute page " + options.pageName()
                + " with arguments " + options.arguments().toString()
                + " Activity = " + activity);
    }

    @Override
    public void pushNativeRoute(FlutterBoostRouteOptions options) {
        Activity activity = FlutterBoost.instance().currentActivity();
        // Only the StreamViewActivity page is handled. Any other page name falls to the final
        // else, which logs it and does nothing more.
        if (options.pageName().equals("StreamViewActivity")) {
            // 会话模式
            WyFunctionality mode = null;
            // -1 remains when clientType is missing or is not an Integer, and -1 takes the
            // unsupported branch, which returns before the helper or builder exists.
            int clientType = -1;
            Object clientTypeObj = options.arguments().get("clientType");
            if (clientTypeObj instanceof Integer) {
                clientType = (Integer) clientTypeObj;
            }
            Log.i("MyFlutterBoostDelegate", "pushNativeRoute clientType: " + clientType);
            Log.i("MyFlutterBoostDelegate", "pushNativeRoute hasGPU: " + options.arguments().get("hasGPU"));

            // clientType 0 selects a desktop mode, 1 selects AppMode and 3 selects GameMode. Any
            // other value, for example 2 or the default -1, logs an error and returns.
            if (clientType == 0) {
                // If isDesktopGroup is absent, mode stays null and the builder later receives that
                // null through setFunctionality.
                if (options.arguments().containsKey("isDesktopGroup")) {
                    Object isDesktopGroup = options.arguments().get("isDesktopGroup");
                    // Anything but a Boolean true, for example false or the String "true", yields
                    // a plain DesktopMode. Only a Boolean true yields DesktopGroupMode.
                    if (!(isDesktopGroup instanceof Boolean) || !(Boolean)isDesktopGroup) {
                        mode = new DesktopMode() {
                            @Override
                            public WyFunctionality.LanguageType languageType() {
                                return FlutterRouteDelegate.this.getLanguageType();
                            }

                            @Override
                            public boolean supportsFullscreen() {
                                // Reports the hasGPU argument, re-read from the captured route
                                // options on each call. A missing or non-Boolean value gives
                                // false.
                                Object isFullScreen = options.arguments().get("hasGPU");
                                if (isFullScreen instanceof Boolean) {
                                    Boolean isFULLScreen = (Boolean) isFullScreen;
                                    Log.i("MyFlutterBoostDelegate", "onConfineCursorSet hasGPU: " + isFULLScreen);
                                    return isFULLScreen;
                                } else {
                                    Log.i("MyFlutterBoostDelegate", "onConfineCursorSet hasGPU: false");
                                    return false;
                                }
                            }
                        };
                    } else {
                        mode = new DesktopGroupMode() {
                            @Override
                            public WyFunctionality.LanguageType languageType() {
                                return FlutterRouteDelegate.this.getLanguageType();
                            }

                            @Override
                            public boolean supportsFullscreen() {
                                Object isFullScreen = options.arguments().get("hasGPU");
                                if (isFullScreen instanceof Boolean) {
                                    Boolean isFULLScreen = (Boolean) isFullScreen;
                                    Log.i("MyFlutterBoostDelegate", "onConfineCursorSet hasGPU: " + isFULLScreen);
                                    return isFULLScreen;
                                } else {
                                    Log.i("MyFlutterBoostDelegate", "onConfineCursorSet hasGPU: false, value not boolean");
                                    return false;
                                }
                            }
                        };
                    }
                }
            } else if (clientType == 1) {
                mode = new AppMode() {
                    @Override
                    public LanguageType languageType() {
                        return FlutterRouteDelegate.this.getLanguageType();
                    }
                };

            } else if (clientType == 3) {
                mode = new GameMode() {
                    @Override
                    public LanguageType languageType() {
                        return FlutterRouteDelegate.this.getLanguageType();
                    }
                };

            } else {
                Log.e("MyFlutterBoostDelegate", "unsupported clientType:" + clientType);
                return;
            }

            // The helper is created before the builder so it can be passed as the session
            // callback. Its session and connection parameters are filled in only after build().
            transferHelper = new FileTransferHelper();
            SessionBuilder builder = new SessionBuilder()
                    .setStateListener(this)
                    .setHostActivity(activity)
                    .setFunctionality(mode)
                    .setTicket((String) options.arguments().get("ticket"))
                    .setUsername((String) options.arguments().get("username"))
                    .setDesktopId((String) options.arguments().get("desktopId"))
                    .setExtras(options.arguments());

            // setMessageSender is called only when the engine, its registered BoostPlugin and that
            // plugin's postMessageHandler are all present. Otherwise it is skipped and the launch
            // continues.
            FlutterEngine flutterEngine = FlutterBoost.instance().getEngine();
            if (flutterEngine != null) {
                FlutterPlugin boostPlugin = flutterEngine.getPlugins().get(BoostPlugin.class);
                if (boostPlugin instanceof BoostPlugin) {
                    BoostPlugin myFlutterBoostPlugin = (BoostPlugin) boostPlugin;
                    if (myFlutterBoostPlugin != null) {
                        PostMessageHandler postMessageHandler = myFlutterBoostPlugin.postMessageHandler;
                        if (postMessageHandler != null) {
                            builder.setMessageSender(postMessageHandler);
                        }
                        Log.i("MyFlutterBoostDelegate", "set postMessageChannel: " + postMessageHandler);
                    } else {
                        Log.i("onMessageFromPreLaunch" , "MyFlutterBoostPlugin is not registered!" + this);
                    }
                }
            }

            // Only the String "true" enables vpc; a Boolean true leaves it false. setVpc
            // is called only when a String is present.
            boolean vpc = false;
            Object vpcObj = options.arguments().get("vpc");
            if (vpcObj instanceof String) {
                String vpcStr = (String)vpcObj;
                vpc = vpcStr.equals("true");
                builder.setVpc(vpc);
            }

            builder.setCallback(transferHelper);
            // 处理系统分享才使用 SEND_MULTIPLE 或者 SEND
            Intent intent = FlutterBoost.instance().currentActivity().getIntent();
            // A null intent or a null or different action leaves setIntent uncalled.
            if (intent != null && intent.getAction() != null
                    && (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)
                    || intent.getAction().equals(Intent.ACTION_SEND))) {
                builder.setIntent(intent);
            }
            // A Boolean value is both given to the builder and persisted under
            // desktop_support_hibernate. A non-Boolean value does neither.
            if (options.arguments().containsKey("isSupportHibernation")) {
                Object isHibernate = options.arguments().get("isSupportHibernation");
                if (isHibernate instanceof Boolean) {
                    Boolean isHibernated = (Boolean) isHibernate;
                    builder.setHibernateSupported(isHibernated);
                    FlutterPrefsCache.getInstance().putBoolean3("desktop_support_hibernate", isHibernated);
                }
            }

            // Each optional argument from here on follows one pattern: its setter runs only when
            // the key exists and the value has the expected runtime type. A value of the wrong
            // type is skipped without error instead of being cast.
            if (options.arguments().containsKey("guestOSType")) {
                Object guestOsType = options.arguments().get("guestOSType");
                if (guestOsType instanceof String) {
                    Log.i("MyFlutterBoostDelegate", "GuestOsType: " + guestOsType);
                    builder.setGuestOSType((String) guestOsType);
                }
            }

            if (options.arguments().containsKey("connectTimerType")) {
                Object connectTimeType = options.arguments().get("connectTimerType");
                if (connectTimeType instanceof Integer) {
                    builder.setConnectTimerType((Integer) connectTimeType);
                }
            }

            if (options.arguments().containsKey("connectTimerInterval")) {
                Object connectTimeInterval = options.arguments().get("connectTimerInterval");
                if (connectTimeInterval instanceof Integer) {
                    builder.setConnectTimerInterval((Integer) connectTimeInterval);
                }
            }

            if (options.arguments().containsKey("connectTimerOperation")) {
                Object connectOperation = options.arguments().get("connectTimerOperation");
                if (connectOperation instanceof String) {
                    builder.setConnectTimerOperation((String) connectOperation);
                }
            }

            if (options.arguments().containsKey("peripherals")) {
                Object peripherals = options.arguments().get("peripherals");
                if (peripherals instanceof String) {
                    builder.setPeripherals((String) peripherals);
                }
            }

            // 连接计时
            if (options.arguments().containsKey("desktopInfo")) {
                try {
                    // The value is converted to a String and parsed as JSON. optString returns an
                    // empty string for a missing key, so both setters still run. Any parse failure
                    // skips both setters without stopping the launch.
                    JSONObject param = new JSONObject(options.arguments().get("desktopInfo").toString());
                    if (param.optString("usedTime") != null) {
                        builder.setUsedTime(param.optString("usedTime"));
                    }
                    if (param.optString("remainTime") != null) {
                        builder.setRemainTime(param.optString("remainTime"));
                    }
                } catch (Exception ignored) {
                }
            }

            if (options.arguments().containsKey("regionId")) {
                Object regionId = options.arguments().get("regionId");
                if (regionId instanceof String) {
                    builder.setRegionId((String) regionId);
                }
            }

            // The landscape capability is passed through setTabletMode.
            boolean isLandscape = DeviceCapability.isLandscapeEnabled(activity);
            // When landscape is not enabled, setTabletMode is not called at all.
            if (isLandscape) {
                Log.i("MyFlutterBoostDelegate", "set force landscape: true");
                builder.setTabletMode(true);
            }

            if (options.arguments().containsKey("realDesktopId")) {
                Object objectId = options.arguments().get("realDesktopId");
                if (objectId instanceof String) {
                    builder.setRealDesktopId((String) objectId);
                }
            }

            if (options.arguments().containsKey("uuid")) {
                Object uuid = options.arguments().get("uuid");
                if (uuid instanceof String) {
                    Log.i("MyFlutterBoostDelegate", "set uuid: " + uuid);
                    builder.setUuid((String) uuid);
                }
            }

            if (options.arguments().containsKey("isAgent")) {
                Object isAgent = options.arguments().get("isAgent");
                if (isAgent instanceof Boolean) {
                    Log.i("MyFlutterBoostDelegate", "set isAgent: " + isAgent);
                    builder.setIsAgent((Boolean) isAgent);
                }
            }

            // build() runs only after every setter above. The helper then gets the built session,
            // the desktopId, username, regionId and desktopName arguments cast directly to String,
            // and the vpc flag computed earlier.
            session = builder.build();
            transferHelper.setSession(session);
            transferHelper.setConnectionParams(
                    (String)options.arguments().get("desktopId"),
                    (String)options.arguments().get("username"),
                    (String)options.arguments().get("regionId"),
                    (String)options.arguments().get("desktopName"), vpc);

            // start receives the route's request code. The session then stays in the field for
            // onEvent until onDisconnected or onMessage clears it.
            if (session != null) {
                session.start(options.requestCode());
            }
        } else {
            Log.e("MyFlutterBoostDelegate", "pushNativeRoute unsupported page: " + options.pageName());
        }
    }

    @Override
    public void openFeedback() {

    }

    @Override
    public void onDisconnected() {
        Log.i("MyFlutterBoostDelegate", "onLaunchFailed");
        // The helper is disposed first, which clears its transfer tasks before Flutter hears of
        // the disconnect. Next the StreamViewEvent is sent on the calling thread, and
        // LoadingPostLaunchEvent is then posted to the current activity's UI thread.
        if (transferHelper != null) {
            transferHelper.dispose();
            transferHelper = null;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("reason", "disconnect");
        param.put("code", "launchFailed");
        FlutterBoost.instance().sendEventToFlutter("StreamViewEvent", param);

        Map<String, Object> postLaunchParam = new HashMap<>();
        postLaunchParam.put("", "");
        FlutterBoost.instance().currentActivity().runOnUiThread(() -> {
            FlutterBoost.instance().sendEventToFlutter("LoadingPostLaunchEvent", postLaunchParam);
        });

        // Clearing the session turns later session-bound events in onEvent into no-ops until the
        // next push.
        session = null;
    }

    @Override
    public void onReconnecting() {
        Log.i("MyFlutterBoostDelegate", "onWymcStarted");
        // Two posts are queued on the UI thread in order: a FileShareEvent carrying
        // OnConnectionSuccess, then LoadingPostLaunchEvent. Neither post touches the session or
        // the helper.
        Map<String, Object> param = new HashMap<>();
        param.put("event", "OnConnectionSuccess");
        FlutterBoost.instance().currentActivity().runOnUiThread(() -> {
            FlutterBoost.instance().sendEventToFlutter("FileShareEvent", param);
        });
        FlutterBoost.instance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("MyFlutterBoostDelegate", "send loading postLaunch event");
                Map<String, Object> postLaunchParam = new HashMap<>();
                postLaunchParam.put("", "");
                FlutterBoost.instance().sendEventToFlutter("LoadingPostLaunchEvent", postLaunchParam);
            }
        });

    }

    @Override
    public void onEvent(String eventName, Map<String, Object> params) {
        Log.i("MyFlutterBoostDelegate", "onEvent: " + eventName + ", " + params.toString());
        // An installPackage or setAppLanguage event that lacks its key fails its condition and
        // drops to the final else. That branch forwards the event to the session if one exists.
        if (eventName.equals("installPackage") && params.containsKey("path")) {
            MyApplication application = (MyApplication)FlutterBoost.instance().currentActivity().getApplication();
            application.installApk((String)params.get("path"));
        } else if (eventName.equals("setAppLanguage") && params.containsKey("language")) {
            String language = (String) params.get("language");
            if (language != null) {
                // Stores true only for exactly lan_en. For example, lan_en makes getLanguageType
                // return ENGLISH and any other string makes it return CHINESE. A null language
                // leaves the cache unchanged.
                FlutterPrefsCache.getInstance().putBoolean3("current_is_english", language.equals("lan_en"));
            }
        } else if (eventName.equals("FileShareEvent")) {
            // Non-empty params are serialized to a JSON string and handed to the helper. Any
            // exception along the way is logged and swallowed.
            if (session != null && !params.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    transferHelper.sendMessage(jsonObject.toString());
                } catch (Exception e) {
                    Log.e("MyFlutterBoostDelegate", "FileShareEvent: " + e.getMessage());
                }
            }
        } else if (eventName.equals("onForceQuit")) {
            if (session != null) {
                // disconnect only asks the session to end. The field itself is not cleared here.
                session.disconnect();
            }
        } else if (eventName.equals("getIsMultiMode")) {
            Map<String, Object> param = new HashMap<>();
            // The multi-window state is computed now on the calling thread, and only the send is
            // posted to the UI thread.
            param.put("isMultiMode", isMultiWindow());
            FlutterBoost.instance().currentActivity().runOnUiThread(() -> {
                FlutterBoost.instance().sendEventToFlutter("MultiModeEvent", param);
            });
        } else {
            if (session != null) {
                // Every other event name goes unchanged to the live session, or is dropped when
                // there is none.
                session.handleEvent(eventName, params);
            }
        }
    }

    @Override
    public void onMessage(String eventData) {
        Log.i("MyFlutterBoostDelegate", "onWymcStopped reason: " + eventData);
        // Same teardown as onDisconnected, except the StreamViewEvent carries only eventData as
        // its reason and no LoadingPostLaunchEvent is sent.
        if (transferHelper != null) {
            transferHelper.dispose();
            transferHelper = null;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("reason", eventData);
        FlutterBoost.instance().sendEventToFlutter("StreamViewEvent", param);
        session = null;
    }

    public StreamViewLauncher getSession() {
        return this.session;
    }

    public final boolean isMultiWindow() {
        // isInMultiWindowMode needs API 24 (N). Older devices, or a missing current activity,
        // report false.
        if (FlutterBoost.instance().currentActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FlutterBoost.instance().currentActivity().isInMultiWindowMode();
        }
        return false;
    }

    public final WyFunctionality.LanguageType getLanguageType() {
        FlutterPrefsCache preferences = FlutterPrefsCache.getInstance();
        if (preferences == null) {
            return WyFunctionality.LanguageType.SYSTEM;
        } else {
            // The null default separates never-set from false. No cache or no stored flag gives
            // SYSTEM, true gives ENGLISH and false gives CHINESE.
            Boolean cachedIsEnglish = preferences.getBoolean("current_is_english", null);
            if (cachedIsEnglish == null) {
                return WyFunctionality.LanguageType.SYSTEM;
            } else if (cachedIsEnglish) {
                return WyFunctionality.LanguageType.ENGLISH;
            } else {
                return WyFunctionality.LanguageType.CHINESE;
            }
        }
    }
}
