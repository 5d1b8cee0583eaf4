/*
 * Holds int ids for Android resources: three string ids written as literal numbers, and four style
 * ids plus one attribute id read from the app's generated R class.
 */
package app.ids;

// Raw Android resource ids, each named after its hex value.
public final class ExtraResourceIds {
  /**
   * These literals are fixed numbers, so they stay correct only while the resource build assigns
   * the same ids to these strings.
   */
  public static final int STRING_7F120110 = 2131886352;
  public static final int STRING_7F120116 = 2131886358;
  public static final int STRING_7F120331 = 2131886897;
  /**
   * Read from the generated R class, so these follow the build's current ids rather than fixed
   * numbers.
   */
  public static final int baseDialogStyle = com.aliyun.wuying.enterprise.R.style.DlgBaseDialogStyle;
  public static final int keyboardDialogTheme = com.aliyun.wuying.enterprise.R.style.DlgKeyboardDialogTheme;
  public static final int bottomDialogTheme = com.aliyun.wuying.enterprise.R.style.DlgBottomDialogTheme;
  public static final int resolutionDialogTheme = com.aliyun.wuying.enterprise.R.style.DlgResolutionDialogTheme;
  public static final int gifViewStyle = com.aliyun.wuying.enterprise.R.attr.gifViewStyle;
}
