/*
 * Builds and drives a control panel dialog for a streaming session: it inflates a portrait or
 * landscape layout, fills a grid of action items for the current mode (desktop, cloud phone, app
 * or remote app) and shows usage or trial-countdown stats in its header. Grid taps reach the
 * ItemAdapter, which forwards them to a listener set in initContent; that listener matches the
 * item label against localized strings and opens other dialogs, sends shortcut keys, switches
 * between touch and mouse, or starts a disconnect. Disconnect, shutdown, reboot and hibernate go
 * through the manager's shared "notice" dialog, whose confirm callback later calls finishAction,
 * exitWithAction or exitApp. The items list is shared by the adapter and the update methods, and
 * the handler with its two tickers is shared by updateHeader, onConfigurationChanged and
 * onDestroy. dismiss sets adapter and items to null, so methods that use them belong to the time
 * the panel is shown.
 */
package app.stream.dialog;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.SharedPrefStore;
import app.input.GridSpacingDecoration;
import app.input.ScreenSizeUtil;
import app.input.StreamResolutionManager;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.popup.HintPopupWindow;
import app.popup.PowerMenuPopupWindow;
import app.popup.TipPopupWindow;
import app.secure.SecureConfigBridge;
import app.stream.AppContext;
import app.stream.ui.DesktopInfo;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.layout.MovableLinearLayout;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.mobilecore.view.GifView;
import com.aliyun.wuying.sdlog.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Dialog fragment holding the session control panel; it is also the click listener for its fixed
 * buttons, and the grid items are dispatched through ItemAdapter.ItemClickListener.
 */
public class ControlPanelDialog2 extends BaseDialog implements View.OnClickListener {
    /**
     * Used both as the fragment tag passed to show() and as the log tag.
     */
    private static final String DIALOG_TAG = "ControlPanelDialog";

    /**
     * Grid of action items; its span count and spacing decoration follow the orientation and are
     * swapped in onConfigurationChanged.
     */
    public RecyclerView recyclerView;
    /**
     * Created lazily on the first power-item tap and reused afterwards; dismiss sets it back to
     * null.
     */
    public PowerMenuPopupWindow powerMenu;
    /**
     * Help popup for the header help icon, created lazily and cleared in onDestroy.
     */
    public HintPopupWindow hintPopup;
    /**
     * Tip popup shown from an item's help button, created once and reused.
     */
    public TipPopupWindow modePopup;
    /**
     * Upload and download chooser, built on first use and cached, so its labels reflect the file
     * transfer mode seen on that first use.
     */
    public QualityDialog fileTransferMenu;
    /**
     * Backing list shared by reference with the adapter; it is filled in initContent and edited in
     * place by updateTouchMouseItem and updateFileTransferItem.
     */
    public List<ListItem> items;
    /**
     * Labels of fileTransferMenu in row order; a click position from the menu indexes this list
     * directly.
     */
    public List<String> fileTransferLabels;
    public ItemAdapter adapter;
    /**
     * Decoration for the 2-column grid; kept so that it can be removed again after rotation.
     */
    public GridSpacingDecoration portraitDecoration;
    /**
     * Decoration for the 4-column grid; kept so that it can be removed again after rotation.
     */
    public GridSpacingDecoration landscapeDecoration;
    public LinearLayout hibernateLayout;
    public TextView backText;
    public ImageView closeIcon;
    public ImageView helpIcon;
    public LinearLayout buttonContainer;
    public LinearLayout keyboardLayout;
    public LinearLayout fileTransferLayout;
    public TextView titleText;
    public TextView primaryText;
    public LinearLayout leftColumn;
    public LinearLayout rightColumn;
    public RelativeLayout leftPanel;
    public RelativeLayout centerPanel;
    public RelativeLayout rightPanel;
    public TextView hourText;
    public TextView minuteText;
    public TextView subtitleText;
    /**
     * Created lazily by updateHeader; it runs refreshTask and countdownTask and is reset to null
     * on rotation and destroy.
     */
    public Handler handler;
    /**
     * Ticker for the elapsed-time title, posted by updateHeader; the previous one is removed
     * first, so only one is posted at a time.
     */
    public Runnable refreshTask;
    /**
     * Ticker for the trial countdown, posted only when the trial expiry lies in the future.
     */
    public Runnable countdownTask;
    /**
     * Seconds since the session's lastUpdateTime, set by updateHeader and formatted by
     * updateElapsedTime.
     */
    public int elapsedSeconds;
    /**
     * Seconds until trial expiry, set by updateHeader; it can be zero or negative when the expiry
     * has passed.
     */
    public int remainingSeconds;

    public ControlPanelDialog2() {
    }

    private void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * Pads to two digits: 7 becomes "07", while 12 stays "12".
     */
    private void setHourText(int hours) {
        hourText.setText(((hours < 10) ? "0" : "") + hours);
    }

    private void setMinuteText(int minutes) {
        minuteText.setText(((minutes < 10) ? "0" : "") + minutes);
    }

