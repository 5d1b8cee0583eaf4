package app.ids;

import com.aliyun.wuying.enterprise.R;

// Drawable resources of the in-stream dialogs, by the names their code uses.
public final class DrawableIds {
    public static final int adminCustom = R.drawable.dlg_admin_custom;
    public static final int adminDesign = R.drawable.dlg_admin_design;
    public static final int adminOffice = R.drawable.dlg_admin_office;
    public static final int agentBackIcon = R.drawable.dlg_agent_back_icon;
    public static final int arrowActive = R.drawable.dlg_arrow_active;
    public static final int arrowInactive = R.drawable.dlg_arrow_inactive;
    public static final int backToAgentIcon = R.drawable.dlg_back_to_agent_icon;
    public static final int drawableTwoFingerDoubleClickEn = R.drawable.dlg_drawable_two_finger_double_click_en;
    public static final int drawableTwoFingerDoubleClickZh = R.drawable.dlg_drawable_two_finger_double_click_zh;
    public static final int drawableTwoFingerLongPressEn = R.drawable.dlg_drawable_two_finger_long_press_en;
    public static final int drawableTwoFingerLongPressZh = R.drawable.dlg_drawable_two_finger_long_press_zh;
    public static final int helpIcon = R.drawable.dlg_help_icon;
    public static final int interceptCursorClose = R.drawable.dlg_intercept_cursor_close;
    public static final int interceptCursorOpen = R.drawable.dlg_intercept_cursor_open;
    public static final int mouseModeIcon = R.drawable.dlg_mouse_mode_icon;
    public static final int nextButtonFinish = R.drawable.dlg_next_button_finish;
    public static final int nextButtonNormal = R.drawable.dlg_next_button_normal;
    public static final int previousButtonDisabled = R.drawable.dlg_previous_button_disabled;
    public static final int previousButtonNormal = R.drawable.dlg_previous_button_normal;
    public static final int radioChecked = R.drawable.dlg_radio_checked;
    public static final int radioUnchecked = R.drawable.dlg_radio_unchecked;
    public static final int touchModeIcon = R.drawable.dlg_touch_mode_icon;
}
