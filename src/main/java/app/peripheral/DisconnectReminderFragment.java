/*
 * Settings panel for the disconnect reminder. It shows mode-specific text and a switch backed by
 * one of two stored flags, desktop_discon_reminder or app_discon_reminder. refreshData reads the
 * flag that matches the current mode, and each toggle writes it back through the static
 * saveReminderSetting.
 */
package app.peripheral;

import android.widget.TextView;

import app.stream.AppContext;
import app.stream.util.StreamMenuUtil;
import app.cache.SharedPrefStore;
import app.ids.LayoutIds;
import app.ids.ResourceIds;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.view.SwitchButtonView;

public class DisconnectReminderFragment extends BaseFragment {
    public TextView textView;
    public SwitchButtonView switchButton;

    @Override
    public int getLayoutId() {
        return LayoutIds.fragmentDisconnectReminder;
    }

    @Override
    public void refreshData() {
        // Text is set only for cloud desktop or app modes. The desktop variant and any other mode
        // keep the layout's own text.
        if (AppContext.functionality.isCloudDesktop()) {
            textView.setText(Intl.INSTANCE.getLocalized("toast.disconnect.desktop"));
        } else if (AppContext.functionality.isCloudApp() || AppContext.functionality.isAppVariant()) {
            textView.setText(Intl.INSTANCE.getLocalized("toast.disconnect.app"));
        }

        // Defaults to on, both when the key is absent and when no mode branch matches.
        boolean isChecked = true;
        SharedPrefStore sPerfStore = SharedPrefStore.getInstance();
        if (AppContext.functionality.isCloudDesktop() || AppContext.functionality.isDesktopVariant()) {
            isChecked = sPerfStore.getBoolean("desktop_discon_reminder", true);
        } else if (AppContext.functionality.isCloudApp() || AppContext.functionality.isAppVariant()) {
            isChecked = sPerfStore.getBoolean("app_discon_reminder", true);
        }
        switchButton.setSwitchStatus(isChecked);
    }

    @Override
    public void setupViews() {
        // The listener is static and writes straight to the store, so it does not depend on this
        // fragment's views.
        switchButton.setOnSwitchListener(DisconnectReminderFragment::saveReminderSetting);
    }

    @Override
    public void findViews() {
        textView = (TextView) findViewInRoot(ResourceIds.disconnectReminderText);
        switchButton = (SwitchButtonView) findViewInRoot(ResourceIds.disconnectReminderSwitch);
    }

    /**
     * Desktop modes take priority over app modes. If neither matches, the toggle only vibrates and
     * nothing is stored.
     */
    public static void saveReminderSetting(boolean status) {
        StreamMenuUtil.vibrateFeedback();
        SharedPrefStore sPerfStore = SharedPrefStore.getInstance();
        if (AppContext.functionality.isCloudDesktop() || AppContext.functionality.isDesktopVariant()) {
            sPerfStore.putBoolean2("desktop_discon_reminder", status);
        } else if (AppContext.functionality.isCloudApp() || AppContext.functionality.isAppVariant()) {
            sPerfStore.putBoolean2("app_discon_reminder", status);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after the base class has dropped rootView, so the switch is not held past the
        // view's life.
        switchButton = null;
    }
}