    /**
     * Full refresh of the grid, posted from updateFileTransferItem so that it runs on the view's
     * thread.
     */
    private void refreshAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * 初始化弹窗主界面
     */
    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void initContent() {
        // Looks up every view from the root that is currently bound; onConfigurationChanged calls
        // this method again after binding a new root, so these fields always point at the current
        // layout.
        buttonContainer = getChildView(ResourceIds.buttonContainer);
        // Only landscape gets horizontal padding from ScreenSizeUtil.paddingPixels plus scaled
        // vertical padding; portrait keeps the layout's own padding.
        if (!isPortrait()) {
            buttonContainer.setPadding(ScreenSizeUtil.paddingPixels,
                    ScreenSizeUtil.scaleWidthPx(20.0F),
                    ScreenSizeUtil.paddingPixels,
                    ScreenSizeUtil.scaleWidthPx(20.0F));
        }
        recyclerView = getChildView(ResourceIds.menuGrid);
        hibernateLayout = getChildView(ResourceIds.hibernateLayout);
        keyboardLayout = getChildView(ResourceIds.keyboardLayout);
        fileTransferLayout = getChildView(ResourceIds.fileTransferLayout);
        titleText = getChildView(ResourceIds.titleText);
        primaryText = getChildView(ResourceIds.primaryText);
        subtitleText = getChildView(ResourceIds.subtitleText);
        hourText = getChildView(ResourceIds.hourText);
        minuteText = getChildView(ResourceIds.minuteText);
        rightPanel = getChildView(ResourceIds.rightPanel);
        centerPanel = getChildView(ResourceIds.centerPanel);
        leftPanel = getChildView(ResourceIds.leftPanel);
        leftColumn = getChildView(ResourceIds.leftColumn);
        rightColumn = getChildView(ResourceIds.rightColumn);
        helpIcon = getChildView(ResourceIds.helpIcon);
        closeIcon = getChildView(ResourceIds.closeIcon);
        backText = getChildView(ResourceIds.backText);

        // Portrait uses 2 columns and landscape 4; the decoration added below must use the same
        // span count.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), isPortrait() ? 2 : 4));

        // One scaled gap of 12 is used both horizontally and vertically, for both decorations.
        int spacing = ScreenSizeUtil.scaleWidthPx(12.0F);
        this.portraitDecoration = new GridSpacingDecoration(2, spacing, spacing);
        this.landscapeDecoration = new GridSpacingDecoration(4, spacing, spacing);
        recyclerView.addItemDecoration(isPortrait() ? portraitDecoration : landscapeDecoration);
        // The adapter keeps this same list instance, so items added below appear once the adapter
        // is notified.
        this.items = new ArrayList<>();
        this.adapter = new ItemAdapter(items);
        recyclerView.setAdapter(adapter);

        // These fixed buttons all route to onClick, which tells them apart by view id.
        getChildView(ResourceIds.dismissButton).setOnClickListener(this); // 关闭
        getChildView(ResourceIds.shutdownButton).setOnClickListener(this); // 关机
        getChildView(ResourceIds.rebootButton).setOnClickListener(this); // 重启
        getChildView(ResourceIds.hibernateButton).setOnClickListener(this); // 休眠
        closeIcon.setOnClickListener(this); // 断开
        helpIcon.setOnClickListener(this); // 帮助

        // Only desktop mode can show the hibernate, keyboard and file-transfer rows; every other
        // mode hides all three.
        boolean isDesk = AppContext.functionality.isDesktopMode();
        if (isDesk) {
            SharedPrefStore prefs = SharedPrefStore.getInstance();
            // Hibernation stays hidden unless this preference has been stored as true, whatever
            // the desktop reports.
            boolean deskSupportHibernate = prefs.getBoolean("desktop_support_hibernate", false);
            DesktopInfo desktopInfo = ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();
            // A missing hibernation value counts as "on": with the preference true, null or "on"
            // shows the row, and "off" hides it.
            boolean showSave = deskSupportHibernate
                    && (desktopInfo.hibernation == null || desktopInfo.hibernation.equals("on"));
            hibernateLayout.setVisibility(showSave ? View.VISIBLE : View.GONE);
            if (showSave) {
                hibernateLayout.setOnClickListener(this);
            }
            // This row needs both a shutdown value that is null or "on" and supportReboot on the
            // host activity.
            boolean showImportFile = (desktopInfo.shutdown == null || desktopInfo.shutdown.equals("on"))
                    && ((StreamViewActivity) AppContext.getInstance().sessionHost).supportReboot;
            // This row depends only on the desktop's restart value, where null again counts as
            // "on".
            boolean showKeyboardButton = desktopInfo.restart == null || desktopInfo.restart.equals("on");
            keyboardLayout.setVisibility(showKeyboardButton ? View.VISIBLE : View.GONE);
            fileTransferLayout.setVisibility(showImportFile ? View.VISIBLE : View.GONE);
            // Listeners are attached only to visible rows, so hidden rows never reach onClick.
            if (showImportFile) {
                fileTransferLayout.setOnClickListener(this);
            }
            if (showKeyboardButton) {
                keyboardLayout.setOnClickListener(this);
            }
        } else {
            hibernateLayout.setVisibility(View.GONE);
            keyboardLayout.setVisibility(View.GONE);
            fileTransferLayout.setVisibility(View.GONE);
        }

        // Titles and icons come from parallel lists; without a dialog manager the interactive
        // desktop menu is used, and a mode that matches no branch leaves both lists empty and the
        // grid without items.
        List<Integer> actionIcons = new ArrayList<>();
        List<String> actionTitles = new ArrayList<>();
        if (getDialogManager() != null) {
            if (AppContext.functionality.isDesktopMode()) {
                // Desktop and cloud phone menus depend on whether the manager reports the session
                // as interactive.
                actionTitles = StreamMenuUtil.getMenuTitles(getDialogManager().isInteractive());
                actionIcons = StreamMenuUtil.getMenuIconIds(getDialogManager().isInteractive());
            } else if (AppContext.functionality.isCloudPhoneMode()) {
                actionTitles = StreamMenuUtil.getFullMenuTitles(getDialogManager().isInteractive());
                actionIcons = StreamMenuUtil.getMenuIconIdsForStream(getDialogManager().isInteractive());
            } else if (AppContext.functionality.isAppMode() || AppContext.functionality.isRemoteAppMode()) {
                actionTitles = StreamMenuUtil.getQuickMenuTitles();
                actionIcons = StreamMenuUtil.getQuickMenuIconIds();
            }
        } else {
            actionTitles = StreamMenuUtil.getMenuTitles(true);
            actionIcons = StreamMenuUtil.getMenuIconIds(true);
        }
        // The loop runs over the icon list and reads the title at the same index, so the title
        // list must be at least as long as the icon list.
        for (int i = 0; i < actionIcons.size(); i++) {
            ListItem item = new ListItem(actionIcons.get(i), actionTitles.get(i));
            items.add(item);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        // The grid itself takes no focus, so focus stays with the item views and the fixed
        // buttons.
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);

        // Grid taps are dispatched by comparing the item label with localized strings, so labels
        // must come from the same Intl keys as the menu lists; the first matching branch wins and
        // unmatched labels do nothing.
        adapter.listener = new ItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ListItem item, int position, View view) {
                // Read on every tap, so a "don't remind again" choice takes effect on the next
                // tap; the default is true, so a missing preference shows the notice.
                boolean isReminder = SharedPrefStore.getInstance().getBoolean("desktop_discon_reminder", true);
                if (AppContext.functionality.isDesktopMode()) {
                    // Both desktop-app entries launch a named app through the session activity and
                    // close the panel only when a dialog manager exists.
                    if (item.label.equals(Intl.INSTANCE.getLocalized("wyxy"))) {
                        if (getDialogManager() != null) {
                            ((StreamViewActivity) AppContext.getInstance().sessionHost).startDesktopApp("XIAOYINGMANAGER");
                            dismissPanel();
                        }
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("cloud.desktop.manager"))) {
                        if (getDialogManager() != null) {
                            ((StreamViewActivity) AppContext.getInstance().sessionHost).startDesktopApp("WUYINGManager");
                            dismissPanel();
                        }
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.manger"))) {
                        // Settings and performance taps are traced before the target dialog opens;
                        // the panel is dismissed even without a manager.
                        WyTraceMgr.addTrace("SettingClick", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                        if (getDialogManager() != null) {
                            getDialogManager().showDialog("manager");
                        }
                        dismiss();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.performance.information"))) {
                        WyTraceMgr.addTrace("PerformancePanelEnter", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                        if (getDialogManager() != null) {
                            getDialogManager().showDialog("metrics");
                        }
                        dismiss();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.touch.mode")) || item.label.equals(Intl.INSTANCE.getLocalized("control.mouse.mode"))) {
                        toggleTouchMouseMode();
                        dismiss();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.virtual.keyboard"))) {
                        if (getDialogManager() != null) {
                            getDialogManager().showDialog(isPortrait() ? "portrait_keyboard" : "keyboard");
                        }
                        dismiss();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.virtual.shortcut.key"))) {
                        // The panel is dismissed before the bottom bar is toggled.
                        dismiss();
                        if (getDialogManager() != null) {
                            getDialogManager().toggleBottomBar();
                        }
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("gesture.guide"))) {
                        if (getDialogManager() != null) {
                            getDialogManager().showDialog("gestures_guide");
                        }
                        dismiss();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("file.transfer"))) {
                        // The panel stays open here; onFileTransferItemClick dismisses it after a
                        // choice.
                        showFileTransferMenu();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("file.transferring") + "/NA")) {
                        if (AppContext.getInstance().inputController != null) {
                            AppContext.getInstance().inputController.onClose();
                            dismissPanel();
                        }
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.power.supply"))) {
                        // Power options open as a popup anchored at the tapped cell; the popup's
                        // dismissCallback later closes this panel.
                        showPowerMenu(view);
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("combination.key.ctrl.alt.del"))) {
                        if (getDialogManager() != null) {
                            // Sends the four codes as given; in desktop mode the panel closes only
                            // when a manager exists, while the other key item below closes it in
                            // every case.
                            getDialogManager().sendShortcutKeys(113, 57, 112, 0);
                            dismissPanel();
                        }
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("combination.key.ctrl.shift.esc.des"))) {
                        if (getDialogManager() != null) {
                            getDialogManager().sendShortcutKeys(113, 59, 111, 0);
                        }
                        dismissPanel();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.cut.off"))) {
                        WyTraceMgr.addTrace("ManualDisconnect", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                        if (isReminder) {
                            showDisconnectNotice(Intl.INSTANCE.getLocalized("disconnect"),
                                    Intl.INSTANCE.getLocalized("disconnect.title"),
                                    getDisconnectNoticeStr(),
                                    "disconnect",
                                    true);
                        } else {
                            if (getDialogManager() != null) {
                                if (getDialogManager().isReconnecting()) {
                                    showDisconnectNotice(Intl.INSTANCE.getLocalized("disconnect"),
                                            Intl.INSTANCE.getLocalized("disconnect.title"),
                                            getDisconnectNoticeStr(),
                                            "disconnect",
                                            false);
                                } else {
                                    getDialogManager().disconnect("disconnect");
                                }
                            }
                        }
                        dismiss();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("gesture.feedback"))) {
                        AppContext.frameCallback.openFeedback();
                        dismiss();
                    }
                } else if (AppContext.functionality.isCloudPhoneMode()) {
                    onItemSelected(item, isReminder);
                } else if (AppContext.functionality.isAppMode() || AppContext.functionality.isRemoteAppMode()) {
                    if (item.label.equals(Intl.INSTANCE.getLocalized("control.manger"))) {
                        if (getDialogManager() != null) {
                            getDialogManager().showDialog("manager");
                        }
                        dismiss();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.performance.information"))) {
                        if (getDialogManager() != null) {
                            getDialogManager().showDialog("metrics");
                        }
                        dismiss();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.touch.mode")) || item.label.equals(Intl.INSTANCE.getLocalized("control.mouse.mode"))) {
                        toggleTouchMouseMode();
                        dismiss();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.cut.off"))) {
                        // App modes use their own reminder preference instead of the desktop one
                        // read at the top.
                        isReminder = SharedPrefStore.getInstance().getBoolean("app_discon_reminder", true);
                        if (isReminder) {
                            // Remote app uses the exit-game notice, app mode the generic notice
                            // with reason "exit"; with reminders off both disconnect with "exit"
                            // without checking for reconnection.
                            if (AppContext.functionality.isRemoteAppMode()) {
                                showExitGameNotice();
                            } else {
                                showDisconnectNotice(Intl.INSTANCE.getLocalized("disconnect"),
                                        Intl.INSTANCE.getLocalized("exit.app.title"),
                                        Intl.INSTANCE.getLocalized("exit.app.notice"),
                                        "exit",
                                        true);
                            }
                        } else {
                            if (getDialogManager() != null) {
                                getDialogManager().disconnect("exit");
                            }
                        }
                        dismiss();
                    } else if (item.label.equals(Intl.INSTANCE.getLocalized("gesture.feedback"))) {
                        AppContext.frameCallback.openFeedback();
                        dismiss();
                    }
                }
            }

            // The help button is shown only on one item (see onBindViewHolder); the tip popup is
            // built once and needs a dialog manager.
            @Override
            public void onHelpClick(ListItem item, int position, View view) {
                if (getDialogManager() != null) {
                    if (modePopup == null) {
                        modePopup = new TipPopupWindow(getContext(), getDialogManager());
                    }
                    modePopup.showAtHorizontal(view, ScreenSizeUtil.scaleHeightPx(16.0F));
                }
            }
        };


        // With auto scale on, the touch lock and the touch/mouse item are brought in line with the
        // stored mode; touch is locked in mouse mode.
        if (StreamResolutionManager.getInstance().autoScale) {
            boolean isTouch = isTouchMode();
            if (getDialogManager() != null) {
                getDialogManager().setTouchLocked(!isTouch);
            }
            updateTouchMouseItem(isTouch);
        }
        // Runs last, after every header view has been looked up above.
        updateHeader();
    }

    /**
     * 显示弹窗
     */
    public ControlPanelDialog2 showPanel(DialogManager manager, int marginLeft, int xOffset, int yOffset, int marginRight) {
        // Returns null without showing anything when the manager has no fragment manager, so
        // callers must check the result.
        if (manager.getFragmentManager() == null) {
            Log.w(DIALOG_TAG, "showAtLocation DialogMgr Not Ready" + this);
            return null;
        }
        super.show(manager.getFragmentManager(), DIALOG_TAG);
        // The layout listener receives the offsets and margins only after show() has been called.
        MovableLinearLayout.LayoutValue params = new MovableLinearLayout.LayoutValue(xOffset, yOffset, -1, -1);
        params.offsetLeft = marginLeft;
        params.offsetRight = marginRight;
        addLayoutListener(params);
        Log.i(DIALOG_TAG, "showAtLocation " + params + " " + this);
        return this;
    }

    // 云手机入口点击处理
    public void onItemSelected(ListItem item, boolean isRemind) {
        if (item.label.equals(Intl.INSTANCE.getLocalized("wyxy"))) {
            if (getDialogManager() != null) {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).startDesktopApp("XIAOYINGMANAGER");
                dismissPanel();
            }
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("cloud.desktop.manager"))) {
            if (getDialogManager() != null) {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).startDesktopApp("WUYINGManager");
                dismissPanel();
            }
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.manger"))) {
            if (getDialogManager() != null) {
                getDialogManager().showDialog("manager");
            }
            dismiss();
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.performance.information"))) {
            if (getDialogManager() != null) {
                getDialogManager().showDialog("metrics");
            }
            dismiss();
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.touch.mode")) || item.label.equals(Intl.INSTANCE.getLocalized("control.mouse.mode"))) {
            toggleTouchMouseMode();
            dismiss();
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.virtual.keyboard"))) {
            if (getDialogManager() != null) {
                getDialogManager().showDialog(isPortrait() ? "portrait_keyboard" : "keyboard");
            }
            dismiss();
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.virtual.shortcut.key"))) {
            dismiss();
            if (getDialogManager() != null) {
                getDialogManager().toggleBottomBar();
            }
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("gesture.guide"))) {
            if (getDialogManager() != null) {
                getDialogManager().showDialog("gestures_guide");
            }
            dismiss();
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("file.transfer"))) {
            showFileTransferMenu();
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("file.transferring") + "/NA")) {
            if (AppContext.getInstance().inputController != null) {
                AppContext.getInstance().inputController.onClose();
                dismissPanel();
            }
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("combination.key.ctrl.alt.del"))) {
            if (getDialogManager() != null) {
                getDialogManager().sendShortcutKeys(113, 57, 112, 0);
            }
            dismissPanel();
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("combination.key.ctrl.shift.esc.des"))) {
            if (getDialogManager() != null) {
                getDialogManager().sendShortcutKeys(113, 59, 111, 0);
            }
            dismissPanel();
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("control.cut.off"))) {
            // isRemind comes from the desktop reminder preference read by the caller.
            if (isRemind) {
                showDisconnectNotice(Intl.INSTANCE.getLocalized("disconnect"),
                        Intl.INSTANCE.getLocalized("disconnect.title"),
                        getDisconnectNoticeStr(),
                        "disconnect",
                        true);
            } else {
                if (getDialogManager() != null) {
                    if (getDialogManager().isReconnecting()) {
                        showDisconnectNotice(Intl.INSTANCE.getLocalized("disconnect"),
                                Intl.INSTANCE.getLocalized("disconnect.title"),
                                getDisconnectNoticeStr(),
                                "disconnect",
                                false);
                    } else {
                        getDialogManager().disconnect("disconnect");
                    }
                }
            }
            dismiss();
        } else if (item.label.equals(Intl.INSTANCE.getLocalized("gesture.feedback"))) {
            AppContext.frameCallback.openFeedback();
            dismiss();
        }
    }

    /**
     * The parameters are placed crosswise: title becomes the link text, bodyStr goes to titleView
     * and body to bodyView; for example the cut-off item passes "disconnect" as body, so it ends
     * up in bodyView. Nothing happens without a dialog manager.
     */
    public final void showDisconnectNotice(String body, String title, String bodyStr, String reason, boolean isRemind) {
        DialogManager dialogManager = getDialogManager();
        if (dialogManager == null) return;
        // The notice dialog is shown first, and its views are filled afterwards.
        dialogManager.showDialog("notice");
        dialogManager.noticeDialog.setLinkText(title);
        if (dialogManager.noticeDialog.titleView != null)
            dialogManager.noticeDialog.titleView.setText(bodyStr);
        if (dialogManager.noticeDialog.bodyView != null)
            dialogManager.noticeDialog.bodyView.setText(body);
        // The checkbox is always shown first and then hidden when isRemind is false.
        dialogManager.noticeDialog.showRemindCheckBox();
        if (!isRemind) {
            if (dialogManager.noticeDialog.notRemindCheckBox != null)
                dialogManager.noticeDialog.notRemindCheckBox.setVisibility(View.GONE);
        }
        // Confirming runs exitWithAction with the captured manager and reason, which may clear the
        // reminder preference before disconnecting.
        dialogManager.noticeDialog.confirmListener = () -> exitWithAction(dialogManager, reason);
    }

    /**
     * Requires a dialog manager, which is used without a null check. An empty body leaves bodyView
     * as it is, and the checkbox appears only when needReminder is true.
     */
    public final void showConfirmNotice(String body, String title, String bodyStr, String reason, boolean needReminder, boolean isHibernate) {
        getDialogManager().showDialog("notice");
        getDialogManager().noticeDialog.setLinkText(title);
        if (getDialogManager().noticeDialog.titleView != null)
            getDialogManager().noticeDialog.titleView.setText(bodyStr);
        if (!TextUtils.isEmpty(body) && getDialogManager().noticeDialog.bodyView != null)
            getDialogManager().noticeDialog.bodyView.setText(body);
        if (needReminder) {
            getDialogManager().noticeDialog.showRemindCheckBox();
        }
        // The flags are captured now, so the confirm action knows whether the checkbox was shown
        // and whether this notice is the hibernate one.
        getDialogManager().noticeDialog.confirmListener = () -> finishAction(needReminder, isHibernate, reason);
    }

    /**
     * The checkbox is read only when it was shown. For hibernate the hibernate reminder is
     * cleared; otherwise the desktop or app disconnect reminder is cleared, depending on the mode.
     */
    public final void finishAction(boolean needReminder, boolean isHibernate, String reason) {
        if (needReminder) {
            if (getDialogManager().noticeDialog != null && getDialogManager().noticeDialog.isNotRemindAgainChecked()) {
                if (isHibernate) {
                    SharedPrefStore.getInstance().putBoolean2("desktop_hibernate_reminder", false);
                } else {
                    if (AppContext.functionality.isCloudPhoneMode() || AppContext.functionality.isDesktopMode()) {
                        SharedPrefStore.getInstance().putBoolean2("desktop_discon_reminder", false);
                    } else {
                        SharedPrefStore.getInstance().putBoolean2("app_discon_reminder", false);
                    }
                }
            }
            // The notice is dismissed only in the reminder case; disconnect follows in every case.
            // For example, shutdown passes needReminder false, so confirming goes straight to
            // disconnect("shutdown").
            getDialogManager().dismissDialog("notice");
        }
        getDialogManager().disconnect(reason);
    }

    /**
     * Confirm action of the exit-game notice: it can clear only the app reminder, then always
     * disconnects with reason "exit".
     */
    public static void exitApp(DialogManager host) {
        if (host.noticeDialog != null) {
            if (host.noticeDialog.isNotRemindAgainChecked()) {
                SharedPrefStore.getInstance().putBoolean2("app_discon_reminder", false);
            }
            host.dismissDialog("notice");
        }
        host.disconnect("exit");
    }

    /**
     * Fills all four text slots of the notice; the checkbox always stays visible, and confirming
     * runs exitApp.
     */
    public final void showExitGameNotice() {
        DialogManager dialogManager = getDialogManager();
        if (dialogManager == null) return;
        dialogManager.showDialog("notice");
        dialogManager.noticeDialog.setLinkText(Intl.INSTANCE.getLocalized("exit.game.title"));
        dialogManager.noticeDialog.setTitleText(Intl.INSTANCE.getLocalized("exit.game.notice"));
        dialogManager.noticeDialog.setBodyText(Intl.INSTANCE.getLocalized("exit.game.sure"));
        dialogManager.noticeDialog.setSubtitleText(Intl.INSTANCE.getLocalized("exit.game.cancel"));
        dialogManager.noticeDialog.showRemindCheckBox();
        dialogManager.noticeDialog.confirmListener = () -> exitApp(dialogManager);
    }

    /**
     * Which reminder gets cleared follows the current mode; in any other mode nothing is stored,
     * but the notice is still dismissed and the session disconnected with reason s.
     */
    public static void exitWithAction(DialogManager host, String s) {
        if (host.noticeDialog != null) {
            if (host.noticeDialog.isNotRemindAgainChecked()) {
                if (AppContext.functionality.isCloudPhoneMode() || AppContext.functionality.isDesktopMode()) {
                    SharedPrefStore.getInstance().putBoolean2("desktop_discon_reminder", false);
                } else if (AppContext.functionality.isAppMode() || AppContext.functionality.isRemoteAppMode()) {
                    SharedPrefStore.getInstance().putBoolean2("app_discon_reminder", false);
                }
            }
            host.dismissDialog("notice");
        }
        host.disconnect(s);
    }

    /**
     * Maps the desktop's fileTransferMode to two labels, upload first and download second, adding
     * "/NA" to a direction that is not allowed: "write" gives a disabled upload and an enabled
     * download, "read" the reverse, "off" disables both, and a null or unknown mode enables both.
     */
    public final void showFileTransferMenu() {
        if (fileTransferMenu == null) {
            fileTransferLabels = new ArrayList<>();
            DesktopInfo desktopInfo = ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();
            if (desktopInfo != null && desktopInfo.fileTransferMode != null) {
                switch (desktopInfo.fileTransferMode) {
                    case "readwrite":
                        fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.upload"));
                        fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.download"));
                        break;
                    case "off":
                        fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.upload") + "/NA");
                        fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.download") + "/NA");
                        break;
                    case "write":
                        fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.upload") + "/NA");
                        fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.download"));
                        break;
                    case "read":
                        fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.upload"));
                        fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.download") + "/NA");
                        break;
                    default:
                        fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.upload"));
                        fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.download"));
                        break;
                }
            } else {
                fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.upload"));
                fileTransferLabels.add(Intl.INSTANCE.getLocalized("file.transfer.download"));
            }
            // Each click position is handed to onFileTransferItemClick, which indexes
            // fileTransferLabels in the same order.
            fileTransferMenu = new QualityDialog(getContext(), fileTransferLabels, position -> onFileTransferItemClick(position));
        }
        // The trace is recorded every time the menu is shown, not only when it is first built.
        WyTraceMgr.addTrace("FileTransfer", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
        fileTransferMenu.show();
    }

    /**
     * A label carrying "/NA" shows a toast only: the upload-failed "is write" text when the label
     * contains the upload string, otherwise the "is read" text.
     */
    public final void onFileTransferItemClick(int position) {
        if (fileTransferLabels.get(position).contains("/NA")) {
            if (fileTransferLabels.get(position).contains(Intl.INSTANCE.getLocalized("file.transfer.upload"))) {
                StreamMenuUtil.showToast(getContext(), Intl.INSTANCE.getLocalized("upload.failed.clipboard.is.write"));
            } else {
                StreamMenuUtil.showToast(getContext(), Intl.INSTANCE.getLocalized("upload.failed.clipboard.is.read"));
            }
        } else if (fileTransferLabels.get(position).equals(Intl.INSTANCE.getLocalized("file.transfer.upload"))) {
            // Returns before dismiss when there is no input controller, so the panel stays open in
            // that case.
            if (AppContext.getInstance().inputController == null) return;
            // Upload calls onDisconnected on the controller when storage permission is held;
            // otherwise the host activity asks for file permission.
            if (StreamMenuUtil.hasStoragePermission(getContext())) {
                AppContext.getInstance().inputController.onDisconnected();
            } else {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).requestFilePermission();
            }
        } else {
            // Every label that is neither disabled nor the upload label is treated as download and
            // calls onPause on the controller.
            if (AppContext.getInstance().inputController == null) return;
            if (StreamMenuUtil.hasStoragePermission(getContext())) {
                AppContext.getInstance().inputController.onPause();
            } else {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).requestFilePermission();
            }
        }
        dismiss();
    }

    /**
     * The popup needs a dialog manager to be built; without one it stays null and nothing is
     * shown.
     */
    public final void showPowerMenu(View anchor) {
        if (powerMenu == null && getDialogManager() != null) {
            powerMenu = new PowerMenuPopupWindow(getContext(), getDialogManager());
            // Closing the popup through this callback also dismisses the panel.
            powerMenu.dismissCallback = this::dismiss;
        }
        if (powerMenu != null) {
            powerMenu.showAtHorizontal(anchor, ScreenSizeUtil.scaleHeightPx(16.0F));
        }
    }

    @Override
    public void onClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        int id = v.getId();
        if (id == ResourceIds.dismissButton) {
            StreamMenuUtil.vibrateFeedback();
            dismiss();
        } else if (id == ResourceIds.shutdownButton) {
            // Shutdown and reboot share one pattern: the body gains an extra line while
            // reconnecting, the title is formatted with the session id, and no checkbox is shown;
            // the panel closes right after the notice opens.
            WyTraceMgr.addTrace("Shutdown", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
            String bodyStr = Intl.INSTANCE.getLocalized("shutdown.notice");
            if (getDialogManager().isReconnecting()) {
                bodyStr += "\n" + Intl.INSTANCE.getLocalized("uploading.shutdown.notice");
            }
            showConfirmNotice("",
                    String.format(Intl.INSTANCE.getLocalized("shutdown.title"), getDialogManager().getSessionId()),
                    bodyStr,
                    "shutdown",
                    false, false);
            dismiss();
        } else if (id == ResourceIds.rebootButton) {
            WyTraceMgr.addTrace("Restart", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
            String bodyStr = Intl.INSTANCE.getLocalized("reboot.notice");
            if (getDialogManager().isReconnecting()) {
                bodyStr += "\n" + Intl.INSTANCE.getLocalized("uploading.restart.notice");
            }
            showConfirmNotice("",
                    String.format(Intl.INSTANCE.getLocalized("reboot.title"), getDialogManager().getSessionId()),
                    bodyStr,
                    "reboot",
                    false, false);
            dismiss();
        } else if (id == ResourceIds.hibernateButton) {
            WyTraceMgr.addTrace("DesktopHibernate", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
            boolean needRemind = SharedPrefStore.getInstance().getBoolean("desktop_hibernate_reminder", true);
            // needRemind is passed on, so the checkbox appears only when the reminder is still on,
            // not when the notice is shown only because of reconnection.
            if (needRemind || getDialogManager().isReconnecting()) {
                String bodyStr = Intl.INSTANCE.getLocalized("hibernate.notice");
                if (getDialogManager().isReconnecting()) {
                    bodyStr += "\n" + Intl.INSTANCE.getLocalized("uploading.hibernate.notice");
                }
                showConfirmNotice(Intl.INSTANCE.getLocalized("hibernate.now"),
                        Intl.INSTANCE.getLocalized("hibernate.title"),
                        bodyStr,
                        "hibernate",
                        needRemind,
                        true);
            } else {
                getDialogManager().disconnect("hibernate");
            }
            dismiss();
        } else if (id == ResourceIds.closeIcon) {
            String title = "";
            String bodyStr = "";
            String body = "";
            String reason = "";
            boolean isRemind = false;
            SharedPrefStore prefs = SharedPrefStore.getInstance();
            if (AppContext.functionality.isDesktopMode() || AppContext.functionality.isCloudPhoneMode()) {
                title = Intl.INSTANCE.getLocalized("disconnect");
                bodyStr = Intl.INSTANCE.getLocalized("disconnect.title");
                body = getDisconnectNoticeStr();
                isRemind = prefs.getBoolean("desktop_discon_reminder", true);
                reason = "disconnect";
            } else if (AppContext.functionality.isAppMode()) {
                title = Intl.INSTANCE.getLocalized("disconnect");
                bodyStr = Intl.INSTANCE.getLocalized("exit.app.title");
                body = Intl.INSTANCE.getLocalized("exit.app.notice");
                isRemind = prefs.getBoolean("app_discon_reminder", true);
                reason = "exit";
            } else if (AppContext.functionality.isRemoteAppMode()) {
                isRemind = prefs.getBoolean("app_discon_reminder", true);
            }
            if (isRemind) {
                if (AppContext.functionality.isRemoteAppMode()) {
                    showExitGameNotice();
                } else {
                    showDisconnectNotice(title, bodyStr, body, reason, true);
                }
            } else {
                // With reminders off, a reconnection still brings up a notice, using the desktop
                // disconnect texts in every mode and without the checkbox.
                if (getDialogManager() != null) {
                    if (getDialogManager().isReconnecting()) {
                        showDisconnectNotice(Intl.INSTANCE.getLocalized("disconnect"),
                                Intl.INSTANCE.getLocalized("disconnect.title"),
                                getDisconnectNoticeStr(),
                                "disconnect",
                                false);
                    } else {
                        // Disconnect reason: "exit" for both app modes, "disconnect" otherwise.
                        getDialogManager().disconnect(AppContext.functionality.isAppMode() || AppContext.functionality.isRemoteAppMode() ? "exit" : "disconnect");
                    }
                }
            }
            dismiss();
        } else if (id == ResourceIds.helpIcon) {
            // Nothing is shown once the activity is finishing; the popup is built once and its
            // text is set after it is shown.
            if (getDialogManager() != null && !getDialogManager().isActivityFinishing()) {
                if (hintPopup == null) {
                    hintPopup = new HintPopupWindow(getContext(), getDialogManager());
                }
                hintPopup.showAtHorizontal(helpIcon, 0);
                String bodyStr = Intl.INSTANCE.getLocalized("hibernate.description");
                hintPopup.hintText.setText(bodyStr);
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.dialog == null) return;
        LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        View view;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            view = inflater.inflate(LayoutIds.layoutPortrait, null);
            recyclerView.removeItemDecoration(landscapeDecoration);
            recyclerView.addItemDecoration(portraitDecoration);
        } else {
            view = inflater.inflate(LayoutIds.layoutLandscape, null);
            recyclerView.removeItemDecoration(portraitDecoration);
            recyclerView.addItemDecoration(landscapeDecoration);
        }
        // Span count follows isPortrait(), 2 or 4, the same rule initContent uses.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), isPortrait() ? 2 : 4));
        bindRootView(view);
        this.dialog.setContentView(view);
        // The tickers are removed and the handler set to null, so updateHeader (called from
        // initContent) creates fresh ones instead of stacking a second pair on the old handler.
        if (this.handler != null) {
            if (this.refreshTask != null) this.handler.removeCallbacks(this.refreshTask);
            if (this.countdownTask != null) this.handler.removeCallbacks(this.countdownTask);
        }
        this.refreshTask = null;
        this.countdownTask = null;
        this.handler = null;
        initContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg0) {
        Log.i(DIALOG_TAG, "onCreateView @ " + this);
        touchEnabled = false;
        return inflater.inflate(isPortrait() ? LayoutIds.layoutPortrait : LayoutIds.layoutLandscape, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hintPopup = null;
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(countdownTask);
        refreshTask = null;
        countdownTask = null;
        handler = null;
        if (recyclerView != null) {
            try {
                recyclerView.setAdapter(null);
            } catch (Exception ignored) {
            }
            recyclerView = null;
        }
    }

    /**
     * Caches the four views of one grid cell.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView titleLabel;
        public final GifView gifView;
        public final ImageView helpButton;

        public ItemHolder(View view) {
            super(view);
            icon = view.findViewById(ResourceIds.itemIcon);
            titleLabel = view.findViewById(ResourceIds.itemTitle);
            gifView = view.findViewById(ResourceIds.itemGif);
            helpButton = view.findViewById(ResourceIds.itemHelpButton);
        }
    }

    /**
     * Binds ListItem entries to cells and forwards cell and help-button taps to listener, with
     * haptic feedback; the list is held by reference, not copied.
     */
    public static class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        public final List<ListItem> listItems;
        public ItemClickListener listener;

        public ItemAdapter(List<ListItem> listItems) {
            this.listItems = listItems;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(LayoutIds.layoutItem, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, @SuppressLint("RecyclerView") int position) {
            ListItem item = this.listItems.get(position);
            holder.icon.setBackgroundResource(item.iconRes);
            holder.titleLabel.setText(item.label.replace("/NA", ""));
            if (item.label.equals(Intl.INSTANCE.getLocalized("file.transferring") + "/NA")) {
                holder.gifView.setVisibility(View.VISIBLE);
            } else {
                holder.gifView.setVisibility(View.GONE);
            }
            if (item.label.equals(Intl.INSTANCE.getLocalized("combination.key.ctrl.alt.del"))) {
                holder.helpButton.setVisibility(View.VISIBLE);
                holder.helpButton.setImageResource(DrawableIds.helpIcon);
            } else {
                holder.helpButton.setVisibility(View.GONE);
            }
            holder.titleLabel.setTextColor(0xFFFFFFFF);
            // The click lambdas capture the item and position at bind time, so a later change to
            // an item needs a rebind before the new label is used in dispatch.
            holder.itemView.setOnClickListener(view -> onItemClick(item, position, view));
            holder.helpButton.setOnClickListener(view -> onHelpClick(item, position, view));
        }

        /**
         * Feedback is given even when no listener is set.
         */
        public final void onItemClick(ListItem item, int position, View view) {
            StreamMenuUtil.vibrateFeedback();
            if (this.listener != null)
                this.listener.onItemClick(item, position, view);
        }

        public final void onHelpClick(ListItem item, int position, View view) {
            StreamMenuUtil.vibrateFeedback();
            if (this.listener != null)
                this.listener.onHelpClick(item, position, view);
        }

        @Override
        public int getItemCount() {
            // A null list counts as 0 items.
            return this.listItems == null ? 0 : this.listItems.size();
        }

        public interface ItemClickListener {
            void onItemClick(ListItem item, int position, View view);

            void onHelpClick(ListItem item, int position, View view);
        }
    }

    /**
     * Grid entry made of an icon resource and a label; label is mutable, so updates can rename an
     * entry in place.
     */
    public static class ListItem {
        public int iconRes;
        public String label;

        public ListItem(int res, String text) {
            this.iconRes = res;
            this.label = text;
        }

        /**
         * Equality uses only the label, so indexOf finds an entry by label whatever its icon;
         * updateTouchMouseItem relies on this when it searches with icon 0.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || ListItem.class != obj.getClass()) return false;
            final ListItem item = (ListItem) obj;
            return Objects.equals(this.label, item.label);
        }

        @Override
        public int hashCode() {
            return Objects.hash(label);
        }
    }

    /**
     * A missing value counts as touch: null or "touch" give true, and any other value, such as
     * "mouse", gives false.
     */
    public final boolean isTouchMode() {
        String mode = SecureConfigBridge.getSecureConfig("select_mode");
        return mode == null || TextUtils.equals(mode, "touch");
    }

    /**
     * Finds the item under either label, since it may currently show either state, and returns
     * quietly when neither is in the list; the entry is rewritten in place and only that cell is
     * refreshed.
     */
    public final void updateTouchMouseItem(boolean checked) {
        int index = items.indexOf(new ListItem(0, Intl.INSTANCE.getLocalized("control.touch.mode")));
        if (index == -1) index = items.indexOf(new ListItem(0, Intl.INSTANCE.getLocalized("control.mouse.mode")));
        if (index == -1) return;
        ListItem item = items.get(index);
        if (item == null) return;
        if (checked) {
            item.label = Intl.INSTANCE.getLocalized("control.touch.mode");
            item.iconRes = DrawableIds.touchModeIcon;
        } else {
            item.label = Intl.INSTANCE.getLocalized("control.mouse.mode");
            item.iconRes = DrawableIds.mouseModeIcon;
        }
        adapter.notifyItemChanged(index);
    }

    /**
     * Flips the stored mode: the touch lock is set first (locked in mouse mode), then the grid
     * item, then the stored value, and a toast names the new mode.
     */
    public final void toggleTouchMouseMode() {
        boolean touch = !isTouchMode();
        if (getDialogManager() != null) {
            getDialogManager().setTouchLocked(!touch);
        }
        updateTouchMouseItem(touch);
        SecureConfigBridge.putSecureConfig("select_mode", touch ? "touch" : "mouse");
        String toast = Intl.INSTANCE.getLocalized(touch
                ? "toast.touch.mode"
                : "toast.mouse.mode");
        // Uses the application context, so the toast is not tied to the dialog's own context.
        StreamMenuUtil.showToast(requireContext().getApplicationContext(), toast);
    }

    /**
     * Turns every in-progress transfer entry back into the plain transfer label; a refresh is
     * posted for each entry it changes.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateFileTransferItem() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).label.equals(Intl.INSTANCE.getLocalized("file.transferring") + "/NA")) {
                items.get(i).label = Intl.INSTANCE.getLocalized("file.transfer");
                recyclerView.post(() -> refreshAdapter());
            }
        }
    }

    /**
     * Splits by 60 into the two displayed fields: 125 gives "02" and "05". Both updates are posted
     * to the views, so it can be called from a ticker.
     */
    public final void updateTimer(int secondsLeft) {
        int hours = secondsLeft / 60;
        int minutes = secondsLeft % 60;
        hourText.post(() -> setHourText(hours));
        minuteText.post(() -> setMinuteText(minutes));
    }

    /**
     * Formats as hours, minutes and seconds: 3725 gives "01:02:05". The title is set through a
     * post.
     */
    public final void updateElapsedTime() {
        int elapsed = this.elapsedSeconds;
        int hours = elapsed / 3600;
        int minutes = (elapsed % 3600) / 60;
        int seconds = elapsed % 60;
        String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        titleText.post(() -> setTitle(time));
    }

    /**
     * Returns "N/A" without a dialog manager. Timer values default to 0 and "" when there is no
     * session host, which keeps the default notice.
     */
    @SuppressLint("StringFormatMatches")
    public final String getDisconnectNoticeStr() {
        if (getDialogManager() != null) {
            int timeoutType = AppContext.getInstance().sessionHost != null
                    ? ((StreamViewActivity) AppContext.getInstance().sessionHost).connectTimerType
                    : 0;
            int timeoutInterval = AppContext.getInstance().sessionHost != null
                    ? ((StreamViewActivity) AppContext.getInstance().sessionHost).connectTimerInterval
                    : 0;
            Log.i(DIALOG_TAG, "getDesktopDisconnectNoticeStr connectTimerType " + timeoutType + " connectTimerInterval " + timeoutInterval);
            String timeoutInfo = AppContext.getInstance().sessionHost != null
                    ? ((StreamViewActivity) AppContext.getInstance().sessionHost).connectTimerOperation
                    : "";
            // Default message, with the uploading line added while reconnecting.
            String msgStr = Intl.INSTANCE.getLocalized("disconnect.notice");
            if (getDialogManager().isReconnecting()) {
                msgStr += "\n" + Intl.INSTANCE.getLocalized("uploading.disconnect.notice");
            }

            // Type 1 uses the user-scheduled text and type 2 the admin one; for "Shutdown" or
            // "Hibernate" the message is replaced by the formatted text with the interval, e.g.
            // type 2, "Hibernate" and 30 fill the admin hibernate text with 30. Any other
            // operation keeps the default.
            if (timeoutType == 1) {
                if (TextUtils.equals(timeoutInfo, "Shutdown")) {
                    msgStr = String.format(Intl.INSTANCE.getLocalized("disconnect.user.scheduled.shutdown.notice"), timeoutInterval);
                } else if (TextUtils.equals(timeoutInfo, "Hibernate")) {
                    msgStr = String.format(Intl.INSTANCE.getLocalized("disconnect.user.scheduled.hibernate.notice"), timeoutInterval);
                }
                // The uploading line is added again only when the message was replaced above, so
                // it appears once in every case.
                if (getDialogManager().isReconnecting() && (TextUtils.equals(timeoutInfo, "Shutdown") || TextUtils.equals(timeoutInfo, "Hibernate"))) {
                    msgStr += "\n" + Intl.INSTANCE.getLocalized("uploading.disconnect.notice");
                }
            } else if (timeoutType == 2) {
                if (TextUtils.equals(timeoutInfo, "Shutdown")) {
                    msgStr = String.format(Intl.INSTANCE.getLocalized("disconnect.admin.scheduled.shutdown.notice"), timeoutInterval);
                } else if (TextUtils.equals(timeoutInfo, "Hibernate")) {
                    msgStr = String.format(Intl.INSTANCE.getLocalized("disconnect.admin.scheduled.hibernate.notice"), timeoutInterval);
                }
                if (getDialogManager().isReconnecting() && (TextUtils.equals(timeoutInfo, "Shutdown") || TextUtils.equals(timeoutInfo, "Hibernate"))) {
                    msgStr += "\n" + Intl.INSTANCE.getLocalized("uploading.disconnect.notice");
                }
            }
            return msgStr;
        }
        return "N/A";
    }

    @Override
    public void dismiss() {
        this.powerMenu = null;
        this.adapter = null;
        this.items = null;
        if (getDialogManager() != null) {
            getDialogManager().releaseDialog("phone_control_panel");
        }
        Log.i(DIALOG_TAG, "dismissNow " + this);
        dismissInternal(false);
    }

    @SuppressLint("RtlHardcoded")
    public void updateHeader() {
        String primaryStat = ((StreamViewActivity) AppContext.getInstance().sessionHost).usedTime;
        String subtitleStat = ((StreamViewActivity) AppContext.getInstance().sessionHost).remainTime;
        String trialStat = ((StreamViewActivity) AppContext.getInstance().sessionHost).trialFlag;
        boolean isAgent = AppContext.getInstance().sessionHost != null && ((StreamViewActivity) AppContext.getInstance().sessionHost).isAgent;
        boolean isTrial = trialStat != null && trialStat.equals("TRIAL") && !isAgent;
        if (AppContext.functionality.isDesktopMode() || AppContext.functionality.isCloudPhoneMode()) {
            // A trial shows only the right panel with a countdown; any earlier countdown ticker is
            // removed before the new one is set up.
            if (isTrial) {
                centerPanel.setVisibility(View.GONE);
                leftPanel.setVisibility(View.GONE);
                rightPanel.setVisibility(View.VISIBLE);
                leftColumn.setGravity(Gravity.RIGHT);
                rightColumn.setGravity(Gravity.NO_GRAVITY);

                if (handler == null) {
                    handler = new Handler();
                }
                if (this.countdownTask != null) {
                    handler.removeCallbacks(this.countdownTask);
                    this.countdownTask = null;
                }
                String dateStr = ((StreamViewActivity) AppContext.getInstance().sessionHost).describedDesktopInfo;
                Date expiry;
                try {
                    // The expiry is parsed as a UTC timestamp such as 2000-01-01T00:00:00Z; when
                    // parsing fails, the current time is used, so the countdown starts at 0.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    expiry = format.parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                    expiry = new Date();
                }
                // Expiry 90 seconds ahead gives 90, shown as "01" and "30", and the countdown
                // ticker is posted; an expiry already past shows zeros and posts no ticker.
                this.remainingSeconds = (int) ((expiry.getTime() - System.currentTimeMillis()) / 1000);
                if (this.remainingSeconds <= 0) {
                    updateTimer(0);
                } else {
                    updateTimer(this.remainingSeconds);
                    this.countdownTask = new SecondaryCountdownTicker(this);
                    handler.post(this.countdownTask);
                }
            } else {
                // Without a trial, each stat panel is hidden when its value is missing, and the
                // remaining-time panel is also hidden for agent sessions.
                rightPanel.setVisibility(View.GONE);
                if (primaryStat != null) {
                    primaryText.setText(primaryStat);
                } else {
                    centerPanel.setVisibility(View.GONE);
                }
                if (subtitleStat != null && !isAgent) {
                    subtitleText.setText(subtitleStat);
                } else {
                    leftPanel.setVisibility(View.GONE);
                }
                // With neither stat present the columns are centred in portrait; in landscape only
                // the left column is aligned to the left and vertically centred.
                if (primaryStat == null && subtitleStat == null) {
                    if (isPortrait()) {
                        leftColumn.setGravity(Gravity.CENTER);
                        rightColumn.setGravity(Gravity.CENTER);
                    } else {
                        leftColumn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                }
            }
        } else {
            // Other modes show no stats at all.
            centerPanel.setVisibility(View.GONE);
            leftPanel.setVisibility(View.GONE);
            rightPanel.setVisibility(View.GONE);
            leftColumn.setGravity(Gravity.CENTER);
            rightColumn.setGravity(Gravity.CENTER);
        }

        // Agent sessions replace the close control's text and icon.
        if (AppContext.getInstance().sessionHost != null && ((StreamViewActivity) AppContext.getInstance().sessionHost).isAgent) {
            backText.setText("返回Agent IM");
            closeIcon.setImageResource(DrawableIds.agentBackIcon);
        }

        // Elapsed time is counted from the session's lastUpdateTime, or from 0 when there is no
        // stream session.
        long lastUpdate = ((StreamViewActivity) AppContext.getInstance().sessionHost).streamSession == null
                ? 0
                : ((StreamViewActivity) AppContext.getInstance().sessionHost).streamSession.lastUpdateTime;
        this.elapsedSeconds = (int) ((System.currentTimeMillis() - lastUpdate) / 1000);
        if (handler == null) {
            handler = new Handler();
        }
        // Removes any earlier elapsed-time ticker before posting a new one, so repeated calls
        // leave a single ticker running.
        if (this.refreshTask != null) {
            handler.removeCallbacks(this.refreshTask);
            this.refreshTask = null;
        }
        this.refreshTask = new SecondaryElapsedTicker(this);
        handler.post(this.refreshTask);
    }
}
