package app.stream.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.stream.AppContext;
import app.stream.ui.DesktopInfo;
import app.stream.util.StreamMenuUtil;
import app.peripheral.PeripheralFragment;
import app.peripheral.SettingsFragment;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.sdlog.Log;

import androidx.fragment.app.FragmentTransaction;

public class SettingsDialog extends BaseDialog implements View.OnClickListener {
    public View settingsView;
    public View peripheralView;
    public FrameLayout fragmentContainer;
    public View contentView;
    public boolean peripheralEnabled = true;
    public SettingsFragment settingsFragment;
    public PeripheralFragment peripheralFragment;
    public int orientation = -1;

    @Override
    public void initContent() {
        // Recorded here so onConfigurationChanged can tell a real rotation from other
        // configuration changes.
        orientation = getResources().getConfiguration().orientation;

        // close the extend keyboard dialog if it is still showing
        if (getDialogManager() != null) {
            if (AppContext.getInstance().sessionHost != null) {
                StreamViewActivity activity = (StreamViewActivity) AppContext.getInstance().sessionHost;
                ExtendKeyboardDialog keyboardDialog = activity.keyboardPopup;
                if (keyboardDialog != null && keyboardDialog.isDialogShowing()) {
                    activity.keyboardPopup.dismissNow();
                    // The field is cleared so later checks do not see a dismissed dialog.
                    activity.keyboardPopup = null;
                }
            }
        }

        getChildView(ResourceIds.sideIconPreference).setOnClickListener(this);

        fragmentContainer = (FrameLayout) getChildView(ResourceIds.fragmentContainer);
        // initialize side icons
        settingsView = getChildView(ResourceIds.preferenceIndicator);
        contentView = getChildView(ResourceIds.sideBarSpace);
        peripheralEnabled = AppContext.functionality.isPeripheralEnabled();
        DesktopInfo info = ((StreamViewActivity) AppContext.getInstance().sessionHost)
                .getDesktopInfo();
        if (peripheralEnabled) {
            // A null switch counts as on. Any other value keeps peripheralView null, which
            // updateSideIcons checks before touching it.
            if (info.peripheralSwitch == null || info.peripheralSwitch.equals("on")) {
                View peripheralIcon = getChildView(ResourceIds.sideIconPeripheral);
                peripheralIcon.setVisibility(View.VISIBLE);
                peripheralIcon.setOnClickListener(this);
                peripheralView = getChildView(ResourceIds.peripheralIndicator);
            }
        }
        setChildClickListener(ResourceIds.settingsClose, this);
        // 默认设置显示状态
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        switchFragment(settingsFragment, peripheralFragment);

        // With this flag and FLAG_NOT_FOCUSABLE both cleared, the window takes focus and can
        // interact with the input method.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        if (isPortrait()) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            lp.height = ScreenSizeUtil.paddingPixels;
            contentView.setLayoutParams(lp);
        } else {
            // This cast requires the container's parent to be a FrameLayout. With paddingPixels =
            // 48, the content gets a 48 px gap on the left and right.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
            lp.setMargins(ScreenSizeUtil.paddingPixels, 0, ScreenSizeUtil.paddingPixels, 0);
            fragmentContainer.setLayoutParams(lp);
        }
    }

    @Override
    public void applyWindowFlags() {
        super.applyWindowFlags();
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // make the dialog window focusable
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Returns null without showing anything when the manager has no fragment manager, so callers
     * must check the result.
     */
    public SettingsDialog show(DialogManager manager) {
        if (manager.getFragmentManager() == null) {
            return null;
        }
        super.showNow(manager.getFragmentManager(), "SettingsDialog");
        Log.i("SettingsDialog", "show " + this);
        return this;
    }

    public final void removeFragment(Fragment fragment) {
        if (fragment == null) return;
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager == null) return;
        if (fragmentManager.isStateSaved()) return;
        try {
            fragmentManager.executePendingTransactions();
            if (!fragment.isAdded()) return;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        } catch (Exception ignored) {
            // 兜底：避免在特殊状态下崩掉整个进程
        }
    }

    /**
     * Shows fragment1 and, in the same transaction, handles fragment2 only if fragment2 is
     * currently added. Returns early if fragment1 is already added, so tapping the current side
     * icon again changes nothing. Exceptions are swallowed, leaving the current content as it was.
     */
    public final void switchFragment(Fragment fragment1, Fragment fragment2) {
        if (fragment1 == null) return;

        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager == null) return;
        if (fragmentManager.isStateSaved()) return;
        try {
            fragmentManager.executePendingTransactions();
            Fragment showFragment = fragment1;
            if (showFragment.isAdded()) return;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragment2 != null && fragment2.isAdded()) {
                transaction.remove(fragment2);
            }
            transaction.add(ResourceIds.fragmentContainer, showFragment);
            transaction.commit();
        } catch (Exception ignored) {
        }
    }

    public final void updateSideIcons(boolean showSettings, boolean showPeripheral) {
        settingsView.setVisibility(showSettings ? View.VISIBLE : View.GONE);
        if (peripheralEnabled && peripheralView != null) {
            peripheralView.setVisibility(showPeripheral ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fragments are removed and their fields nulled before the host is released, so the next
     * initContent or click creates fresh instances.
     */
    @Override
    public void dismissNow() {
        Log.i("SettingsDialog", "dismissNow " + this);
        if (settingsFragment != null) {
            removeFragment(settingsFragment);
            settingsFragment = null;
        }
        if (peripheralFragment != null) {
            removeFragment(peripheralFragment);
            peripheralFragment = null;
        }

        getDialogManager().releaseDialog("manager");
        dismissInternal(false);
    }

    @Override
    public void onClick(View view) {
        StreamMenuUtil.vibrateFeedback();
        int id = view.getId();

        if (id == ResourceIds.settingsClose) {
            dismissNow();
        } else if (id == ResourceIds.sideIconPreference) {
            WyTraceMgr.addTrace("SideIconPreferenceClick", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
            // 显示设置 fragment
            updateSideIcons(true, false);
            if (settingsFragment == null) {
                settingsFragment = new SettingsFragment();
            }
            switchFragment(settingsFragment, peripheralFragment);
        } else if (id == ResourceIds.sideIconPeripheral && peripheralEnabled) {
            // 显示外设 fragment
            WyTraceMgr.addTrace("SideIconPeripheralClick", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
            updateSideIcons(false, true);
            if (peripheralEnabled){
                if (peripheralFragment == null) {
                    peripheralFragment = new PeripheralFragment();
                }
                switchFragment(peripheralFragment, settingsFragment);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("SettingsDialog", "onConfigurationChanged " + this);
        // The side bar and container sizes set in initContent only fit the orientation recorded
        // there, so a rotation closes the dialog instead of resizing it.
        if (orientation != newConfig.orientation) {
            // 屏幕方向已变更，销毁当前 dialog
            dismissNow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("SettingsDialog", "onCreateView @ " + this);
        View root = inflater.inflate(LayoutIds.dialogSettings, container, false);
        return root;
    }

    /**
     * This covers destruction without dismissNow. Fields already nulled by dismissNow are skipped,
     * so running both paths does no double work.
     */
    @Override
    public void onDestroy() {
        if (settingsFragment != null) {
            removeFragment(settingsFragment);
            settingsFragment = null;
        }
        if (peripheralFragment != null) {
            removeFragment(peripheralFragment);
            peripheralFragment = null;
        }
        super.onDestroy();
    }

}
