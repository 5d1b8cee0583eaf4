package app.ids;

import com.aliyun.wuying.enterprise.R;

// Layout resources of the in-stream dialogs, by the names their code uses.
public final class LayoutIds {
    public static final int controlPanelDialog = R.layout.dlg_control_panel_dialog;
    public static final int controlPanelItem = R.layout.dlg_control_panel_item;
    public static final int dialogInputNotice = R.layout.dlg_dialog_input_notice;
    public static final int dialogPortraitKeyboard = R.layout.dlg_dialog_portrait_keyboard;
    public static final int dialogQuotaInsufficient = R.layout.dlg_dialog_quota_insufficient;
    public static final int dialogSelectResolution = R.layout.dlg_dialog_select_resolution;
    public static final int dialogSettings = R.layout.dlg_dialog_settings;
    public static final int extendKeyboardDialog = R.layout.dlg_extend_keyboard_dialog;
    public static final int externalKeyboardConnectedDialog = R.layout.dlg_external_keyboard_connected_dialog;
    public static final int extraKeysLandscape = R.layout.dlg_extra_keys_landscape;
    public static final int extraKeysPortrait = R.layout.dlg_extra_keys_portrait;
    public static final int floatWindowGuide = R.layout.dlg_float_window_guide;
    public static final int fpsDialog = R.layout.dlg_fps_dialog;
    public static final int fragmentDisconnectReminder = R.layout.dlg_fragment_disconnect_reminder;
    public static final int fragmentInputSettings = R.layout.dlg_fragment_input_settings;
    public static final int fragmentPeripheral = R.layout.dlg_fragment_peripheral;
    public static final int fragmentPicture = R.layout.dlg_fragment_picture;
    public static final int fragmentResolution = R.layout.dlg_fragment_resolution;
    public static final int fragmentSettings = R.layout.dlg_fragment_settings;
    public static final int gesturesGuide = R.layout.dlg_gestures_guide;
    public static final int gesturesGuideDialog = R.layout.dlg_gestures_guide_dialog;
    public static final int gesturesGuideDialogLandscape = R.layout.dlg_gestures_guide_dialog_landscape;
    public static final int gesturesGuideList = R.layout.dlg_gestures_guide_list;
    public static final int hotKeyLandscape = R.layout.dlg_hot_key_landscape;
    public static final int hotKeyPortrait = R.layout.dlg_hot_key_portrait;
    public static final int itemPeripheralCategory = R.layout.dlg_item_peripheral_category;
    public static final int itemPeripheralDevice = R.layout.dlg_item_peripheral_device;
    public static final int itemResolution = R.layout.dlg_item_resolution;
    public static final int itemSettingsTab = R.layout.dlg_item_settings_tab;
    public static final int keyboardLayout = R.layout.dlg_keyboard_layout;
    public static final int layoutItem = R.layout.dlg_layout_item;
    public static final int layoutLandscape = R.layout.dlg_layout_landscape;
    public static final int layoutPortrait = R.layout.dlg_layout_portrait;
    public static final int metricItemLayout = R.layout.dlg_metric_item_layout;
    public static final int metricsLayout = R.layout.dlg_metrics_layout;
    public static final int notice = R.layout.dlg_notice;
    public static final int noticeLayout = R.layout.dlg_notice_layout;
    public static final int reconnectLayout = R.layout.dlg_reconnect_layout;
    public static final int selectListDialog = R.layout.dlg_select_list_dialog;
    public static final int selectListItem = R.layout.dlg_select_list_item;
    public static final int streamView = R.layout.stream_view;
}
