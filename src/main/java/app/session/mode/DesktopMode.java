/*
 * Describes the cloud desktop mode, the one SessionBuilder picks by default, through fixed answers
 * from nested state and flag classes. The constructor runs initState, which creates a DesktopState
 * in b only if none exists and then has it create its DesktopFlags once. The state supports
 * splash, overlay, recovery, retry, caching and security; the flags show the toolbar, auto hide
 * and are read-only but not persistent.
 */
package app.session.mode;

import com.aliyun.wuying.mobilecore.func.WyFunctionality;

/**
 * Desktop mode
 */
public class DesktopMode extends WyFunctionality {
  public class DesktopState extends ModeState {
    @Override
    public ModeFlags createFlags() {
      if (null == flags) {
        flags = new DesktopFlags();
      }
      return flags;
    }

    @Override
    public boolean hasSplash() {
      return true;
    }

    @Override
    public boolean hasOverlay() {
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
      return true;
    }

    @Override
    public boolean isSecure() {
      return true;
    }
  }

  public class DesktopFlags extends ModeFlags {
    @Override
    public boolean isShowToolbar() {
      return true;
    }

    @Override
    public boolean isAutoHide() {
      return true;
    }

    @Override
    public boolean isReadonly() {
      return true;
    }

    @Override
    public boolean isPersistent() {
      return false;
    }
  }

  public DesktopMode() {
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
    return WyResourceType.WyCloudDesktop;
  }

  /**
   * Declared final here, unlike in the other modes, so subclasses cannot change how the state is
   * built; repeat calls return the same object.
   */
  public final ModeState initState() {
    if (null == b) {
      b = new DesktopState();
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
