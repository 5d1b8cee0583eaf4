/*
 * Collects connection settings in public fields, filled directly or through setters, then build
 * copies them into a new StreamViewLauncher. Most setters return this for chaining; a few return
 * void. build needs the host activity set first, and otherwise logs an error and returns null.
 * When no functionality object is given, build picks one of the four mode classes from
 * resourceType, so an explicitly set functionality always takes precedence over the resource type.
 */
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
   * Passed by reference to each launcher that build creates, so all launchers from this builder
   * share the same sender.
   */
  public MessageSender messageSender;                       // 消息管道
  // runtime related
  public WyFunctionality.WyResourceType resourceType = WyFunctionality.WyResourceType.WyCloudDesktop;      // 资源类型（应用/游戏/桌面/桌面组）
  public boolean vpc = false;                               // VPC 连接
  public String username = "";                              // 用户名
  public String desktopId = "";                             // 桌面ID
  public StreamEventListener stateListener = null;          // 事件监听器
  public String ticket = "";                                // 连接票据
  // flexible ui
  public String realDesktopId = "";                         // 真实桌面ID
  public boolean hibernateSupported = false;                // 支持休眠
  public String guestOSType = "";                           // 系统类型
  public Intent intent;                                     // intent
  public ControlCallback callback;
  /**
   * Integer.MAX_VALUE means not set until setConnectTimerType or setConnectTimerInterval is called.
   */
  public int connectTimerType = Integer.MAX_VALUE;          // 连接计时类型
  public int connectTimerInterval = Integer.MAX_VALUE;      // 连接计时间隔
  // connection related
  public String connectTimerOperation = "";                 // 连接计时操作
  public String peripherals = "";
  public String loginToken = "";
  /**
   * When null, build derives the mode object from resourceType; when set, resourceType is not
   * consulted.
   */
  public WyFunctionality functionality = null;
  public Boolean tabletMode = false;
  public boolean isAgent = false;
  public boolean supportReboot = true;
  /**
   * width and height default to 0, and usedTime through uuid default to null, unlike the
   * empty-string fields above.
   */
  public int width;
  public int height;
  public String usedTime;
  public String remainTime;
  public String regionId;
  public String desktopType;
  public String uuid;
  /**
   * The map itself is handed to the launcher, not copied, so later changes made through either
   * side are seen by both.
   */
  public Map<String, Object> extras;

  /**
   * Each call makes a fresh launcher marked not launched. Example: with default fields and only
   * setHostActivity called, resourceType is WyCloudDesktop and functionality is null, so the
   * launcher gets a new DesktopMode, empty strings for ticket, username and ids, and
   * Integer.MAX_VALUE for both timer fields.
   */
  public StreamViewLauncher build() {
    // Only the reference wrapper is checked, not whether the activity it holds is still alive.
    if (hostActivity == null) {
      Log.e("WyMobileCore::Builder", "Please set a host activity by 'public void from(Activity act);'");
      return null;
    }
    StreamViewLauncher obj = new StreamViewLauncher();
    obj.launched = false;
    obj.listener = stateListener;
    obj.activityRef = hostActivity;
    obj.ticket = ticket;
    obj.vpc = vpc;
    obj.user = username;
    obj.id = desktopId;
    obj.realDesktopId = realDesktopId;
    obj.hibernateSupported = hibernateSupported;
    obj.guestOSType = guestOSType;
    obj.connectTimerType = connectTimerType;
    obj.connectTimerInterval = connectTimerInterval;
    obj.connectTimerOperation = connectTimerOperation;
    // Several fields are renamed on the way: peripherals becomes connectCpdConfig, intent becomes
    // sourceIntent, callback becomes config and regionId becomes desktopRegion.
    obj.connectCpdConfig = peripherals;
    obj.loginToken = loginToken;
    obj.tabletMode = tabletMode;
    obj.sourceIntent = intent;
    obj.config = callback;
    obj.messageSender = messageSender;
    if (null == functionality) {
      // Each case builds a new mode object, so launchers from the same builder share one only if
      // it was passed through setFunctionality.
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
    obj.usedTime = usedTime;
    obj.remainTime = remainTime;
    obj.desktopRegion = regionId;
    obj.desktopType = desktopType;
    obj.uuid = uuid;
    obj.isAgent = isAgent;
    obj.supportReboot = supportReboot;
    obj.extras = extras;
    return obj;
  }

  public SessionBuilder setHibernateSupported(boolean hibernateSupported) {
    this.hibernateSupported = hibernateSupported;
    return this;
  }

  public SessionBuilder setVpc(boolean vpc) {
    this.vpc = vpc;
    return this;
  }

  /**
   * Wraps the activity in a new weak reference so the builder does not keep it from being
   * collected; calling this is what lets build proceed.
   */
  public SessionBuilder setHostActivity(Activity act) {
    hostActivity = new WeakReference<>(act);
    return this;
  }

  public SessionBuilder setConnectTimerInterval(int connectTimerInterval) {
    this.connectTimerInterval = connectTimerInterval;
    return this;
  }

  public SessionBuilder setConnectTimerOperation(String operation) {
    connectTimerOperation = operation;
    return this;
  }

  public SessionBuilder setConnectTimerType(int connectTimerType) {
    this.connectTimerType = connectTimerType;
    return this;
  }

  public SessionBuilder setDesktopId(String id) {
    desktopId = id;
    return this;
  }

  /**
   * Unlike most setters this returns void and cannot be chained. The same holds for setCallback,
   * setIsAgent, setRealDesktopId, setRemainTime, setIntent, setUuid and setUsedTime.
   */
  public void setRegionId(String s) {
    regionId = s;
  }

  public SessionBuilder setExtras(Map<String, Object> e) {
    extras = e;
    return this;
  }

  public void setCallback(ControlCallback onControlContext) {
    this.callback = onControlContext;
  }

  public SessionBuilder setTabletMode(boolean tabletMode) {
    this.tabletMode = tabletMode;
    return this;
  }

  /**
   * A non-null argument makes build use this object as is and skip choosing by resource type.
   */
  public SessionBuilder setFunctionality(WyFunctionality functionality) {
    this.functionality = functionality;
    return this;
  }

  public SessionBuilder setGuestOSType(String guestOSType) {
    this.guestOSType = guestOSType;
    return this;
  }

  public void setIsAgent(boolean agent) {
    isAgent = agent;
  }

  /**
   * The listener is copied into the launcher at build time, so reassigning it afterwards does not
   * reach a launcher already built.
   */
  public SessionBuilder setStateListener(StreamEventListener listener) {
    stateListener = listener;
    return this;
  }

  public SessionBuilder setMessageSender(MessageSender sender) {
    this.messageSender = sender;
    return this;
  }

  public SessionBuilder setPeripherals(String peripherals) {
    this.peripherals = peripherals;
    return this;
  }

  public void setRealDesktopId(String id) {
    realDesktopId = id;
  }

  public void setRemainTime(String remainTime) {
    this.remainTime = remainTime;
  }

  public void setIntent(Intent intent) {
    this.intent = intent;
  }

  public SessionBuilder setTicket(String ticket) {
    this.ticket = ticket;
    return this;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void setUsedTime(String usedTime) {
    this.usedTime = usedTime;
  }

  public SessionBuilder setUsername(String username) {
    this.username = username;
    return this;
  }
}
