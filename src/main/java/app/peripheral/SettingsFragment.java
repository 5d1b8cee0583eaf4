/*
 * Builds a tabbed settings page whose tabs depend on the product type and the enabled features.
 * refreshData decides tabTitles, creates one child fragment per title in the same order, and sets
 * a TabPagerAdapter on the ViewPager2. setupViews then attaches a TabLayoutMediator that labels
 * each tab from tabTitles by position. Because TabLayoutMediator.attach needs an adapter already
 * set, refreshData has to run before setupViews, and findViews before both. onDestroyView detaches
 * the mediator and clears the fragment list that the adapter shares.
 */
package app.peripheral;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.stream.AppContext;
import app.stream.util.StreamMenuUtil;
import app.input.RelativeMouseSupport;
import app.input.StreamResolutionManager;
import app.ids.LayoutIds;
import app.ids.ResourceIds;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.google.android.material.tabs.TabLayout;

import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment {
    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    public TabPagerAdapter pagerAdapter;
    public TabLayoutMediator tabMediator;
    /**
     * Titles and fragments share positions: tabFragments.get(i) is the page for tabTitles.get(i).
     */
    public List<String> tabTitles;
    public List<Fragment> tabFragments;
    @Override
    public int getLayoutId() {
        return LayoutIds.fragmentSettings;
    }

    @Override
    public void refreshData() {
        // A fresh list on each call; earlier fragment instances are not reused.
        tabFragments = new ArrayList<>();
        if (AppContext.functionality.isCloudComputer() || AppContext.functionality.isCloudComputerPool()) {
            boolean hasControl = hasControlAccess();
            List<String> titles = new ArrayList<>();
            // While the stream resolution size is locked, the picture tab is left out entirely.
            if (StreamResolutionManager.getInstance().sizeLocked) {
                if (AppContext.functionality.isDisplaySettingEnabled()) {
                    titles.add(Intl.INSTANCE.getLocalized("show"));
                }
                if (hasControl) {
                    titles.add(Intl.INSTANCE.getLocalized("control"));
                }
                if (AppContext.functionality.isAssistantEnabled()) {
                    titles.add(Intl.INSTANCE.getLocalized("cloud.computer.assistant"));
                }
            } else {
                if (AppContext.functionality.isDisplaySettingEnabled()) {
                    titles.add(Intl.INSTANCE.getLocalized("show"));
                }
                if (AppContext.functionality.isPictureSettingEnabled()) {
                    titles.add(Intl.INSTANCE.getLocalized("picture"));
                }
                if (hasControl) {
                    titles.add(Intl.INSTANCE.getLocalized("control"));
                }
                if (AppContext.functionality.isAssistantEnabled()) {
                    titles.add(Intl.INSTANCE.getLocalized("cloud.computer.assistant"));
                }
            }
            tabTitles = titles;
            
        } else if (AppContext.functionality.isCloudApp() || AppContext.functionality.isCloudAppPool()) {
            boolean hasControl = hasControlAccess();
            List<String> titles = new ArrayList<>();

            if (AppContext.functionality.isDisplaySettingEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("show"));
            }
            if (hasControl) {
                titles.add(Intl.INSTANCE.getLocalized("control"));
            }
            if (AppContext.functionality.isAssistantEnabled()) {
                titles.add(Intl.INSTANCE.getLocalized("cloud.app.assistant"));
            }
            tabTitles = titles;
        }

        // Fragments are matched back to titles by comparing localized strings, so each title adds
        // one fragment in title order while the localized texts differ.
        for (int i = 0; i < tabTitles.size(); i++) {
            if (tabTitles.get(i).equals(Intl.INSTANCE.getLocalized("show"))) {
                ResolutionFragment displayFragment = new ResolutionFragment();
                tabFragments.add(displayFragment);
            }
            if (tabTitles.get(i).equals(Intl.INSTANCE.getLocalized("picture"))) {
                PictureFragment pictureFragment = new PictureFragment();
                tabFragments.add(pictureFragment);
            }
            if (tabTitles.get(i).equals(Intl.INSTANCE.getLocalized("control"))) {
                InputSettingsFragment controlFragment = new InputSettingsFragment();
                tabFragments.add(controlFragment);
            }
            if (tabTitles.get(i).equals(Intl.INSTANCE.getLocalized("cloud.computer.assistant")) || tabTitles.get(i).equals(Intl.INSTANCE.getLocalized("cloud.app.assistant"))) {
                DisconnectReminderFragment disconnectReminderFragment = new DisconnectReminderFragment();
                tabFragments.add(disconnectReminderFragment);
            }
        }
        // Uses the child fragment manager with the activity's lifecycle; the adapter keeps a
        // reference to tabFragments itself.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), getActivity().getLifecycle(), tabFragments);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void findViews() {
        tabLayout = findViewInRoot(ResourceIds.tabLayout);
        viewPager = findViewInRoot(ResourceIds.viewPager);

        // Keeps one neighbouring page alive and disables the pager's saved state, so pages come
        // only from refreshData. Turns off swiping, so pages change only through tab taps.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setSaveEnabled(false);
        viewPager.setUserInputEnabled(false);
    }

    @Override
    public void setupViews() {
        // Each tab gets the settings tab layout as its custom view and its title by position from
        // tabTitles.
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setCustomView(LayoutIds.itemSettingsTab);
                View tabView = tab.getCustomView();
                TextView titleView = tabView.findViewById(ResourceIds.tabTitle);
                titleView.setText(tabTitles.get(position));
            }
        });
        // attach requires viewPager to already have the adapter set in refreshData; it then
        // creates one tab per adapter item.
        tabMediator.attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Vibrates, then traces which kind of page was chosen; the bounds check skips
                // tracing when the list is gone or shorter than the position.
                StreamMenuUtil.vibrateFeedback();
                Fragment fragment;
                int tabPosition = tab.getPosition();
                if (tabFragments != null && tabFragments.size() > tabPosition) {
                    fragment = tabFragments.get(tabPosition);
                    if (fragment instanceof ResolutionFragment) {
                        WyTraceMgr.addTrace("PreferenceDisplayClick", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                    } else if (fragment instanceof PictureFragment) {
                        WyTraceMgr.addTrace("PreferenceGraphicClick", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                    } else if (fragment instanceof InputSettingsFragment) {
                        WyTraceMgr.addTrace("PreferenceControlClick", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                    } else if (fragment instanceof DisconnectReminderFragment) {
                        WyTraceMgr.addTrace("PreferenceFloatingBallAssistantClick", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * The control tab appears only with a stream view and at least one of these: a vibrator,
     * control settings enabled, or relative mouse enabled.
     */
    public final boolean hasControlAccess() {
        if (getStreamView() == null) return false;

        if (StreamMenuUtil.hasVibrator()) {
            return true;
        }
        if (AppContext.functionality.isControlSettingEnabled()) {
            return true;
        }
        if (RelativeMouseSupport.isRelativeMouseEnabled()) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing also empties the adapter's list, since the adapter holds this same list object,
        // so its item count drops to 0 before the adapter is removed.
        if (tabFragments != null) {
            tabFragments.clear();
            tabFragments = null;
        }
        if (tabMediator != null) {
            tabMediator.detach();
            tabMediator = null;
        }
        pagerAdapter = null;
        if (viewPager != null) {
            // Exceptions from removing the adapter are ignored so the remaining references are
            // still released.
            try {
                viewPager.setAdapter(null);
            } catch (Exception e) {
            }
            viewPager = null;
        }
        tabLayout = null;
        tabTitles = null;
    }

    /**
     * Pager adapter over a supplied fragment list, stored as the same reference rather than a
     * copy.
     */
    public static class TabPagerAdapter extends FragmentStateAdapter {
        public final List<Fragment> fragments;

        public TabPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, List<Fragment> fragments) {
            super(fragmentManager, lifecycle);
            this.fragments = fragments;
        }

        @Override
        public int getItemCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the prebuilt instance at the position; with no list it returns a blank
            // Fragment, though getItemCount is then 0.
            return fragments == null ? new Fragment() : fragments.get(position);
        }
    }
}
