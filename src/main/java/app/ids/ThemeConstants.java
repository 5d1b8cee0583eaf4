package app.ids;

public final class ThemeConstants {
  /**
   * A compile-time constant, so callers inline it; changing it means rebuilding them.
   */
  public static final int THEME_ID = 2130771997;
}
