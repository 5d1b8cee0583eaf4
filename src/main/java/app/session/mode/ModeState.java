/*
 * Base for per-mode behaviour: a subclass's createFlags stores its flags in the flags field, and
 * getFlags returns that field, which stays null until createFlags runs. hasOverlay defaults to
 * false; every other query throws NullPointerException unless overridden.
 */
package app.session.mode;

public class ModeState {
  public ModeFlags flags;

  /**
   * @return 是否支持开机画面
   */
  public boolean hasSplash() {
    throw null;
  }

  /**
   * @return 是否支持覆膜
   */
  public boolean hasOverlay() {
    return false;
  }

  public ModeFlags createFlags() {
    throw null;
  }

  public final ModeFlags getFlags() {
    return flags;
  }

  /**
   * @return 是否支持备份恢复
   */
  public boolean isRecoverable() {
    throw null;
  }

  /**
   * @return 失败后是否自动重试
   */
  public boolean isRetryable() {
    throw null;
  }

  /**
   * @return 是否支持持久化实例
   */
  public boolean isCached() {
    throw null;
  }

  /**
   * @return 是否支持安全策略
   */
  public boolean isSecure() {
    throw null;
  }
}
