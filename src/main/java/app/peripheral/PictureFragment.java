/*
 * Shows and applies the stream's picture settings for one session. There are four picture modes
 * with radio-style icons, plus frame rate and quality values that can be edited only in custom
 * mode. refreshData restores the mode, fps and quality stored in SharedPrefStore under keys ending
 * in the session id; this redraws the UI only. It also swaps in an administrator panel when the
 * current title names an admin policy. Mode clicks go to the selectXxxMode methods, which persist
 * the mode and push it to the StreamViewActivity host. The FPS and quality dialogs report back
 * through callbacks that end in applyStreamSettings. findViews must run before refreshData and the
 * click handlers, since they all touch the looked-up views.
 */
package app.peripheral;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.stream.AppContext;
import app.stream.dialog.DialogManager;
import app.stream.dialog.FpsDialog;
import app.stream.dialog.QualityDialog;
import app.stream.ui.DesktopInfo;
import app.stream.util.StreamMenuUtil;
import app.cache.SharedPrefStore;

import app.ids.ColorRes;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.sdlog.Log;

import java.util.ArrayList;
import java.util.List;

public class PictureFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Preference key prefixes; each is followed by the stream view's session id, so every session
     * keeps its own mode, fps and quality.
     */
    private static final String PICTURE_MODE_KEY = "picture_mode_";
    private static final String PICTURE_FPS_KEY = "picture_fps_";
    private static final String PICTURE_QUALITY_KEY = "picture_quality_";
    // Values of the stored picture mode preference
    private static final int CUSTOM_MODE = 0;
    /**
     * These stored numbers differ from the mode field's numbering: stored QUALITY_MODE 1 is UI
     * mode 2, stored PERFORMANCE_MODE 2 is UI mode 1, and stored CUSTOM_MODE 0 and SMART_MODE 3
     * are UI modes 3 and 0.
     */
    private static final int QUALITY_MODE = 1;
    private static final int PERFORMANCE_MODE = 2;
    private static final int SMART_MODE = 3;

    public ImageView fpsArrow, qualityArrow;
    /**
     * Current custom frame rate and quality level; quality is decoded by getQuality as 0 lossless,
     * 1 high quality, 2 good and anything else generally.
     */
    public int fps, quality;
    public TextView customModeText, customModeSubText, fpsText, qualityText;
    public LinearLayout defaultOptionsLayout, smartModeLayout, performanceModeLayout, qualityModeLayout, customModeLayout, adminOptionsLayout;
    public ImageView smartModeIcon, performanceModeIcon, qualityModeIcon, customModeIcon, adminIcon;
    public TextView adminTitleText, adminTitle;
    public FpsDialog fpsDialog;
    public QualityDialog qualityDialog;
    /**
     * Quality dialog labels, built on the first quality click and kept until onDestroyView; an
     * entry ending in /NA is blocked by the admin limit.
     */
    public List<String> qualityOptions;
    // Selected mode in the UI: 0 smart, 1 performance, 2 quality, 3 custom
    public int mode = -1;

    /**
     * FpsDialog callback. An unchanged value returns early, so picking the current rate neither
     * reapplies nor persists anything; otherwise the label is updated and applyStreamSettings
     * sends the new fps with the current quality.
     */
    private void setFps(int val) {
        if (fps == val) return;
        fps = val;
        fpsText.setText(val + " FPS");
        applyStreamSettings();
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.fragmentPicture;
    }

    @Override
    public void refreshData() {
        // Defaults to smart mode when nothing is stored, and an unknown stored value matches no
        // case and leaves the icons as they are. The select calls pass true, so they only redraw,
        // and they do nothing if mode already equals their target; this is why onDestroyView
        // resets mode to -1.
        final int currentMode = SharedPrefStore.getInstance().getInt(PICTURE_MODE_KEY + getStreamView().getSessionId(), SMART_MODE);
        switch (currentMode) {
            case CUSTOM_MODE:
                selectCustomMode(true);
                break;
            case PERFORMANCE_MODE:
                selectPerformanceMode(true);
                break;
            case QUALITY_MODE:
                selectQualityMode(true);
                break;
            case SMART_MODE:
                selectSmartMode(true);
                break;
        }

        // Same defaults (25 FPS, quality 2) that selectCustomMode reads, so these labels agree
        // with what it applies on a first custom selection.
        fps = SharedPrefStore.getInstance().getInt(PICTURE_FPS_KEY + getStreamView().getSessionId(), 25);
        quality = SharedPrefStore.getInstance().getInt(PICTURE_QUALITY_KEY + getStreamView().getSessionId(), 2);
        fpsText.setText(fps + " FPS");
        qualityText.setText(getQuality());

        // The admin panel is considered only when the host activity supports the new display
        // policy and a current title is set; otherwise the normal mode list is shown.
        if (getStreamView() != null && AppContext.getInstance().sessionHost != null
                && ((StreamViewActivity) AppContext.getInstance().sessionHost).supportsNewDisplayPolicy()
                && getStreamView().getCurrentTitle() != null) {
            // Display policy enforced by the administrator
            switch (getStreamView().getCurrentTitle()) {
                // A known admin title hides the mode list and shows the admin panel with its own
                // localized title, description and icon.
                case "adminDesign":
                    defaultOptionsLayout.setVisibility(View.GONE);
                    adminOptionsLayout.setVisibility(View.VISIBLE);
                    adminTitle.setText(Intl.INSTANCE.getLocalized("display.mode.admin.design.title"));
                    adminTitleText.setText(Intl.INSTANCE.getLocalized("display.mode.admin.design"));
                    adminIcon.setImageResource(DrawableIds.adminDesign);
                    break;

                case "adminOffice":
                    defaultOptionsLayout.setVisibility(View.GONE);
                    adminOptionsLayout.setVisibility(View.VISIBLE);
                    adminTitle.setText(Intl.INSTANCE.getLocalized("display.mode.admin.office.title"));
                    adminTitleText.setText(Intl.INSTANCE.getLocalized("display.mode.admin.office"));
                    adminIcon.setImageResource(DrawableIds.adminOffice);
                    break;

                case "adminCustom":
                    // Starts as an empty string, so without a transfer config the custom admin
                    // panel is still shown. Only a null adminCustomPolicy skips it, which leaves
                    // both layouts at their previous visibility. The policy text itself is never
                    // displayed.
                    String title = "";
                    if (AppContext.getInstance().sessionHost != null
                            && ((StreamViewActivity) AppContext.getInstance().sessionHost).streamSession.transferConfig != null) {
                        title = ((StreamViewActivity) AppContext.getInstance().sessionHost).streamSession.transferConfig.adminCustomPolicy;
                    }
                    if (title != null) {
                        defaultOptionsLayout.setVisibility(View.GONE);
                        adminOptionsLayout.setVisibility(View.VISIBLE);
                        // The custom policy has no description line, so the description view is
                        // hidden.
                        adminTitleText.setVisibility(View.GONE);
                        adminTitle.setText(Intl.INSTANCE.getLocalized("display.mode.admin.custom"));
                        adminIcon.setImageResource(DrawableIds.adminCustom);
                    }
                    break;

                // Any other title falls back to the normal mode list.
                default:
                    defaultOptionsLayout.setVisibility(View.VISIBLE);
                    adminOptionsLayout.setVisibility(View.GONE);
                    break;
            }
        } else {
            defaultOptionsLayout.setVisibility(View.VISIBLE);
            adminOptionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void findViews() {
        // Looks up every view by id. Clicks on the four mode rows and on both fps and quality
        // label/arrow pairs are routed to onClick.
        adminOptionsLayout = findViewInRoot(ResourceIds.adminModeLayout);
        adminTitleText = findViewInRoot(ResourceIds.adminModeDescription);
        adminTitle = findViewInRoot(ResourceIds.adminModeTitle);
        adminIcon = findViewInRoot(ResourceIds.adminModeIcon);

        defaultOptionsLayout = findViewInRoot(ResourceIds.pictureModeLayout);
        smartModeLayout = findViewInRoot(ResourceIds.smartModeItem);
        performanceModeLayout = findViewInRoot(ResourceIds.performanceModeItem);
        qualityModeLayout = findViewInRoot(ResourceIds.qualityModeItem);
        customModeLayout = findViewInRoot(ResourceIds.customModeItem);

        smartModeIcon = findViewInRoot(ResourceIds.smartModeCheck);
        performanceModeIcon = findViewInRoot(ResourceIds.performanceModeCheck);
        qualityModeIcon = findViewInRoot(ResourceIds.qualityModeCheck);
        customModeIcon = findViewInRoot(ResourceIds.customModeCheck);

        customModeText = findViewInRoot(ResourceIds.customModeTitle);
        customModeSubText = findViewInRoot(ResourceIds.customModeDescription);
        fpsText = findViewInRoot(ResourceIds.fpsValue);
        qualityText = findViewInRoot(ResourceIds.qualityValue);

        fpsArrow = findViewInRoot(ResourceIds.fpsArrow);
        qualityArrow = findViewInRoot(ResourceIds.qualityArrow);

        smartModeLayout.setOnClickListener(this);
        performanceModeLayout.setOnClickListener(this);
        qualityModeLayout.setOnClickListener(this);
        customModeLayout.setOnClickListener(this);
        fpsText.setOnClickListener(this);
        qualityText.setOnClickListener(this);
        fpsArrow.setOnClickListener(this);
        qualityArrow.setOnClickListener(this);
    }

    @Override
    public void setupViews() {
    }

    /**
     * Custom mode also lights the fps and quality controls, which resetModeIcons greys out for
     * every other mode. With justCheck false, it persists CUSTOM_MODE and sends the stored fps and
     * quality (defaults 25 and 2) rather than the fields, then shows a toast and traces.
     */
    public final void selectCustomMode(boolean justCheck) {
        if (mode == 3) return;
        mode = 3;
        resetModeIcons();
        customModeIcon.setImageResource(DrawableIds.radioChecked);
        customModeText.setTextColor(getResources().getColor(ColorRes.textActive));
        customModeSubText.setTextColor(getResources().getColor(ColorRes.textActive));
        fpsText.setTextColor(getResources().getColor(ColorRes.valueActive));
        qualityText.setTextColor(getResources().getColor(ColorRes.valueActive));
        fpsArrow.setImageResource(DrawableIds.arrowActive);
        qualityArrow.setImageResource(DrawableIds.arrowActive);

        // justCheck means restore the UI only: nothing is persisted, sent to the host, toasted or
        // traced.
        if (justCheck) {
            return;
        }
        SharedPrefStore.getInstance().putInt(PICTURE_MODE_KEY + getStreamView().getSessionId(), CUSTOM_MODE);
        int customFps = SharedPrefStore.getInstance().getInt(PICTURE_FPS_KEY + getStreamView().getSessionId(), 25);
        int customQuality = SharedPrefStore.getInstance().getInt(PICTURE_QUALITY_KEY + getStreamView().getSessionId(), 2);
        if (AppContext.getInstance().sessionHost != null) {
            ((StreamViewActivity) AppContext.getInstance().sessionHost).setCustomPicture(customFps, customQuality);
        }
        StreamMenuUtil.showToast(getContext().getApplicationContext(), Intl.INSTANCE.getLocalized("picture.mode.change.to.custom"));
        WyTraceMgr.addTrace("GraphicModeCustomSelect", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
    }

    /**
     * QualityDialog callback; index is the position in qualityOptions. A /NA entry only shows a
     * restricted toast and changes nothing.
     */
    public final void onQualitySelected(int index) {
        if (qualityOptions.get(index).contains("/NA")) {
            StreamMenuUtil.showToast(getContext().getApplicationContext(), Intl.INSTANCE.getLocalized("image.quality.admin.restricted"));

        } else {
            // Options run from lowest to highest quality, stored values count down from 3
            int newQualityValue = 3 - index;
            if (quality == newQualityValue) return;
            quality = newQualityValue;
            // Skips the label when the view reference has been dropped, but still applies the new
            // value.
            if (qualityText != null) {
                qualityText.setText(getQuality());
            }
            applyStreamSettings();
        }
    }

    /**
     * With justCheck false, persists PERFORMANCE_MODE, asks the host to favour frame rate, then
     * shows a toast and traces. The fps and quality controls stay greyed from resetModeIcons.
     */
    public final void selectPerformanceMode(boolean justCheck) {
        if (mode == 1) return;
        mode = 1;
        resetModeIcons();
        this.performanceModeIcon.setImageResource(DrawableIds.radioChecked);
        if (justCheck) {
            return;
        }
        SharedPrefStore.getInstance().putInt(PICTURE_MODE_KEY + getStreamView().getSessionId(), PERFORMANCE_MODE);
        if (AppContext.getInstance().sessionHost != null) {
            ((StreamViewActivity) AppContext.getInstance().sessionHost).setToFpsFirst();
        }
        StreamMenuUtil.showToast(getContext().getApplicationContext(), Intl.INSTANCE.getLocalized("picture.mode.change.to.best.performance"));
        WyTraceMgr.addTrace("GraphicModePerformanceSelect", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
    }

    /**
     * With justCheck false, persists QUALITY_MODE, asks the host to favour quality, then shows a
     * toast and traces.
     */
    public final void selectQualityMode(boolean justCheck) {
        if (mode == 2) return;
        mode = 2;
        resetModeIcons();
        this.qualityModeIcon.setImageResource(DrawableIds.radioChecked);
        if (justCheck) {
            return;
        }
        SharedPrefStore.getInstance().putInt(PICTURE_MODE_KEY + getStreamView().getSessionId(), QUALITY_MODE);
        if (AppContext.getInstance().sessionHost != null) {
            ((StreamViewActivity) AppContext.getInstance().sessionHost).setToQualityFirst();
        }
        StreamMenuUtil.showToast(getContext().getApplicationContext(), Intl.INSTANCE.getLocalized("picture.mode.change.to.best.quality"));
        WyTraceMgr.addTrace("GraphicModeQualitySelect", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
    }

    /**
     * With justCheck false, persists SMART_MODE, switches the host to its smart graphics mode,
     * then shows a toast and traces.
     */
    public final void selectSmartMode(boolean justCheck) {
        if (mode == 0) return;
        mode = 0;
        resetModeIcons();
        this.smartModeIcon.setImageResource(DrawableIds.radioChecked);
        if (justCheck) {
            return;
        }
        SharedPrefStore.getInstance().putInt(PICTURE_MODE_KEY + getStreamView().getSessionId(), SMART_MODE);
        if (AppContext.getInstance().sessionHost != null) {
            ((StreamViewActivity) AppContext.getInstance().sessionHost).setGraphicToSmartMode();
        }
        StreamMenuUtil.showToast(getContext().getApplicationContext(), Intl.INSTANCE.getLocalized("picture.mode.change.to.smart.mode"));
        WyTraceMgr.addTrace("GraphicModeSmartSelect", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
    }

    /**
     * Vibrates on every click, then dispatches by view id to a mode selection or to the fps or
     * quality dialog.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        int id = v.getId();
        if (id == ResourceIds.smartModeItem) {
            selectSmartMode(false);

        } else if (id == ResourceIds.performanceModeItem) {
            selectPerformanceMode(false);

        } else if (id == ResourceIds.qualityModeItem) {
            selectQualityMode(false);

        } else if (id == ResourceIds.customModeItem) {
            selectCustomMode(false);

        } else if (id == ResourceIds.fpsValue || id == ResourceIds.fpsArrow) {
            // The fps and quality controls respond only in custom mode (mode 3), matching how they
            // are greyed out in the other modes.
            if (mode != 3) return;
            // A new FpsDialog bound to setFps is built on each open; it is shown only when the
            // stream view and its fragment manager exist.
            this.fpsDialog = null;
            this.fpsDialog = new FpsDialog(this::setFps);
            DialogManager streamView = getStreamView();
            if (streamView != null && streamView.getFragmentManager() != null) {
                this.fpsDialog.show(streamView.getFragmentManager(), "SettingsDialog");
                Log.i("FPSDialog", "show " + this.fpsDialog);
            }

        } else if (id == ResourceIds.qualityValue || id == ResourceIds.qualityArrow) {
            if (mode != 3) return;

            // Options are built once, in index order generally, good, high quality, lossless,
            // which onQualitySelected turns into values 3, 2, 1, 0.
            if (qualityOptions == null) {
                DesktopInfo desktopInfo = null;
                if (AppContext.getInstance().sessionHost != null) {
                    desktopInfo = ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();
                }
                // An entry is allowed when adminLimit is at most its value; otherwise it gets /NA.
                // With no host or desktop info the limit is 2, so generally and good are allowed
                // while high quality and lossless are marked /NA. A limit above 3 blocks all four.
                int adminLimit = desktopInfo != null ? desktopInfo.visualQuality : 2;
                qualityOptions = new ArrayList<>();

                if (adminLimit <= 3) {
                    qualityOptions.add(Intl.INSTANCE.getLocalized("generally"));
                } else {
                    qualityOptions.add(Intl.INSTANCE.getLocalized("generally") + "/NA");
                }

                if (adminLimit <= 2) {
                    qualityOptions.add(Intl.INSTANCE.getLocalized("good"));
                } else {
                    qualityOptions.add(Intl.INSTANCE.getLocalized("good") + "/NA");
                }

                if (adminLimit <= 1) {
                    qualityOptions.add(Intl.INSTANCE.getLocalized("high.quality"));
                } else {
                    qualityOptions.add(Intl.INSTANCE.getLocalized("high.quality") + "/NA");
                }

                if (adminLimit <= 0) {
                    qualityOptions.add(Intl.INSTANCE.getLocalized("lossless"));
                } else {
                    qualityOptions.add(Intl.INSTANCE.getLocalized("lossless") + "/NA");
                }
            }

            // The dialog is created once from the cached list and reused on later clicks; both are
            // dropped in onDestroyView.
            if (qualityDialog == null) {
                createQualityDialog();
            }
            qualityDialog.show();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops view and dialog references and resets mode to -1, so the select call in the next
        // refreshData is not skipped by its same-mode check.
        super.onDestroyView();
        adminOptionsLayout = null;
        adminTitleText = null;

        smartModeLayout = null;
        performanceModeLayout = null;
        qualityModeLayout = null;
        customModeLayout = null;

        smartModeIcon = null;
        performanceModeIcon = null;
        qualityModeIcon = null;
        customModeIcon = null;

        customModeText = null;
        customModeSubText = null;
        fpsText = null;
        qualityText = null;

        fpsArrow = null;
        qualityArrow = null;

        fpsDialog = null;
        qualityDialog = null;
        qualityOptions = null;
        mode = -1;
    }

    /**
     * Called after qualityOptions has been built, which it passes to the dialog along with
     * onQualitySelected as the callback.
     */
    public final void createQualityDialog() {
        qualityDialog = new QualityDialog(getContext(), qualityOptions, this::onQualitySelected);
    }

    /**
     * Maps quality to a localized label: 0 lossless, 1 high quality, 2 good; 3 or any other value
     * reads as generally.
     */
    public final String getQuality() {
        String val;
        switch (quality) {
            case 0:
                val = "lossless";
                break;
            case 1:
                val = "high.quality";
                break;
            case 2:
                val = "good";
                break;
            default:
                val = "generally";
                break;
        }
        return Intl.INSTANCE.getLocalized(val);
    }

    /**
     * Unchecks all four radio icons and greys the custom texts and the fps and quality controls.
     * Each selectXxxMode calls this first, then checks its own icon.
     */
    public final void resetModeIcons() {
        smartModeIcon.setImageResource(DrawableIds.radioUnchecked);
        performanceModeIcon.setImageResource(DrawableIds.radioUnchecked);
        qualityModeIcon.setImageResource(DrawableIds.radioUnchecked);
        customModeIcon.setImageResource(DrawableIds.radioUnchecked);

        customModeText.setTextColor(getResources().getColor(ColorRes.textInactive));
        customModeSubText.setTextColor(getResources().getColor(ColorRes.textInactive));
        fpsText.setTextColor(getResources().getColor(ColorRes.textInactive));
        qualityText.setTextColor(getResources().getColor(ColorRes.textInactive));

        fpsArrow.setImageResource(DrawableIds.arrowInactive);
        qualityArrow.setImageResource(DrawableIds.arrowInactive);
    }

    /**
     * Pushes fps and quality to the host if present, then shows a toast through requireContext,
     * which throws when the fragment is detached. Next it persists both values for this session.
     * It traces a quality switch only when quality differs from the static WyTraceMgr.traceLevel,
     * and updates that level.
     */
    public final void applyStreamSettings() {
        if (AppContext.getInstance().sessionHost != null) {
            ((StreamViewActivity) AppContext.getInstance().sessionHost).setCustomPicture(fps, quality);
        }
        String message = Intl.INSTANCE.getLocalized("picture.custom.suc");
        StreamMenuUtil.showToast(requireContext().getApplicationContext(), message);

        SharedPrefStore.getInstance().putInt(PICTURE_FPS_KEY + getStreamView().getSessionId(), fps);
        SharedPrefStore.getInstance().putInt(PICTURE_QUALITY_KEY + getStreamView().getSessionId(), quality);

        if (WyTraceMgr.traceLevel != quality) {
            WyTraceMgr.traceLevel = quality;
            WyTraceMgr.addTrace("ImageQualitySwitch", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", String.valueOf(WyTraceMgr.traceLevel));
        }
    }
}
