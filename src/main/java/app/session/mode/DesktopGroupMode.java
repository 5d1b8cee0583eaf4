/*
 * Describes the desktop group mode with fixed answers from nested state and flag classes, matching
 * DesktopMode in every answer except the resource type. The constructor runs initState, which
 * creates the state in b only when absent and then has it create its flags once. The state reports
 * splash, overlay, recovery, retry, caching and security support; the flags show the toolbar, auto
 * hide and are read-only but not persistent.
 */
package app.session.mode;

import com.aliyun.wuying.mobilecore.func.WyFunctionality;

/**
 * Desktop group mode
 */
public class DesktopGroupMode extends WyFunctionality {
  public class DesktopGroupFlags extends ModeFlags {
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

  public class DesktopGroupState extends ModeState {
    @Override
    public ModeFlags createFlags() {
      if (null == flags) {
        flags = new DesktopGroupFlags();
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

  public DesktopGroupMode() {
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
    // SessionBuilder creates this class when resourceType is WyCloudDesktopGroup and no
    // functionality is set, and this method reports that same type back.
    return WyResourceType.WyCloudDesktopGroup;
  }


  public ModeState initState() {
    if (null == b) {
      b = new DesktopGroupState();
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
