/*
 * Two integer resource identifiers: a fixed theme id and an animation reference.
 */
package app.ids;

public final class ThemeConstants {
  public static final int THEME_ID = 2130771997;
  public static final int floatZoomAnim = com.aliyun.wuying.enterprise.R.anim.sv_float_zoom;
}
