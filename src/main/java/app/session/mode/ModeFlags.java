/*
 * Base for per-mode interface flags; every method throws NullPointerException, so each mode's
 * flags class overrides all four.
 */
package app.session.mode;

public class ModeFlags {
  /**
   * @return 是否展示底部工具栏
   */
  public boolean isShowToolbar() {
    throw null;
  }

  /**
   * @return 是否可以自动吸附到边缘
   */
  public boolean isAutoHide() {
    throw null;
  }

  /**
   * @return 是否只读
   */
  public boolean isReadonly() {
    throw null;
  }

  public boolean isPersistent() {
    throw null;
  }
}
