/*
 * Describes the cloud application mode through fixed answers from nested state and flag classes.
 * The constructor calls initState, which creates the state once, stores it in b and has it create
 * its flags, so getFlags is non-null afterwards. Unlike the desktop modes, its state is neither
 * cached nor secure and keeps the base class's no-overlay answer; its flags show the toolbar but
 * neither auto hide nor are read-only.
 */
package app.session.mode;

import com.aliyun.wuying.mobilecore.func.WyFunctionality;

/**
 * Application host mode
 */
public class AppMode extends WyFunctionality {
  public class AppState extends ModeState {
    @Override
    public ModeFlags createFlags() {
      if (null == flags) {
        flags = new AppFlags();
      }
      return flags;
    }

    @Override
    public boolean hasSplash() {
      return true;
    }

    @Override
    public boolean isRecoverable() {
      return true;
    }

    @Override
    public boolean isRetryable() {
      return true;
    }

    @Override
    public boolean isCached() {
      return false;
    }

    @Override
    public boolean isSecure() {
      return false;
    }
  }

  public class AppFlags extends ModeFlags {
    @Override
    public boolean isShowToolbar() {
      return true;
    }

    @Override
    public boolean isAutoHide() {
      return false;
    }

    @Override
    public boolean isReadonly() {
      return false;
    }

    @Override
    public boolean isPersistent() {
      return false;
    }
  }

  public AppMode() {
    super();
    initState();
    getResourceType();
  }

  @Override
  public LanguageType languageType() {
    return LanguageType.SYSTEM;
  }

  @Override
  public OrientationType orientationType() {
    return OrientationType.AUTO;
  }

  @Override
  public final WyResourceType getResourceType() {
    return WyResourceType.WyCloudApp;
  }

  /**
   * Repeat calls reuse the existing state and flags, since both are created only when null.
   */
  public ModeState initState() {
    if (null == b) {
      b = new AppState();
    }
    b.createFlags();
    return b;
  }

  @Override
  public boolean supportsFullscreen() {
    return false;
  }

  @Override
  public boolean t() {
    return true;
  }
}
