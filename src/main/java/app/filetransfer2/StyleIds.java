/*
 * Two style resource ids: a fixed integer literal and an R.style value.
 */
package app.filetransfer2;

import com.aliyun.wuying.enterprise.R;

public final class StyleIds {
    public static final int themeStyleId = 2131886358;
    public static final int dialogTheme = R.style.TransferDialogTheme;
}
