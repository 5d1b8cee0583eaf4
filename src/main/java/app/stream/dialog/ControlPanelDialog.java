/*
 * Builds and runs the in-stream control panel: a two-column grid of shortcut items, power controls
 * (hibernate, restart, shutdown), a disconnect button and time read-outs. initContent looks up the
 * views, fills the grid from StreamMenuUtil according to the session mode, and wires clicks to
 * this dialog's onClick and to the adapter's per-item handlers. Those handlers either route
 * through the DialogManager to other dialogs and actions, or open a shared "notice" dialog whose
 * confirm callback writes a "don't remind" preference and then disconnects with a reason string.
 * refreshState reads timing data from the StreamViewActivity host and posts elapsed and countdown
 * tickers on one Handler, which onDestroy removes again.
 */
package app.stream.dialog;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stream.AppContext;
import app.stream.ui.DesktopInfo;
import app.stream.ui.events.WorkerState;
import app.popup.HintPopupWindow;
import app.popup.PowerMenuPopupWindow;
import app.popup.TipPopupWindow;
import app.input.GridSpacingDecoration;
import app.input.ScreenSizeUtil;
import app.input.StreamResolutionManager;
import app.cache.SharedPrefStore;
import app.stream.util.StreamMenuUtil;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.ids.DrawableIds;
import app.secure.SecureConfigBridge;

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
 * 控制面板：快捷功能列表、电源操作以及连接计时显示
 */
public class ControlPanelDialog extends BaseDialog implements View.OnClickListener{

    private static final String TAG = "ControlPanelDialog";
    public TextView agentText;
    public LinearLayout leftColumn;
    public ImageView disconnectButton;
    public ImageView helpButton;
    public RelativeLayout countdownLayout;
    public RelativeLayout titleLayout;
    public RelativeLayout subtitleLayout;
    public LinearLayout rightColumn;
    public RecyclerView shortcutList;
    public TextView titleText;
    public TextView subtitleText;
    public LinearLayout hibernateLayout;
    public LinearLayout restartLayout;
    public LinearLayout optionLayout;
    public List<ShortcutItem> items;// 列表数据
    /**
     * Seconds since the stream session's lastUpdateTime, set by refreshState; updateElapsedTime
     * formats it as hours, minutes and seconds.
     */
    public int elapsedSeconds;
    public TextView elapsedText;
    public ShortcutAdapter adapter;// 列表适配器
    /**
     * One Handler created lazily in refreshState and shared by both tickers, so each ticker can be
     * removed from it before a new one is posted.
     */
    public Handler handler;
    /**
     * Seconds left until the trial end time parsed in refreshState; zero or below shows 00:00 and
     * starts no countdown ticker.
     */
    public int countdownSeconds;
    public Runnable elapsedTicker;
    public Runnable countdownTicker;
    public TextView minutesText;
    public TextView secondsText;
    public PowerMenuPopupWindow moreMenu;
    public HintPopupWindow hibernateTip;
    /**
     * Created on the first showFileTransfer call and reused afterwards; dismiss clears it, so the
     * labels are rebuilt the next time the panel opens.
     */
    public QualityDialog fileTransferDialog;
    /**
     * Labels in the order upload, download; an "/NA" suffix marks an entry as disabled, and
     * handleFileTransferItem uses the tapped position to index this list.
     */
    public List<String> fileTransferLabels;
    public GridSpacingDecoration gridSpacing;
    public TipPopupWindow tipPopup;

