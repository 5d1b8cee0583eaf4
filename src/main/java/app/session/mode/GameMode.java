/*
 * Describes the cloud game mode with fixed answers from nested state and flag classes. The
 * constructor runs initState, which creates a GameState in b when absent and has it create its
 * GameFlags once. It differs from the other modes by locking landscape orientation, supporting
 * fullscreen and reporting persistent flags; its state, like the app mode's, is neither cached nor
 * secure and inherits the no-overlay default.
 */
package app.session.mode;

import com.aliyun.wuying.mobilecore.func.WyFunctionality;

/**
 * Gaming mode
 */
public class GameMode extends WyFunctionality {
  public class GameFlags extends ModeFlags {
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
      return true;
    }
  }

  public class GameState extends ModeState {
    @Override
    public ModeFlags createFlags() {
      if (null == flags) {
        flags = new GameFlags();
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

  public GameMode() {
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
    return OrientationType.LANDSCAPE;
  }

  @Override
  public final WyResourceType getResourceType() {
    return WyResourceType.WyCloudGame;
  }

  /**
   * Reuses any existing state, so calling it again does not replace flags already created.
   */
  public ModeState initState() {
    if (null == b) {
      b = new GameState();
    }
    b.createFlags();
    return b;
  }

  @Override
  public boolean supportsFullscreen() {
    return true;
  }

  @Override
  public boolean t() {
    return true;
  }
}
