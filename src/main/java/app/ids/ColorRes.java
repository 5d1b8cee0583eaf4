package app.ids;

import com.aliyun.wuying.enterprise.R;

// Colour resources of the in-stream dialogs, by the names their code uses.
public final class ColorRes {
    public static final int autoConnectTextEnabled = R.color.dlg_auto_connect_text_enabled;
    public static final int buttonTextEnabled = R.color.dlg_button_text_enabled;
    public static final int disabledText = R.color.dlg_disabled_text;
    public static final int enabledText = R.color.dlg_enabled_text;
    public static final int highlightText = R.color.dlg_highlight_text;
    public static final int textActive = R.color.dlg_text_active;
    public static final int textInactive = R.color.dlg_text_inactive;
    public static final int valueActive = R.color.dlg_value_active;
}
