/*
 * Settings panel for stream resolution and cloud-screen scale. findViews marks the option that
 * matches StreamResolutionManager's current size and shows the scale as a percentage. When the
 * desktop reports the "customer" resolution model, both settings are greyed out and the desktop's
 * own size is shown. Tip icons open hint popups, and the two rows open ScaleDialog and
 * SelectResolutionDialog unless the settings are locked. onDestroyView dismisses every popup and
 * dialog and drops them.
 */
package app.peripheral;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.stream.AppContext;
import app.stream.ui.DesktopInfo;
import app.stream.dialog.ScaleDialog;
import app.stream.dialog.SelectResolutionDialog;
import app.stream.util.StreamMenuUtil;
import app.input.StreamResolutionManager;
import app.popup.HintPopupWindow;
import app.ids.ColorRes;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;

import java.util.List;

public class ResolutionFragment extends BaseFragment implements View.OnClickListener {
    public View cusomeResolutionContainer;
    public TextView textView;
    public View resolutionItem;
    public TextView selectedResolutionView;
    /**
     * True means locked, set when the desktop uses the "customer" resolution model. In that state
     * clicks on the scale and resolution rows only show a lock toast.
     */
    public boolean isResolutionEnable = false;
    public List<String> resolutionOptions;
    public ScaleDialog scaleDialog;
    public SelectResolutionDialog selectResolutionDialog;
    public TextView tvScaleTitle;
    public View scaleContainer;
    public TextView ratioView;
    public ImageView imageView1;
    public ImageView imageView;
    public HintPopupWindow scalePopupWindow;
    public HintPopupWindow tipPopupWindow;

    /**
     * position indexes resolutionOptions. It arrives through the SelectResolutionDialog callback.
     */
    private void showSelectedResolution(int position) {
        selectedResolutionView.setText(resolutionOptions.get(position));
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.fragmentResolution;
    }

    @Override
    public void setupViews() {
        scaleContainer.setOnClickListener(this);
        resolutionItem.setOnClickListener(this);

        // These lookups go through rootView directly and tolerate missing views. scaleLayout is
        // the same view as cusomeResolutionContainer.
        View scaleLayout = rootView.findViewById(ResourceIds.scaleLayout);
        if (scaleLayout != null) {
            scaleLayout.setOnClickListener(this);
        }
        View resolutionLayout = rootView.findViewById(ResourceIds.resolutionLayout);
        if (resolutionLayout !=null){
            resolutionLayout.setOnClickListener(this);
        }
    }