    /**
     * Binds the views, sets up the grid and its click wiring, shows or hides the power controls
     * from the desktop info, fills the shortcut list for the current mode, then calls refreshState
     * to set the time read-outs.
     */
    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void initContent() {
        shortcutList = (RecyclerView) findView(ResourceIds.shortcutList);
        hibernateLayout = (LinearLayout) findView(ResourceIds.hibernateLayout);
        restartLayout = (LinearLayout) findView(ResourceIds.restartLayout);
        optionLayout = (LinearLayout) findView(ResourceIds.optionLayout);
        elapsedText = (TextView) findView(ResourceIds.elapsedText);
        titleText = (TextView) findView(ResourceIds.titleText);
        subtitleText = (TextView) findView(ResourceIds.subtitleText);
        minutesText = (TextView) findView(ResourceIds.minutesText);
        secondsText = (TextView) findView(ResourceIds.secondsText);
        countdownLayout = (RelativeLayout) findView(ResourceIds.countdownLayout);
        titleLayout = (RelativeLayout) findView(ResourceIds.titleLayout);
        subtitleLayout = (RelativeLayout) findView(ResourceIds.subtitleLayout);
        leftColumn = (LinearLayout) findView(ResourceIds.leftColumn);
        rightColumn = (LinearLayout) findView(ResourceIds.rightColumn);
        helpButton = (ImageView) findView(ResourceIds.helpButton);
        disconnectButton = (ImageView) findView(ResourceIds.disconnectButton);
        agentText = (TextView) findView(ResourceIds.agentText);
        // 设置列表布局，不然列表控件默认不显示
        shortcutList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // The same scaled 12 px gap is used for both spacing arguments of the 2-column decoration,
        // so the gap between columns and between rows is the same.
        int gap = ScreenSizeUtil.scaleWidthPx(12.0F);
        gridSpacing = new GridSpacingDecoration(2, gap, gap);
        shortcutList.addItemDecoration(gridSpacing);
        items = new ArrayList<>();
        adapter = new ShortcutAdapter(items);
        shortcutList.setAdapter(adapter);

        findView(ResourceIds.closeButton).setOnClickListener(this);
        findView(ResourceIds.shutdownButton).setOnClickListener(this);
        findView(ResourceIds.restartButton).setOnClickListener(this);
        findView(ResourceIds.hibernateButton).setOnClickListener(this);

        disconnectButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        // Each flag stays false outside desktop mode; in desktop mode it turns true only when the
        // matching desktop-info switch allows it.
        boolean showHibernate = false;
        boolean showOption = false;
        boolean showRestart = false;
        if (AppContext.functionality.isDesktop()) {
            SharedPrefStore store = SharedPrefStore.getInstance();
            DesktopInfo desktopInfo = ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();
            // 休眠
            showHibernate = store.getBoolean("desktop_support_hibernate",false);
            // Hibernate needs the "desktop_support_hibernate" preference set first; a null
            // hibernation field counts as allowed, and any value other than "on" hides the entry.
            if (showHibernate) {
                showHibernate = (desktopInfo.hibernation == null || desktopInfo.hibernation.equals("on"));
            }
            if (showHibernate) {
                hibernateLayout.setOnClickListener(this);
            }
            hibernateLayout.setVisibility(showHibernate ? View.VISIBLE : View.GONE);
            // 重启、关机
            showOption = desktopInfo.shutdown == null || desktopInfo.shutdown.equals("on");
            showOption = showOption && ((StreamViewActivity) AppContext.getInstance().sessionHost).supportReboot;
            showRestart = desktopInfo.restart == null || desktopInfo.restart.equals("on");
            restartLayout.setVisibility(showRestart ? View.VISIBLE : View.GONE);
            optionLayout.setVisibility(showOption ? View.VISIBLE : View.GONE);

            // Click listeners are attached only to layouts that are visible, so a hidden layout
            // never receives this dialog as its listener.
            if (showOption) {
                optionLayout.setOnClickListener(this);
            }
            if (showRestart) {
                restartLayout.setOnClickListener(this);
            }
        } else {
            // Outside desktop mode all three power layouts are hidden and get no listener.
            hibernateLayout.setVisibility(View.GONE);
            restartLayout.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        }

        // Picks menu titles and icons for the mode: desktop and multi-desktop use the interactive
        // flag of the DialogManager, and the app modes use the quick menu. Any other mode leaves
        // both lists empty, so the grid stays empty.
        List<Integer> iconIds = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        if (getDialogManager() != null) {
            if (AppContext.functionality.isDesktop()) {
                titles = StreamMenuUtil.getMenuTitles(getDialogManager().isInteractive());
                iconIds = StreamMenuUtil.getMenuIconIds(getDialogManager().isInteractive());
            } else if (AppContext.functionality.isMultiDesktop()) {
                titles = StreamMenuUtil.getFullMenuTitles(getDialogManager().isInteractive());
                iconIds = StreamMenuUtil.getMenuIconIdsForStream(getDialogManager().isInteractive());
            } else if (AppContext.functionality.isAppOnly() || AppContext.functionality.isAppMultiple()) {
                titles = StreamMenuUtil.getQuickMenuTitles();
                iconIds = StreamMenuUtil.getQuickMenuIconIds();
            }
        } else {
            // Without a DialogManager the interactive desktop menu is used as the fallback.
            titles = StreamMenuUtil.getMenuTitles(true);
            iconIds = StreamMenuUtil.getMenuIconIds(true);
        }

        // Pairs icons and titles by index, so the title list must be at least as long as the icon
        // list; extra titles are ignored.
        for(int i = 0; i < iconIds.size(); i++) {
            ShortcutItem item = new ShortcutItem(iconIds.get(i), titles.get(i));
            items.add(item);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        shortcutList.setFocusable(false);
        shortcutList.setFocusableInTouchMode(false);
        // The adapter is static and reaches this dialog only through this listener, which it casts
        // to PanelItemClickListener inside its click handlers.
        adapter.listener = new PanelItemClickListener();
        // A touch on the root view (outside the items) gives vibration feedback, closes the panel
        // and consumes the event.
        setRootTouchListener((v, event) -> onPanelTouch(v, event));
        // With auto-scaling on, the touch lock is set to the opposite of touch mode, and the grid
        // entry is relabelled to match the stored mode.
        if (StreamResolutionManager.getInstance().autoScale) {
            boolean showTouch = isTouchMode();
            if (getDialogManager() != null) {
                getDialogManager().setTouchLocked(!showTouch);
            }
            updateTouchMode(showTouch);
        }

        // Runs last, because it needs every time-related view already bound above.
        refreshState();
    }

    /**
     * Shows the dialog at once and attaches a full-size layout value placed at (x, y) with left
     * and right offsets. Returns null without showing anything when the manager has no
     * FragmentManager yet, and this dialog otherwise.
     */
    public ControlPanelDialog showAtLocation(DialogManager manager, int marginLeft,
                                             int x, int y, int marginRight) {
        if (manager.getFragmentManager() == null) {
            Log.w(TAG, "showAtLocation DialogMgr Not Ready"+this);
            return null;
        }

        // showNow commits the fragment straight away, so the layout listener added below is
        // attached to a dialog that is already showing.
        super.showNow(manager.getFragmentManager(), "ControlPanelDialog");

        MovableLinearLayout.LayoutValue window =
                new MovableLinearLayout.LayoutValue(x, y, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.offsetLeft = marginLeft;
        window.offsetRight = marginRight;
        addLayoutListener(window);

        Log.i(TAG, "showAtLocation "+window+" "+this);
        return this;
    }

    /**
     * Always returns true, so the touch counts as handled and is not passed on to other views.
     */
    private boolean onPanelTouch(View view, MotionEvent event) {
        StreamMenuUtil.vibrateFeedback();
        dismissPanel();
        view.performClick();
        return true;
    }

    /**
     * Runs the action for a tapped item by matching its label against localized strings; the
     * adapter uses it in multi-desktop mode. isRemind says whether the disconnect confirmation
     * should offer the "don't remind" checkbox.
     */
    public void handleItemClick(ShortcutItem item, boolean isRemind) {
        Intl intl = Intl.INSTANCE;
        if (item.label.equals(intl.getLocalized("wyxy"))) {
            // The desktop app is started and the whole dialog closed only when a DialogManager
            // exists; otherwise the tap does nothing.
            if (getDialogManager() != null) {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).startDesktopApp("XIAOYINGMANAGER");
                closeDialog();
            }
        } else if (item.label.equals(intl.getLocalized("cloud.desktop.manager"))) {
            if (getDialogManager() != null) {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).startDesktopApp("WUYINGManager");
                closeDialog();
            }
        } else if (item.label.equals(intl.getLocalized("control.manger"))) {
            if (getDialogManager() != null) {
                getDialogManager().showDialog("manager");
            }
            dismissPanel();
        } else if (item.label.equals(intl.getLocalized("control.performance.information"))) {
            if (getDialogManager() != null) {
                getDialogManager().showDialog("metrics");
            }
            dismissPanel();
        } else if (item.label.equals(intl.getLocalized("control.touch.mode")) || item.label.equals(intl.getLocalized("control.mouse.mode"))) {
            toggleTouchMode();
            dismissPanel();
        } else if (item.label.equals(intl.getLocalized("control.virtual.keyboard"))) {
            if (getDialogManager() != null) {
                getDialogManager().showDialog(isPortrait() ? "portrait_keyboard" : "keyboard");
            }
            dismissPanel();
        } else if (item.label.equals(intl.getLocalized("control.virtual.shortcut.key"))) {
            dismissPanel();
            if (getDialogManager() != null) {
                getDialogManager().toggleBottomBar();
            }
        } else if (item.label.equals(intl.getLocalized("gesture.guide"))) {
            if (getDialogManager() != null) {
                getDialogManager().showDialog("gestures_guide");
            }
            dismissPanel();
        } else if (item.label.equals(intl.getLocalized("file.transfer"))) {
            showFileTransfer();
        } else if (item.label.equals(intl.getLocalized("file.transferring") + "/NA")) {
            if (AppContext.getInstance().inputController != null) {
                AppContext.getInstance().inputController.onClose();
                closeDialog();
            }
        } else if (item.label.equals(intl.getLocalized("combination.key.ctrl.alt.del"))) {
            if (getDialogManager() != null) {
                getDialogManager().sendShortcutKeys(113, 57, 112, 0);
            }
            closeDialog();
        } else if (item.label.equals(intl.getLocalized("combination.key.ctrl.shift.esc.des"))) {
            if (getDialogManager() != null) {
                getDialogManager().sendShortcutKeys(113, 59, 111, 0);
            }
            closeDialog();
        } else if (item.label.equals(intl.getLocalized("control.cut.off"))) {

                // Three outcomes for disconnect: with reminders on, confirm with the checkbox;
                // with reminders off but a reconnect under way, still confirm but without the
                // checkbox; otherwise disconnect at once with reason "disconnect".
                if (isRemind){
                showDisconnectNotice(intl.getLocalized("disconnect"), intl.getLocalized("disconnect.title"), getDisconnectNotice(), "disconnect", true);
            } else if (getDialogManager() != null) {
                    if (getDialogManager().isReconnecting()){
                        showDisconnectNotice(intl.getLocalized("disconnect"), intl.getLocalized("disconnect.title"), getDisconnectNotice(),
                                "disconnect", false);
                    }else getDialogManager().disconnect("disconnect");
            }
            dismissPanel();
        } else if (item.label.equals(intl.getLocalized("gesture.feedback"))){
            AppContext.frameCallback.openFeedback();
            dismissPanel();
        }
    }

