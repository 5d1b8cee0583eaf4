package app.session;

import android.app.Activity;
import android.content.Intent;

import com.aliyun.wuying.mobilecore.func.WyFunctionality;
import com.aliyun.wuying.sdlog.Log;

import app.scene.ControlCallback;
import app.session.messaging.MessageSender;
import app.session.mode.AppMode;
import app.session.mode.DesktopGroupMode;
import app.session.mode.DesktopMode;
import app.session.mode.GameMode;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 云API服务构造函数
 */
public class SessionBuilder {
  // basic, required
  public WeakReference<Activity> hostActivity = null;       // 主页面函数 必填
  /**
   * No default is set, so this stays null unless setMessageSender is called. It is handed to the
   * launcher as is.
   */
  public MessageSender messageSender;                       // 消息管道
  // runtime related
  public WyFunctionality.WyResourceType resourceType = WyFunctionality.WyResourceType.WyCloudDesktop;      // 资源类型（应用/游戏/桌面/桌面组）
  public boolean showLoading = false;                       // 显示加载
  public String locale = "";                                // 本地
  public String themeName = "";                             // 主题名字
  public StreamEventListener stateListener = null;          // 事件监听器
  public String clientId = "";                              // 客户端ID
  // flexible ui
  public String pageTitle = "";                             // 页面标题
  public boolean immersive = false;                         // 全沉浸
  public String displayName = "";                           // 实例名字
  public Intent intent;                                     // intent
  public ControlCallback callback;
  /**
   * Integer.MAX_VALUE means no cap until setMaxWidth or setMaxHeight is called.
   */
  public int maxWidth = Integer.MAX_VALUE;                  // 最大宽度
  public int maxHeight = Integer.MAX_VALUE;                 // 最大高度
  // connection related
  public String serverUrl = "";                             // 服务器地址
  public String packageName = "";
  public String extraData = "";
  public WyFunctionality functionality = null;
  public Boolean debugMode = false;
  public boolean reconnect = false;
  public boolean enabled = true;
  /**
   * width and height default to 0, and token through region default to null, unlike the
   * empty-string fields above.
   */
  public int width;
  public int height;
  public String token;
  public String userId;
  public String sessionId;
  public String appId;
  public String region;
  public Map<String, Object> extras;

  /**
   * Copies every field into a new StreamViewLauncher, which starts with launched false. If no host
   * activity was set, it logs and returns null, so callers must check the result.
   */
  public StreamViewLauncher build() {
    // Only the wrapper is checked. setHostActivity(null) still passes, because the WeakReference
    // itself is non-null.
    if (hostActivity == null) {
      Log.e("WyMobileCore::Builder", "Please set a host activity by 'public void from(Activity act);'");
      return null;
    }
    StreamViewLauncher obj = new StreamViewLauncher();
    obj.launched = false;
    // The launcher's field names differ from the builder's: clientId goes to ticket, locale to
    // user, and so on. Keep each pair together when renaming either side.
    obj.listener = stateListener;
    obj.activityRef = hostActivity;
    obj.ticket = clientId;
    obj.vpc = showLoading;
    obj.user = locale;
    obj.id = themeName;
    obj.realDesktopId = pageTitle;
    obj.hibernateSupported = immersive;
    obj.guestOSType = displayName;
    obj.connectTimerType = maxWidth;
    obj.connectTimerInterval = maxHeight;
    obj.connectTimerOperation = serverUrl;
    obj.connectCpdConfig = packageName;
    obj.loginToken = extraData;
    obj.tabletMode = debugMode;
    obj.sourceIntent = intent;
    obj.config = callback;
    obj.sessionInfo = messageSender;
    // An explicit functionality takes precedence. Otherwise the mode follows resourceType, which
    // defaults to WyCloudDesktop. A null resourceType makes the switch throw NullPointerException.
    if (null == functionality) {
      switch (resourceType) {
        case WyCloudDesktop: {
          obj.functionality = new DesktopMode();
          break;
        }
        case WyCloudApp: {
          obj.functionality = new AppMode();
          break;
        }
        case WyCloudDesktopGroup: {
          obj.functionality = new DesktopGroupMode();
          break;
        }
        case WyCloudGame: {
          obj.functionality = new GameMode();
          break;
        }
      }
    } else {
      obj.functionality = functionality;
    }
    obj.functionality.getResourceType();
    obj.width = width;
    obj.height = height;
    obj.usedTime = token;
    obj.remainTime = userId;
    obj.desktopRegion = sessionId;
    obj.desktopType = appId;
    obj.uuid = region;
    obj.isAgent = reconnect;
    obj.supportReboot = enabled;
    // The map is passed by reference, so the launcher sees any later changes the caller makes to
    // it.
    obj.extras = extras;
    return obj;
  }

  public SessionBuilder setImmersive(boolean immersive) {
    this.immersive = immersive;
    return this;
  }

  public SessionBuilder setShowLoading(boolean resType) {
    showLoading = resType;
    return this;
  }

  public SessionBuilder setHostActivity(Activity act) {
    // A weak reference, so neither the builder nor the launcher keeps the activity alive.
    hostActivity = new WeakReference<>(act);
    return this;
  }

  public SessionBuilder setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
    return this;
  }

  public SessionBuilder setServerUrl(String url) {
    serverUrl = url;
    return this;
  }

  public SessionBuilder setMaxWidth(int maxWidth) {
    this.maxWidth = maxWidth;
    return this;
  }

  public SessionBuilder setTheme(String theme) {
    themeName = theme;
    return this;
  }

  /**
   * Unlike most setters this returns void and cannot be chained. The same holds for setCallback,
   * setReconnect, setPageTitle, setUserId, setIntent, setRegion and setToken.
   */
  public void setSessionId(String s) {
    sessionId = s;
  }

  public SessionBuilder setExtras(Map<String, Object> e) {
    extras = e;
    return this;
  }

  public void setCallback(ControlCallback onControlContext) {
    this.callback = onControlContext;
  }

  public SessionBuilder setDebugMode(boolean tabletMode) {
    this.debugMode = tabletMode;
    return this;
  }

  public SessionBuilder setFunctionality(WyFunctionality functionality) {
    this.functionality = functionality;
    return this;
  }

  /**
   * Sets displayName, not pageTitle; setPageTitle sets that one.
   */
  public SessionBuilder setTitle(String guestOSType) {
    this.displayName = guestOSType;
    return this;
  }

  public void setReconnect(boolean notify) {
    reconnect = notify;
  }

  public SessionBuilder setStateListener(StreamEventListener listener) {
    stateListener = listener;
    return this;
  }

  public SessionBuilder setMessageSender(MessageSender sender) {
    this.messageSender = sender;
    return this;
  }

  public SessionBuilder setPackageName(String connectCpdConfig) {
    this.packageName = connectCpdConfig;
    return this;
  }

  public void setPageTitle(String title) {
    pageTitle = title;
  }

  public void setUserId(String timer) {
    this.userId = timer;
  }

  public void setIntent(Intent intent) {
    this.intent = intent;
  }

  public SessionBuilder setClientId(String ticket) {
    clientId = ticket;
    return this;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public SessionBuilder setLocale(String locale) {
    this.locale = locale;
    return this;
  }
}
