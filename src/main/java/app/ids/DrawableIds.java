/*
 * Gives each dialog and stream-screen drawable a short name. Callers pass these ids to image or
 * background setters and get nothing decoded here. The constant names are what calling code
 * depends on. Changing a resource file behind a constant leaves callers untouched, but renaming a
 * constant breaks them.
 */
package app.ids;

import com.aliyun.wuying.enterprise.R;

// Drawable resources of the in-stream dialogs, by the names their code uses.
public final class DrawableIds {
    /**
     * The three admin drawables are independent images; nothing here links them to a role or
     * choice.
     */
    public static final int adminCustom = R.drawable.dlg_admin_custom;
    public static final int adminDesign = R.drawable.dlg_admin_design;
    public static final int adminOffice = R.drawable.dlg_admin_office;
    public static final int agentBackIcon = R.drawable.dlg_agent_back_icon;
    public static final int arrowActive = R.drawable.dlg_arrow_active;
    public static final int arrowInactive = R.drawable.dlg_arrow_inactive;
    public static final int backToAgentIcon = R.drawable.dlg_back_to_agent_icon;
    /**
     * Each two-finger gesture image exists in an En and a Zh variant; no method here selects by
     * locale, so the caller decides which constant to use.
     */
    public static final int drawableTwoFingerDoubleClickEn = R.drawable.dlg_drawable_two_finger_double_click_en;
    public static final int drawableTwoFingerDoubleClickZh = R.drawable.dlg_drawable_two_finger_double_click_zh;
    public static final int drawableTwoFingerLongPressEn = R.drawable.dlg_drawable_two_finger_long_press_en;
    public static final int drawableTwoFingerLongPressZh = R.drawable.dlg_drawable_two_finger_long_press_zh;
    public static final int helpIcon = R.drawable.dlg_help_icon;
    public static final int interceptCursorClose = R.drawable.dlg_intercept_cursor_close;
    public static final int interceptCursorOpen = R.drawable.dlg_intercept_cursor_open;
    public static final int mouseModeIcon = R.drawable.dlg_mouse_mode_icon;
    /**
     * The next button has a normal and a finish image, and the previous button a normal and a
     * disabled one; the caller swaps them by its own step state.
     */
    public static final int nextButtonFinish = R.drawable.dlg_next_button_finish;
    public static final int nextButtonNormal = R.drawable.dlg_next_button_normal;
    public static final int previousButtonDisabled = R.drawable.dlg_previous_button_disabled;
    public static final int previousButtonNormal = R.drawable.dlg_previous_button_normal;
    /**
     * Checked and unchecked radio images are separate drawables, not a state list, so the caller
     * sets one or the other explicitly.
     */
    public static final int radioChecked = R.drawable.dlg_radio_checked;
    public static final int radioUnchecked = R.drawable.dlg_radio_unchecked;
    public static final int touchModeIcon = R.drawable.dlg_touch_mode_icon;
    /**
     * These keep an ic_ style of naming but point at dlg_menu_ resources; callers use the constant
     * names as written.
     */
    public static final int ic_cloud_desktop_manager = R.drawable.dlg_menu_cloud_desktop_manager;
    public static final int ic_control_manager = R.drawable.dlg_menu_control_manager;
    public static final int ic_ctrl_alt_del = R.drawable.dlg_menu_ctrl_alt_del;
    public static final int ic_ctrl_shift_esc = R.drawable.dlg_menu_ctrl_shift_esc;
    public static final int ic_file_transfer = R.drawable.dlg_menu_file_transfer;
    public static final int ic_gesture_guide = R.drawable.dlg_menu_gesture_guide;
    public static final int ic_performance_info = R.drawable.dlg_menu_performance_info;
    public static final int ic_shortcut_key = R.drawable.dlg_menu_shortcut_key;
    public static final int ic_touch_mode = R.drawable.dlg_menu_touch_mode;
    public static final int ic_virtual_keyboard = R.drawable.dlg_menu_virtual_keyboard;
    public static final int ic_wyxy = R.drawable.dlg_menu_wyxy;
    // stream screen widgets
    public static final int pageUpNormal = R.drawable.sv_page_up_normal;
    /**
     * Every widget icon comes as a Normal and a Pressed pair, picked in code by the caller rather
     * than by a selector here.
     */
    public static final int pageUpPressed = R.drawable.sv_page_up_pressed;
    public static final int pageDownNormal = R.drawable.sv_page_down_normal;
    public static final int pageDownPressed = R.drawable.sv_page_down_pressed;
    public static final int copyNormal = R.drawable.sv_copy_normal;
    public static final int copyPressed = R.drawable.sv_copy_pressed;
    public static final int pasteNormal = R.drawable.sv_paste_normal;
    public static final int pastePressed = R.drawable.sv_paste_pressed;
    public static final int deleteNormal = R.drawable.sv_delete_normal;
    public static final int deletePressed = R.drawable.sv_delete_pressed;
    public static final int minimizeNormal = R.drawable.sv_minimize_normal;
    public static final int minimizePressed = R.drawable.sv_minimize_pressed;
    public static final int switchWindowNormal = R.drawable.sv_switch_window_normal;
    public static final int switchWindowPressed = R.drawable.sv_switch_window_pressed;
    public static final int backToNormal = R.drawable.sv_back_to_normal;
    public static final int backToPressed = R.drawable.sv_back_to_pressed;
    public static final int closeNormal = R.drawable.sv_close_normal;
    public static final int closePressed = R.drawable.sv_close_pressed;
    /**
     * Five levels from 20 to 100 in steps of 20, each with a charging twin; turning a battery
     * percentage into one of them is left to the caller, and there is no entry below 20.
     */
    public static final int battery20 = R.drawable.sv_battery_20;
    public static final int batteryCharging20 = R.drawable.sv_battery_charging_20;
    public static final int battery40 = R.drawable.sv_battery_40;
    public static final int batteryCharging40 = R.drawable.sv_battery_charging_40;
    public static final int battery60 = R.drawable.sv_battery_60;
    public static final int batteryCharging60 = R.drawable.sv_battery_charging_60;
    public static final int battery80 = R.drawable.sv_battery_80;
    public static final int batteryCharging80 = R.drawable.sv_battery_charging_80;
    public static final int battery100 = R.drawable.sv_battery_100;
    public static final int batteryCharging100 = R.drawable.sv_battery_charging_100;
}