    /**
     * Opens the shared "notice" dialog and fills it; nothing happens when there is no
     * DialogManager. reason is passed unchanged to finishWithAction when the user confirms.
     */
    public final void showDisconnectNotice(String title, String titleBody, String body, String reason, boolean isRemind) {
        DialogManager activity = getDialogManager();
        if (activity == null) {
            return;
        }
        activity.showDialog("notice");
        // The arguments are placed crosswise: body goes into titleView and title into bodyView,
        // while titleBody becomes the link text.
        activity.noticeDialog.setLinkText(titleBody);
        if (activity.noticeDialog.titleView != null) activity.noticeDialog.titleView.setText(body);
        if (activity.noticeDialog.bodyView != null) {
            activity.noticeDialog.bodyView.setText(title);
        }
        // The checkbox is shown first and then hidden again when isRemind is false, so callers
        // control it with a single flag.
        activity.noticeDialog.showRemindCheckBox();
        if (!isRemind) {
            if (activity.noticeDialog.notRemindCheckBox != null) activity.noticeDialog.notRemindCheckBox.setVisibility(View.GONE);
        }
        // The lambda keeps the DialogManager it captured, so confirming still works on that
        // manager after this panel has been dismissed.
        activity.noticeDialog.confirmListener = () -> {
            finishWithAction(activity, reason);
        };
    }

    /**
     * Static so a confirm callback can run without a live panel. If the checkbox is ticked, it
     * turns off the reminder key for the current mode (desktop or app), closes the notice and
     * disconnects with reason; the disconnect runs even when noticeDialog is null.
     */
    public static void finishWithAction(DialogManager activity, String reason) {
        if (activity.noticeDialog != null) {
            if (activity.noticeDialog.isNotRemindAgainChecked()) {
                // Both desktop modes share "desktop_discon_reminder" and both app modes share
                // "app_discon_reminder"; any other mode writes no preference.
                if (AppContext.functionality.isMultiDesktop() || AppContext.functionality.isDesktop()) {
                    SharedPrefStore.getInstance().putBoolean2("desktop_discon_reminder", false);
                } else if (AppContext.functionality.isAppOnly() || AppContext.functionality.isAppMultiple()) {
                    SharedPrefStore.getInstance().putBoolean2("app_discon_reminder", false);
                }
            }
            activity.dismissDialog("notice");
        }
        activity.disconnect(reason);
    }

    /**
     * Like showDisconnectNotice, but it always needs a DialogManager, sets bodyView only for a
     * non-empty title, and shows the checkbox only when hasTitle is true. The hibernate flag is
     * passed on to onConfirmed so the right reminder key is written.
     */
    public final void showConfirmNotice(String title, String titleBody, String body, String reason, boolean hasTitle, boolean hibernate) {
        getDialogManager().showDialog("notice");
        getDialogManager().noticeDialog.setLinkText(titleBody);
        if (getDialogManager().noticeDialog.titleView != null) getDialogManager().noticeDialog.titleView.setText(body);
        if (!TextUtils.isEmpty(title)) {
            if (getDialogManager().noticeDialog.bodyView != null) {
                getDialogManager().noticeDialog.bodyView.setText(title);
            }
        }
        if (hasTitle) {
            getDialogManager().noticeDialog.showRemindCheckBox();
        }
        getDialogManager().noticeDialog.confirmListener = () -> {
            onConfirmed(hasTitle, hibernate,reason);
        };
    }

    /**
     * The checkbox is read and the notice closed only when hasTitle is true; the disconnect with
     * reason happens in every case. A checked box on a hibernate notice turns off
     * "desktop_hibernate_reminder", otherwise the disconnect reminder for the mode.
     */
    public final void onConfirmed(boolean hasTitle,boolean hibernate, String reason) {
        if (hasTitle) {
            if (getDialogManager().noticeDialog != null) {
                if (getDialogManager().noticeDialog.isNotRemindAgainChecked()) {
                    if (hibernate) {
                        SharedPrefStore.getInstance().putBoolean2(
                                "desktop_hibernate_reminder", false
                        );
                    } else if (AppContext.functionality.isDesktop() || AppContext.functionality.isMultiDesktop()) {
                        SharedPrefStore.getInstance().putBoolean2(
                                "desktop_discon_reminder", false
                        );
                    } else {
                        SharedPrefStore.getInstance().putBoolean2(
                                "app_discon_reminder", false
                        );
                    }
                }
            }
            getDialogManager().dismissDialog("notice");
        }
        getDialogManager().disconnect(reason);
    }