    @Override
    public void findViews() {
        cusomeResolutionContainer = findViewInRoot(ResourceIds.scaleLayout);
        textView = (TextView) findViewInRoot(ResourceIds.scaleValue);
        scaleContainer = findViewInRoot(ResourceIds.scaleTip);
        resolutionItem = findViewInRoot(ResourceIds.resolutionTip);
        selectedResolutionView = (TextView) findViewInRoot(ResourceIds.resolutionValue);
        tvScaleTitle = (TextView) findViewInRoot(ResourceIds.scaleTitle);
        ratioView = (TextView) findViewInRoot(ResourceIds.ratioTitle);
        imageView1 = (ImageView) findViewInRoot(ResourceIds.resolutionIcon);
        imageView = (ImageView) findViewInRoot(ResourceIds.scaleIcon);

        resolutionOptions = StreamResolutionManager.getInstance().getResolutionOptions();

        if (getStreamView() != null) {
            //获取分辨率设置
            int width = StreamResolutionManager.getInstance().getWidth();
            int height = StreamResolutionManager.getInstance().getHeight();
            // Example: the option "360x240" splits into "360" and "240". If the manager reports
            // 360 by 240, that option is shown, and the first match wins. When there is no match,
            // the layout's text is kept.
            for (int i = 0; i < resolutionOptions.size(); i++) {
                String resolutionOption = resolutionOptions.get(i);
                //Eg. if resolutionOption = 360x240
                if (resolutionOption != null) {
                    String[] sizeArray = resolutionOption.split("x");
                    int w = 0, h = 0;
                    try {
                        w = Integer.parseInt(sizeArray[0].trim());
                        h = Integer.parseInt(sizeArray[1].trim());
                    } catch (Exception ignored) {
                        w = 0;
                    }
                    if (sizeArray.length == 2 && w == width && h == height) {
                        selectedResolutionView.setText(resolutionOptions.get(i));
                        break;
                    }
                }
            }
        }
        // Reset before each evaluation, so the lock holds only while the desktop still reports the
        // customer model.
        isResolutionEnable = false;
        if (getStreamView() != null) {
            DesktopInfo info = ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo();
            // The scale row is shown only for an interactive session in a desktop mode.
            if (getStreamView().isInteractive() && (AppContext.functionality.isCloudDesktop() || AppContext.functionality.isDesktopVariant())) {
                cusomeResolutionContainer.setVisibility(View.VISIBLE);
            } else {
                cusomeResolutionContainer.setVisibility(View.GONE);
            }

            updateScaleText();

            // With the customer model the row labels are greyed out and the desktop's own size
            // replaces the matched option, for example "1920x1080".
            if (info != null && "customer".equals(info.resolutionModel)) {
                isResolutionEnable = true;
                tvScaleTitle.setTextColor(getResources().getColor(ColorRes.disabledText));
                ratioView.setTextColor(getResources().getColor(ColorRes.disabledText));
                selectedResolutionView.setTextColor(getResources().getColor(ColorRes.disabledText));
                selectedResolutionView.setText(info.resolutionWidth + "x" + info.resolutionHeight);
                textView.setTextColor(getResources().getColor(ColorRes.disabledText));
                imageView1.setImageResource(DrawableIds.interceptCursorClose);
                imageView.setImageResource(DrawableIds.interceptCursorClose);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public void updateScaleText() {
        if (textView != null) {
            // "%d%%" prints the scale followed by a literal percent sign, for example 125 gives
            // "125%". With no session host it shows "0%".
            textView.setText(String.format("%d%%", AppContext.getInstance().sessionHost != null
                    ? ((StreamViewActivity) AppContext.getInstance().sessionHost).loadCloudScreenSelectedScale() : 0));
        }
    }

    @Override
    public void onClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        if (v.getId() == ResourceIds.scaleTip) {
            // A hint popup is shown only for a live, non-finishing stream view. The popup is
            // created once and reused for later clicks.
            if (getStreamView() == null || getStreamView().isActivityFinishing()) {
                return;
            }
            if (this.tipPopupWindow == null) {
                this.tipPopupWindow = new HintPopupWindow(getContext(), getStreamView());
            }
            this.tipPopupWindow.showAtHorizontal(this.scaleContainer, 0);
            this.tipPopupWindow.hintText.setText(Intl.INSTANCE.getLocalized("settings.cloud.screen.scale.notice"));
        } else if (v.getId() == ResourceIds.resolutionTip) {
            if (getStreamView() == null || getStreamView().isActivityFinishing()) {
                return;
            }
            if (this.scalePopupWindow == null) {
                this.scalePopupWindow = new HintPopupWindow(getContext(), getStreamView());
            }
            this.scalePopupWindow.showAtHorizontal(this.resolutionItem, 0);

            // For modes other than cloud desktop and app modes, the hint text is empty.
            String txt = "";
            if (AppContext.functionality.isCloudDesktop()) {
                txt = Intl.INSTANCE.getLocalized("settings.cloud.desktop.resolution.options.notice");
            } else if (AppContext.functionality.isCloudApp() || AppContext.functionality.isAppVariant()) {
                txt = Intl.INSTANCE.getLocalized("settings.cloud.app.resolution.options.notice");
            }
            this.scalePopupWindow.hintText.setText(txt);

        } else if (v.getId() == ResourceIds.scaleLayout) {
            if (isResolutionEnable) {
                StreamMenuUtil.showToast(getContext(), Intl.INSTANCE.getLocalized("lock.resolution.tip"));
                return;
            }
            // Any existing scale dialog is dismissed and replaced, so each click builds a new
            // ScaleDialog.
            if (scaleDialog == null) {
                scaleDialog = new ScaleDialog(getContext(), getStreamView());
            } else {
                scaleDialog.dismiss();
                scaleDialog = null;
                scaleDialog = new ScaleDialog(getContext(), getStreamView());
            }
            scaleDialog.show();
        } else if (v.getId() == ResourceIds.resolutionLayout) {
            if (isResolutionEnable) {
                StreamMenuUtil.showToast(getContext(), Intl.INSTANCE.getLocalized("lock.resolution.tip"));
                return;
            }
            // The resolution dialog, unlike the scale dialog, is created once and reused.
            if (selectResolutionDialog == null) {
                selectResolutionDialog = new SelectResolutionDialog(getContext(), getStreamView(), position -> showSelectedResolution(position));
            }
            selectResolutionDialog.show();
        }
    }

    @Override
    public void refreshData() { }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        textView = null;
        resolutionItem = null;
        scaleContainer = null;
        cusomeResolutionContainer = null;
        if (tipPopupWindow != null) {
            tipPopupWindow.dismiss();
        }
        if (scalePopupWindow != null) {
            scalePopupWindow.dismiss();
        }
        if (scaleDialog != null) {
            scaleDialog.dismiss();
        }
        if (selectResolutionDialog != null) {
            selectResolutionDialog.dismiss();
        }
        tipPopupWindow = null;
        resolutionOptions = null;
        scalePopupWindow = null;
        scaleDialog = null;
        selectResolutionDialog = null;
    }
}