    /**
     * Shows the upload/download chooser, building its labels from desktopInfo.fileTransferMode on
     * first use. A trace is recorded on every call, including repeat calls that reuse the cached
     * dialog.
     */
    public final void showFileTransfer(){
        if (fileTransferDialog == null) {
            fileTransferLabels = new ArrayList<>();
            Intl intl = Intl.INSTANCE;
            DesktopInfo desktopInfo = ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();
            // "readwrite" enables both entries and "off" disables both; "read" leaves upload
            // enabled and disables download, "write" does the reverse. A null desktop info, a null
            // mode or an unknown mode enables both.
            if (desktopInfo != null && desktopInfo.fileTransferMode != null) {
                switch (desktopInfo.fileTransferMode) {
                    case "readwrite":
                        fileTransferLabels.add(intl.getLocalized("file.transfer.upload"));
                        fileTransferLabels.add(intl.getLocalized("file.transfer.download"));
                        break;
                    case "off":
                        fileTransferLabels.add(intl.getLocalized("file.transfer.upload") + "/NA");
                        fileTransferLabels.add(intl.getLocalized("file.transfer.download") + "/NA");
                        break;
                    case "read":
                        fileTransferLabels.add(intl.getLocalized("file.transfer.upload"));
                        fileTransferLabels.add(intl.getLocalized("file.transfer.download") + "/NA");
                        break;
                    case "write":
                        fileTransferLabels.add(intl.getLocalized("file.transfer.upload") + "/NA");
                        fileTransferLabels.add(intl.getLocalized("file.transfer.download"));
                        break;
                    default:
                        fileTransferLabels.add(intl.getLocalized("file.transfer.upload"));
                        fileTransferLabels.add(intl.getLocalized("file.transfer.download"));
                        break;
                }
            } else {
                fileTransferLabels.add(intl.getLocalized("file.transfer.upload"));
                fileTransferLabels.add(intl.getLocalized("file.transfer.download"));
            }

            // The callback gets the tapped index, so label order must stay upload first and
            // download second.
            fileTransferDialog = new QualityDialog(getContext(), fileTransferLabels, position -> handleFileTransferItem(position));
        }
        WyTraceMgr.addTrace("FileTransfer", "success",
                WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
        fileTransferDialog.show();
    }

    /**
     * Disabled entries only show a toast, chosen by whether the label contains the upload text.
     * Enabled upload calls onDisconnected and enabled download calls onPause on the input
     * controller, or asks for file permission if storage access is missing.
     */
    public final void handleFileTransferItem(int position) {
        Intl intl = Intl.INSTANCE;
        if (fileTransferLabels.get(position).contains("/NA")) {
            if (fileTransferLabels.get(position).contains(intl.getLocalized("file.transfer.upload"))) {
                StreamMenuUtil.showToast(getContext(), intl.getLocalized("upload.failed.clipboard.is.write"));
            } else {
                StreamMenuUtil.showToast(getContext(), intl.getLocalized("upload.failed.clipboard.is.read"));
            }
        } else if (fileTransferLabels.get(position).equals(intl.getLocalized("file.transfer.upload"))) {
            // upload
            if (AppContext.getInstance().inputController == null) {
                // Returning here skips dismissPanel, so the panel stays open when there is no
                // input controller.
                return;
            }
            if (StreamMenuUtil.hasStoragePermission(getContext())) {
                AppContext.getInstance().inputController.onDisconnected();
            } else {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).requestFilePermission();
            }
        } else {
            // download
            if (AppContext.getInstance().inputController == null) {
                return;
            }
            if (StreamMenuUtil.hasStoragePermission(getContext())) {
                AppContext.getInstance().inputController.onPause();
            } else {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).requestFilePermission();
            }
        }
        // Reached after a toast, an action or a permission request, so the panel closes in each of
        // those cases.
        dismissPanel();
    }

    /**
     * Creates the power popup once a DialogManager exists, then shows it beside anchor with a 16
     * px scaled offset. When the popup is dismissed it closes this panel too.
     */
    public final void showPowerMenu(View anchor){
        if (moreMenu == null && getDialogManager() != null) {
            moreMenu = new PowerMenuPopupWindow(getContext(), getDialogManager());
            moreMenu.dismissCallback = this::dismissPanel;
        }
        if (moreMenu != null) {
            moreMenu.showAtHorizontal(anchor, ScreenSizeUtil.scaleHeightPx(16.0F));
        }
    }

    /**
     * A missing "select_mode" value counts as touch mode, so only the stored value "mouse" (or any
     * other non-"touch" text) means mouse mode.
     */
    public final boolean isTouchMode() {
        String mode = SecureConfigBridge.getSecureConfig("select_mode");
        return mode == null || TextUtils.equals(mode, "touch");
    }

    /**
     * Flips the mode in four steps: set the touch lock to the opposite of the new mode, relabel
     * the grid entry, store "touch" or "mouse", then show a toast naming the new mode.
     */
    public final void toggleTouchMode() {
        boolean toTouch = !isTouchMode();        // flip
        if (getDialogManager() != null) {
            getDialogManager().setTouchLocked(!toTouch);
        }
        updateTouchMode(toTouch);
        SecureConfigBridge.putSecureConfig("select_mode", toTouch ? "touch" : "mouse");
        String toastStr = Intl.INSTANCE.getLocalized(toTouch ? "toast.touch.mode" : "toast.mouse.mode");
        StreamMenuUtil.showToast(requireContext().getApplicationContext(), toastStr);
    }

    /**
     * Finds the single touch/mouse entry by label alone, because ShortcutItem.equals compares only
     * labels, so the icon 0 in the probe items does not matter. The entry gets the label and icon
     * for showTouch and only its row is redrawn.
     */
    public final void updateTouchMode(boolean showTouch) {
        Intl intl = Intl.INSTANCE;
        int index = items.indexOf(new ShortcutItem(0, intl.getLocalized("control.touch.mode")));
        if (index == -1) {
            index = items.indexOf(new ShortcutItem(0, intl.getLocalized("control.mouse.mode")));
        }
        // The current label may be either text, so both are searched; if neither is in the menu
        // there is nothing to update.
        if (index == -1) return;
        ShortcutItem item = items.get(index);
        if (item == null) {
            return;
        }
        if (showTouch) {
            item.label = intl.getLocalized("control.touch.mode");
            item.iconRes = DrawableIds.touchModeIcon;
        } else {
            item.label = intl.getLocalized("control.mouse.mode");
            item.iconRes = DrawableIds.mouseModeIcon;
        }
        adapter.notifyItemChanged(index);
    }

    /**
     * Builds the exit confirmation used in multi-app mode: four localized texts and the checkbox,
     * with exitAction as the confirm callback. Nothing happens without a DialogManager.
     */
    public final void exitGame() {
        DialogManager activity = getDialogManager();
        if (activity == null) {
            return;
        }
        Intl intl = Intl.INSTANCE;
        activity.showDialog("notice");
        activity.noticeDialog.setLinkText(intl.getLocalized("exit.game.title"));
        activity.noticeDialog.setTitleText(intl.getLocalized("exit.game.notice"));
        activity.noticeDialog.setBodyText(intl.getLocalized("exit.game.sure"));
        activity.noticeDialog.setSubtitleText(intl.getLocalized("exit.game.cancel"));
        activity.noticeDialog.showRemindCheckBox();
        activity.noticeDialog.confirmListener = () -> {
            exitAction(activity);
        };
    }

    /**
     * A ticked checkbox turns off "app_discon_reminder", then the notice is closed and the session
     * disconnected with reason "exit"; the disconnect runs even if noticeDialog is null.
     */
    public static void exitAction(DialogManager activity) {
        if (activity.noticeDialog != null) {
            if (activity.noticeDialog.isNotRemindAgainChecked()) {
                SharedPrefStore.getInstance().putBoolean2("app_discon_reminder", false);
            }
            activity.dismissDialog("notice");
        }
        activity.disconnect("exit");
    }

    /**
     * Example: 3725 seconds gives h = 1, m = 125 / 60 = 2, s = 5, shown as "01:02:05". The text is
     * set through post so it can be called from a ticker.
     */
    public final void updateElapsedTime() {
        int h = elapsedSeconds / 3600;
        int m = elapsedSeconds % 3600 / 60;
        int s = elapsedSeconds % 60;
        String timeLabel = String.format("%02d:%02d:%02d", h, m, s);
        elapsedText.post(() -> setElapsedText(timeLabel));
    }

    /**
     * Builds the disconnect warning text. With no DialogManager it returns "N/A", and without a
     * session host the timer type is 0, the interval 0 and the operation "".
     */
    @SuppressLint("StringFormatMatches")
    public final String getDisconnectNotice() {
        if (getDialogManager() != null) {
            int connectTimerType;
            if (AppContext.getInstance().sessionHost != null) {
                connectTimerType = ((StreamViewActivity) AppContext.getInstance().sessionHost).connectTimerType;
            } else {
                connectTimerType = 0;
            }
            int connectTimerInterval;
            if (AppContext.getInstance().sessionHost != null) {
                connectTimerInterval = ((StreamViewActivity) AppContext.getInstance().sessionHost).connectTimerInterval;
            } else {
                connectTimerInterval = 0;
            }
            Log.i(TAG, "getDesktopDisconnectNoticeStr connectTimerType " + connectTimerType + " connectTimerInterval " + connectTimerInterval);
            String connectTimerOperation;
            if (AppContext.getInstance().sessionHost != null) {
                connectTimerOperation = ((StreamViewActivity) AppContext.getInstance().sessionHost).connectTimerOperation;
            } else {
                connectTimerOperation = "";
            }
            String notice = Intl.INSTANCE.getLocalized("disconnect.notice");
            // The upload warning is added to the default text here; the scheduled-timer branches
            // below replace the text and so add the warning again.
            if (getDialogManager().isReconnecting()) {
                notice += "\n" + Intl.INSTANCE.getLocalized("uploading.disconnect.notice");
            }
            // Timer type 1 uses the user-scheduled texts and type 2 the admin-scheduled texts,
            // each formatted with connectTimerInterval. With any other operation than "Shutdown"
            // or "Hibernate", the default text, with any upload warning, is kept.
            if (connectTimerType == 1) {
                if (TextUtils.equals(connectTimerOperation, "Shutdown")) {
                    notice = String.format(Intl.INSTANCE.getLocalized("disconnect.user.scheduled.shutdown.notice"), connectTimerInterval);
                } else if (TextUtils.equals(connectTimerOperation, "Hibernate")) {
                    notice = String.format(Intl.INSTANCE.getLocalized("disconnect.user.scheduled.hibernate.notice"), connectTimerInterval);
                }
                if (getDialogManager().isReconnecting() && (TextUtils.equals(connectTimerOperation, "Shutdown") || TextUtils.equals(connectTimerOperation, "Hibernate"))) {
                    notice += "\n" + Intl.INSTANCE.getLocalized("uploading.disconnect.notice");
                }
            } else if (connectTimerType == 2) {
                if (TextUtils.equals(connectTimerOperation, "Shutdown")) {
                    notice = String.format(Intl.INSTANCE.getLocalized("disconnect.admin.scheduled.shutdown.notice"), connectTimerInterval);
                } else if (TextUtils.equals(connectTimerOperation, "Hibernate")) {
                    notice = String.format(Intl.INSTANCE.getLocalized("disconnect.admin.scheduled.hibernate.notice"), connectTimerInterval);
                }
                if (getDialogManager().isReconnecting() && (TextUtils.equals(connectTimerOperation, "Shutdown") || TextUtils.equals(connectTimerOperation, "Hibernate"))) {
                    notice += "\n" + Intl.INSTANCE.getLocalized("uploading.disconnect.notice");
                }
            }
            return notice;
        }
        return "N/A";
    }

    /**
     * Drops the cached dialogs, the adapter and the item list, releases the "pad_control_panel"
     * entry from the DialogManager, then closes without allowing state loss.
     */
    @Override
    public void dismiss() {
        fileTransferDialog = null;
        moreMenu = null;
        adapter = null;
        items = null;
        if (getDialogManager() != null) {
            getDialogManager().releaseDialog("pad_control_panel");
        }
        Log.i(TAG, "dismissNow "+this);
        dismissInternal(false);
    }

    /**
     * Sets the time and trial area and then restarts the elapsed ticker; initContent calls it, and
     * every call removes the previous tickers before posting new ones.
     */
    @SuppressLint("RtlHardcoded")
    public void refreshState() {
        String usedTime = ((StreamViewActivity) AppContext.getInstance().sessionHost).usedTime;
        String remainTime = ((StreamViewActivity) AppContext.getInstance().sessionHost).remainTime;
        String trialFlag = ((StreamViewActivity) AppContext.getInstance().sessionHost).trialFlag;
        boolean isAgent = AppContext.getInstance().sessionHost != null
                && ((StreamViewActivity) AppContext.getInstance().sessionHost).isAgent;
        // An agent session is never treated as a trial, whatever trialFlag says.
        boolean isTrial = (trialFlag != null && trialFlag.equals("TRIAL")) && !isAgent;

        // Both desktop modes show a trial countdown or the used/remaining times; any other mode
        // hides all three areas and centres the columns.
        if (AppContext.functionality.isDesktop() || AppContext.functionality.isMultiDesktop()) {
            if (isTrial) {
                titleLayout.setVisibility(View.GONE);
                subtitleLayout.setVisibility(View.GONE);
                countdownLayout.setVisibility(View.VISIBLE);
                leftColumn.setGravity(Gravity.RIGHT);
                rightColumn.setGravity(Gravity.NO_GRAVITY);

                // Any earlier countdown ticker is removed first so repeated calls do not run two
                // countdowns at once.
                if (handler == null) {
                    handler = new Handler();
                }
                if (countdownTicker != null) {
                    handler.removeCallbacks(countdownTicker);
                    countdownTicker = null;
                }

                String dateStr = ((StreamViewActivity) AppContext.getInstance().sessionHost).describedDesktopInfo;
                Date date;
                try {
                    // The end time is read as a UTC timestamp such as "2024-01-01T00:00:00Z"; the
                    // parser uses the GMT time zone so the literal Z is read as UTC.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    date = sdf.parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A parse failure falls back to the current time, which gives about zero
                    // seconds and so shows 00:00 without a ticker.
                    date = new Date();
                }
                // Example: an end time 125 seconds after now gives countdownSeconds = 125, shown
                // as 02:05 before the ticker is posted.
                countdownSeconds = (int) ((date.getTime() - System.currentTimeMillis()) / 1000);
                if (countdownSeconds <= 0) {
                    updateCountdown(0);
                } else {
                    updateCountdown(countdownSeconds);
                    countdownTicker = new CountdownTicker(this);
                    handler.post(countdownTicker);
                }
            } else {
                countdownLayout.setVisibility(View.GONE);
                if (usedTime != null) {
                    titleText.setText(usedTime);
                } else {
                    titleLayout.setVisibility(View.GONE);
                }
                if (remainTime != null && !isAgent) {
                    subtitleText.setText(remainTime);
                } else {
                    subtitleLayout.setVisibility(View.GONE);
                }
                // When neither time is known, both columns are centred, since only the disconnect
                // column has content left.
                if (usedTime == null && remainTime == null) {
                    leftColumn.setGravity(Gravity.CENTER);
                    rightColumn.setGravity(Gravity.CENTER);
                }
            }
        } else {
            titleLayout.setVisibility(View.GONE);
            subtitleLayout.setVisibility(View.GONE);
            countdownLayout.setVisibility(View.GONE);
            leftColumn.setGravity(Gravity.CENTER);
            rightColumn.setGravity(Gravity.CENTER);
        }
        // For agent sessions the disconnect button text is set to a fixed label and its icon is
        // swapped.
        if(AppContext.getInstance().sessionHost != null
                && ((StreamViewActivity) AppContext.getInstance().sessionHost).isAgent) {
    	    agentText.setText("返回Agent IM");
    	    disconnectButton.setImageResource(DrawableIds.backToAgentIcon);
    	}

        long nowTime = System.currentTimeMillis();
        WorkerState session = ((StreamViewActivity) AppContext.getInstance().sessionHost).streamSession;
        // A null session counts from time 0, the epoch.
        elapsedSeconds = (int) ((nowTime - (session != null ? session.lastUpdateTime : 0L)) / 1000L);
        if (handler == null) {
            handler = new Handler();
        }
        // The old elapsed ticker is removed before a new one is posted, so each call leaves one
        // elapsed ticker running.
        if (elapsedTicker != null) {
            handler.removeCallbacks(elapsedTicker);
            elapsedTicker = null;
        }
        elapsedTicker = new ElapsedTicker(this);
        handler.post(elapsedTicker);
    }


    /**
     * Example: 125 seconds gives 2 minutes and 5 seconds, shown as "02" and "05" by the setters
     * below.
     */
    public final void updateCountdown(int remainingSeconds) {
        int minutes = remainingSeconds / 60;
        int seconds = remainingSeconds % 60;

        minutesText.post(() -> setMinutesText(minutes));
        secondsText.post(() -> setSecondsText(seconds));
    }

    private void setElapsedText(String text) {
        elapsedText.setText(text);
    }

    /**
     * Numbers below 10 get a leading zero; larger values, such as 125 minutes, are shown in full.
     */
    private void setMinutesText(int minutes) {
        minutesText.setText((minutes < 10 ? "0" : "") + minutes);
    }

    private void setSecondsText(int seconds) {
        secondsText.setText((seconds < 10 ? "0" : "") + seconds);
    }

    // 适配器通过它取回所属的控制面板
    public class PanelItemClickListener implements ShortcutAdapter.ItemClickListener {
        /**
         * Returns the enclosing dialog; the static adapter casts its listener to this class to
         * call it.
         */
        public ControlPanelDialog getDialog() {
            return ControlPanelDialog.this;
        }
    }

    // 每个列表项的数据实体
    public static class ShortcutItem {
        public int iconRes;
        public String label;

        public ShortcutItem(int icon, String label) {
            this.iconRes = icon;
            this.label = label;
        }

        /**
         * Equality and the hash use only label, so two items with the same text and different
         * icons are equal; updateTouchMode's indexOf lookup depends on this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ShortcutItem item = (ShortcutItem) o;
            return Objects.equals(label, item.label);
        }

        @Override
        public int hashCode() {
            return Objects.hash(label);
        }
    }

    // 列表适配器，用于将每个列表项中的视图显示在列表中
    public static class ShortcutAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        /**
         * The same list object the dialog fills, so adding to the dialog's items and calling a
         * notify method updates the grid.
         */
        public final List<ShortcutItem> items;// 列表数据
        /**
         * Set by initContent after construction; while it is null, item taps give vibration only.
         */
        public ItemClickListener listener;

        public ShortcutAdapter(List<ShortcutItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list so a detached adapter renders nothing.
            return items == null ? 0 : items.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 加载列表项布局文件
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.controlPanelItem, parent,
                    false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Binds one row: icon, label without "/NA", the spinner for the in-progress transfer
            // entry, the help icon for the Ctrl+Alt+Del entry, white text and the click handlers.
            ShortcutItem item = items.get(position);
            Intl intl = Intl.INSTANCE;

            // 显示图标和文字
            holder.iconView.setBackgroundResource(item.iconRes);
            // "/NA" only marks a disabled entry in the data and is removed before display.
            holder.titleView.setText(item.label.replace("/NA", ""));

            if (item.label.equals(intl.getLocalized("file.transferring") + "/NA")) {
                holder.gifView.setVisibility(View.VISIBLE);
            } else {
                holder.gifView.setVisibility(View.GONE);
            }

            if (item.label.equals(intl.getLocalized("combination.key.ctrl.alt.del"))) {
                holder.helpIcon.setVisibility(View.VISIBLE);
                holder.helpIcon.setImageResource(DrawableIds.helpIcon);
            } else {
                holder.helpIcon.setVisibility(View.GONE);
            }

            // 设置文字颜色
            holder.titleView.setTextColor(0xFFFFFFFF);

            // 设置点击事件
            holder.itemView.setOnClickListener(v -> {
                // Each tap vibrates first, even when no listener is set.
                StreamMenuUtil.vibrateFeedback();
                if (listener != null) {
                    ControlPanelDialog dialog = ((PanelItemClickListener) listener).getDialog();
                    // Read on each tap from the desktop disconnect reminder key; the app branches
                    // below read "app_discon_reminder" themselves.
                    boolean isRemind = SharedPrefStore.getInstance().getBoolean("desktop_discon_reminder", true);
                    // Desktop mode handles taps inline, with traces and a power-supply entry;
                    // multi-desktop hands off to handleItemClick; the app modes handle only
                    // settings, performance, touch/mouse mode, disconnect and feedback.
                    if (AppContext.functionality.isDesktop()) {
                        if (item.label.equals(intl.getLocalized("wyxy"))) {
                            if (dialog.getDialogManager() != null) {
                                ((StreamViewActivity) AppContext.getInstance().sessionHost).startDesktopApp("XIAOYINGMANAGER");
                                dialog.closeDialog();
                            }
                        } else if (item.label.equals(intl.getLocalized("cloud.desktop.manager"))) {
                            if (dialog.getDialogManager() != null) {
                                ((StreamViewActivity) AppContext.getInstance().sessionHost).startDesktopApp("WUYINGManager");
                                dialog.closeDialog();
                            }
                        } else if (item.label.equals(intl.getLocalized("control.manger"))) {
                            WyTraceMgr.addTrace("SettingClick", "success",
                                    WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                            if (dialog.getDialogManager() != null) {
                                dialog.getDialogManager().showDialog("manager");
                            }
                            dialog.dismissPanel();
                        } else if (item.label.equals(intl.getLocalized("control.performance.information"))) {
                            WyTraceMgr.addTrace("PerformancePanelEnter", "success",
                                    WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                            if (dialog.getDialogManager() != null) {
                                dialog.getDialogManager().showDialog("metrics");
                            }
                            dialog.dismissPanel();
                        } else if (item.label.equals(intl.getLocalized("control.touch.mode")) || item.label.equals(intl.getLocalized("control.mouse.mode"))) {
                            dialog.toggleTouchMode();
                            dialog.dismissPanel();
                        } else if (item.label.equals(intl.getLocalized("control.virtual.keyboard"))) {
                            if (dialog.getDialogManager() != null) {
                                dialog.getDialogManager().showDialog(dialog.isPortrait() ? "portrait_keyboard" : "keyboard");
                            }
                            dialog.dismissPanel();
                        } else if (item.label.equals(intl.getLocalized("control.virtual.shortcut.key"))) {
                            dialog.dismissPanel();
                            if (dialog.getDialogManager() != null) {
                                dialog.getDialogManager().toggleBottomBar();
                            }
                        } else if (item.label.equals(intl.getLocalized("gesture.guide"))) {
                            if (dialog.getDialogManager() != null) {
                                dialog.getDialogManager().showDialog("gestures_guide");
                            }
                            dialog.dismissPanel();
                        } else if (item.label.equals(intl.getLocalized("file.transfer"))) {
                            dialog.showFileTransfer();
                        } else if (item.label.equals(intl.getLocalized("file.transferring") + "/NA")) {
                            if (AppContext.getInstance().inputController != null) {
                                AppContext.getInstance().inputController.onClose();
                                dialog.closeDialog();
                            }
                        } else if (item.label.equals(intl.getLocalized("control.power.supply"))) {
                            // The power popup is placed against the tapped row view.
                            dialog.showPowerMenu(v);
                        } else if (item.label.equals(intl.getLocalized("combination.key.ctrl.alt.del"))) {
                            if (dialog.getDialogManager() != null) {
                                dialog.getDialogManager().sendShortcutKeys(113, 57, 112, 0);
                            }
                            dialog.closeDialog();
                        } else if (item.label.equals(intl.getLocalized("combination.key.ctrl.shift.esc.des"))) {
                            if (dialog.getDialogManager() != null) {
                                dialog.getDialogManager().sendShortcutKeys(113, 59, 111, 0);
                            }
                            dialog.closeDialog();
                        } else if (item.label.equals(intl.getLocalized("control.cut.off"))) {
                            WyTraceMgr.addTrace("ManualDisconnect", "success",
                                    WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                            // Same three outcomes as in handleItemClick, with a trace recorded
                            // before them.
                            if (isRemind) {
                                dialog.showDisconnectNotice(intl.getLocalized("disconnect"), intl.getLocalized("disconnect.title"), dialog.getDisconnectNotice(), "disconnect", true);
                            } else if (dialog.getDialogManager() != null) {
                                if (dialog.getDialogManager().isReconnecting()){
                                    dialog.showDisconnectNotice(intl.getLocalized("disconnect"), intl.getLocalized("disconnect.title"),
                                            dialog.getDisconnectNotice(), "disconnect", false);
                                } else dialog.getDialogManager().disconnect("disconnect");
                            }
                            dialog.dismissPanel();
                        } else if (item.label.equals(intl.getLocalized("gesture.feedback"))){
                            AppContext.frameCallback.openFeedback();
                            dialog.dismissPanel();
                        }
                    } else if (AppContext.functionality.isMultiDesktop()) {
                        // handleItemClick has no power-supply branch, so that label does nothing
                        // in multi-desktop mode.
                        dialog.handleItemClick(item, isRemind);
                    } else if (AppContext.functionality.isAppOnly() || AppContext.functionality.isAppMultiple()) {
                        if (item.label.equals(intl.getLocalized("control.manger"))) {
                            if (dialog.getDialogManager() != null) {
                                dialog.getDialogManager().showDialog("manager");
                            }
                            dialog.dismissPanel();
                        } else if (item.label.equals(intl.getLocalized("control.performance.information"))) {
                            if (dialog.getDialogManager() != null) {
                                dialog.getDialogManager().showDialog("metrics");
                            }
                            dialog.dismissPanel();
                        } else if (item.label.equals(intl.getLocalized("control.touch.mode")) || item.label.equals(intl.getLocalized("control.mouse.mode"))) {
                            dialog.toggleTouchMode();
                            dialog.dismissPanel();
                        } else if (item.label.equals(intl.getLocalized("control.cut.off"))) {
                            // With the app reminder on, multi-app mode opens the exit-game notice
                            // and single-app mode the exit notice; with it off, the session
                            // disconnects with reason "exit" at once.
                            if (SharedPrefStore.getInstance().getBoolean("app_discon_reminder", true)) {
                                if (AppContext.functionality.isAppMultiple()) {
                                    dialog.exitGame();
                                } else dialog.showDisconnectNotice(intl.getLocalized("disconnect"), intl.getLocalized("exit.app.title"), intl.getLocalized("exit.app.notice"), "exit", true);
                            } else if (dialog.getDialogManager() != null) {
                                dialog.getDialogManager().disconnect("exit");
                            }
                            dialog.dismissPanel();
                        } else if (item.label.equals(intl.getLocalized("gesture.feedback"))){
                            AppContext.frameCallback.openFeedback();
                            dialog.dismissPanel();
                        }
                    }
                }

            });
            // Opens a tip popup cached on the dialog, placed beside the help icon; it needs a
            // DialogManager.
            holder.helpIcon.setOnClickListener(v -> {
                StreamMenuUtil.vibrateFeedback();
                // 处理点击事件
                if (listener != null) {
                    ControlPanelDialog dialog = ((PanelItemClickListener) listener).getDialog();
                    if (dialog.getDialogManager() != null) {
                        if (dialog.tipPopup == null) {
                            dialog.tipPopup = new TipPopupWindow(dialog.getContext(), dialog.getDialogManager());
                        }
                        dialog.tipPopup.showAtHorizontal(v, ScreenSizeUtil.scaleHeightPx(16.0F));
                    }
                }
            });
        }

        /**
         * Has no methods; only PanelItemClickListener implements it, and the adapter depends on
         * that cast.
         */
        public interface ItemClickListener {
        }
    }

    // 列表项的视图持有者
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views found once per row so binding does not search the layout again.
         */
        public final ImageView iconView;
        public final TextView titleView;
        public final GifView gifView;
        public final ImageView helpIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ResourceIds.itemIcon);
            titleView = itemView.findViewById(ResourceIds.itemTitle);
            gifView = itemView.findViewById(ResourceIds.itemGif);
            helpIcon = itemView.findViewById(ResourceIds.itemHelpIcon);
        }
    }

    /**
     * Handles the close, power, disconnect and help buttons; every tap vibrates first. Except for
     * help, each branch ends by closing the panel.
     */
    @Override
    public void onClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        Intl intl = Intl.INSTANCE;
        int id = v.getId();
        if (id == ResourceIds.closeButton) {
            StreamMenuUtil.vibrateFeedback();
            dismissPanel();
        } else if (id == ResourceIds.shutdownButton) {
            // Shutdown always asks for confirmation with no checkbox; the upload warning is added
            // while a reconnect is under way, and the title is formatted with the session id.
            WyTraceMgr.addTrace("Shutdown", "success",
                    WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
            String hint = Intl.INSTANCE.getLocalized("shutdown.notice");
            if (getDialogManager().isReconnecting()) {
                hint += "\n" + intl.getLocalized("uploading.shutdown.notice");
            }
            showConfirmNotice("", String.format(Intl.INSTANCE.getLocalized("shutdown.title"),
                    getDialogManager().getSessionId()), hint, "shutdown", false, false);
            dismissPanel();
        } else if (id == ResourceIds.restartButton) {
            WyTraceMgr.addTrace("Restart", "success",
                    WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
            String hint = Intl.INSTANCE.getLocalized("reboot.notice");
            if (getDialogManager().isReconnecting()) {
                hint += "\n" + intl.getLocalized("uploading.restart.notice");
            }
            showConfirmNotice("", String.format(Intl.INSTANCE.getLocalized("reboot.title"),
                    getDialogManager().getSessionId()), hint, "reboot", false, false);
            dismissPanel();
        } else if (id == ResourceIds.hibernateButton) {
            WyTraceMgr.addTrace("DesktopHibernate", "success",
                    WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
            // Hibernate asks for confirmation when the hibernate reminder is on or a reconnect is
            // under way; the checkbox appears only when the reminder is on. Otherwise it
            // disconnects with reason "hibernate" at once.
            boolean isRemind = SharedPrefStore.getInstance().getBoolean(
                    "desktop_hibernate_reminder", true
            );
            if (isRemind || getDialogManager().isReconnecting()) {
                String hint = Intl.INSTANCE.getLocalized("hibernate.notice");
                if (getDialogManager().isReconnecting()) {
                    hint += "\n" + intl.getLocalized("uploading.hibernate.notice");
                }
                showConfirmNotice(intl.getLocalized("hibernate.now"), intl.getLocalized("hibernate.title"), hint, "hibernate", isRemind, true);
            } else {
                getDialogManager().disconnect("hibernate");
            }
            dismissPanel();
        } else if (id == ResourceIds.disconnectButton) {
            // The texts start empty, so multi-app mode, which goes to exitGame, needs none; an
            // unknown mode leaves isRemind false and skips straight to the non-remind path.
            SharedPrefStore store = SharedPrefStore.getInstance();
            String next = "";
            String rl = "";
            String hint = "";
            String reason = "";
            boolean isRemind = false;
            if (AppContext.functionality.isDesktop() || AppContext.functionality.isMultiDesktop()) {
                isRemind = store.getBoolean("desktop_discon_reminder", true);
                next = intl.getLocalized("disconnect");
                rl = intl.getLocalized("disconnect.title");
                hint = getDisconnectNotice();
                reason = "disconnect";
            } else if (AppContext.functionality.isAppOnly()) {
                isRemind = store.getBoolean("app_discon_reminder", true);
                next = intl.getLocalized("disconnect");
                rl = intl.getLocalized("exit.app.title");
                hint = intl.getLocalized("exit.app.notice");
                reason = "exit";
            } else if (AppContext.functionality.isAppMultiple()) {
                isRemind = store.getBoolean("app_discon_reminder", true);
                next = "";
                rl = "";
                hint = "";
                reason = "";
            }
            // Multi-app mode uses its own exit notice, and every other mode uses the generic
            // disconnect notice with the texts chosen above.
            if (isRemind) {
                if (AppContext.functionality.isAppMultiple()) {
                    exitGame();
                } else {
                    showDisconnectNotice(next, rl, hint, reason, true);
                }
            } else if (getDialogManager() != null) {
                // A reconnect under way still forces a confirmation, without the checkbox;
                // otherwise the app modes disconnect with "exit" and the desktop modes with
                // "disconnect".
                if (getDialogManager().isReconnecting()) {
                    showDisconnectNotice(intl.getLocalized("disconnect"), intl.getLocalized("disconnect.title"),
                            getDisconnectNotice(), "disconnect", false);
                } else getDialogManager().disconnect(AppContext.functionality.isAppOnly() || AppContext.functionality.isAppMultiple() ? "exit" : "disconnect");
            }
            dismissPanel();
        } else if (id == ResourceIds.helpButton) {
            // The help popup is not shown while the host activity is finishing; the popup is
            // created once and its text is set each time it is shown.
            if (getDialogManager() == null || getDialogManager().isActivityFinishing()) return;
            if (hibernateTip == null) {
                hibernateTip = new HintPopupWindow(getContext(), getDialogManager());
            }
            hibernateTip.showAtHorizontal(helpButton, 0);
            String cancelStr = Intl.INSTANCE.getLocalized("hibernate.description");
            hibernateTip.hintText.setText(cancelStr);
        }
    }

    /**
     * Any configuration change, such as rotation, closes the panel instead of laying it out again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissPanel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView @ "+this);
        return inflater.inflate(LayoutIds.controlPanelDialog, container, false);
    }

    /**
     * Stops both tickers and drops the handler so no posted ticker runs after the views are gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hibernateTip = null;
        handler.removeCallbacks(elapsedTicker);
        handler.removeCallbacks(countdownTicker);
        elapsedTicker = null;
        countdownTicker = null;
        handler = null;

        // Detaching the adapter lets the RecyclerView release its rows; an exception thrown while
        // detaching is ignored so cleanup still finishes.
        if (shortcutList != null) {
            try {
                shortcutList.setAdapter(null);
            } catch (Exception ignored) {
            }
            shortcutList = null;
        }
    }
}
