/*
 * Shows a four-column grid of streaming performance metrics captured when content is initialized.
 * initContent reads a statistics snapshot from the session host, picks picture labels from an
 * admin display mode or from per-session stored preferences, and builds eleven MetricItem rows in
 * a fixed order for a new MetricsAdapter. The adapter colors the first two rows as delays, and
 * setMetricText rewrites cells by the same positions. isResumed, toggled in onResume and onPause,
 * is one of the conditions isDialogShowing checks.
 */
package app.stream.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.input.ScreenSizeUtil;
import app.input.StreamResolutionManager;
import app.cache.SharedPrefStore;
import app.stream.AppContext;
import app.stream.ui.DesktopInfo;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.aspsdk.aspengine.IStatisticsListener;
import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import app.ids.ResourceIds;
import app.ids.LayoutIds;

import java.util.ArrayList;
import java.util.List;

/**
 * 性能指标对话框
 */
public class MetricsDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Cap shown in the "max.fps" row; initContent resets it to 60, then stored custom mode (pref,
     * default 25) or quality-first mode (30) replaces it.
     */
    public int mFPSValueLimit = 60;
    /**
     * Metric texts from the statistics snapshot; they start empty and keep their earlier values
     * when initContent finds no snapshot.
     */
    public String mDelayValue = "";
    public String mNetDelayValue = "";
    public String mFPSValue = "";
    public String mProtocolTypeValue = "";
    public String mUploadBandwidthValue = "";
    public String mDownloadBandwidthValue = "";
    public String mTotalBandwidthValue = "";
    /**
     * Set in initContent; setMetricText does nothing while it is still null.
     */
    public RecyclerView mListView;
    public boolean isResumed;

    /**
     * One grid cell: value is the shown metric text and key is its label's localization key.
     * equals holds when both keys are the same reference.
     */
    public static class MetricItem {
        public final String value;
        public final String key;

        public MetricItem(String value, String key) {
            this.value = value;
            this.key = key;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof MetricItem) {
                return ((MetricItem) obj).key == this.key;
            } else {
                return super.equals(obj);
            }
        }
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public static class MetricsAdapter extends RecyclerView.Adapter {
        public final List<MetricItem> items;

        public MetricsAdapter(Context context, List<MetricItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        @SuppressLint("InflateParams")
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.metricItemLayout, null);
            return new MetricViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final MetricViewHolder viewHolder = (MetricViewHolder) holder;
            if (position < items.size()) {
                final MetricItem item = items.get(position);
                if (item != null) {
                    // Positions 0 and 1 are the two delay rows in initContent's order, so their
                    // value is read as whole milliseconds.
                    if (position == 0 || position == 1) {
                        int delay;
                        try {
                            delay = Integer.parseInt(item.value);
                        } catch (Exception e) {
                            delay = 0;
                        }

                        // 时延按阈值着色
                        if (viewHolder.name != null) {
                            // Under 50, 50 to 99, and 100 or more each get their own color; "75"
                            // takes the second color and "120" the third.
                            if (delay < 50) {
                                viewHolder.name.setTextColor(-9472);
                            } else if (delay < 100) {
                                viewHolder.name.setTextColor(-9830656);
                            } else {
                                viewHolder.name.setTextColor(-65536);
                            }
                        }

                        // The text is rebuilt from the parsed number, so a value of "abc" shows as
                        // "0ms".
                        viewHolder.name.setText(delay + "ms");
                    } else {
                        viewHolder.name.setText(item.value);
                    }
                    // The holder's value view gets the localized label for the key, while its name
                    // view holds the metric itself.
                    viewHolder.value.setText(Intl.INSTANCE.getLocalized(item.key));
                }
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    /**
     * name is looked up by the itemValue id and value by the itemLabel id.
     */
    public static class MetricViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView value;

        public MetricViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(ResourceIds.itemValue);
            value = itemView.findViewById(ResourceIds.itemLabel);
        }
    }

    @Override
    public void initContent() {
        updateLayout();
        if (getDialogManager() != null) {
            // Statistics are read only when a dialog manager and a session host are present;
            // otherwise the metric strings keep their values.
            final IStatisticsListener.StatisticsInfo info;
            if (AppContext.getInstance().sessionHost != null) {
                info = ((StreamViewActivity) AppContext.getInstance().sessionHost).statisticsInfo;
            } else {
                info = null;
            }
            if (info != null) {
                // An exception while reading the latency fields sets both delays to "0"; the int
                // cast drops fractions, so 42.9 becomes "42".
                try {
                    mDelayValue = String.valueOf((int) info.mNetworkLatencyMS);
                    mNetDelayValue = String.valueOf((int) info.mPingGatewayRttMS);
                } catch (Exception e) {
                    mDelayValue = "0";
                    mNetDelayValue = "0";
                }

                mFPSValue = info.mRenderFps + "FPS";

                mProtocolTypeValue = info.mStreamType;

                // Rounded to two decimals in the default locale: 3.456 becomes "3.46Mbps", with
                // the locale's decimal separator.
                mUploadBandwidthValue = String.format("%.2f", info.mUpstreamBandwithMBPerSecond) + "Mbps";

                mDownloadBandwidthValue = String.format("%.2f", info.mDownstreamBandwithMBPerSecond) + "Mbps";

                mTotalBandwidthValue = info.mTotalDownstreamBandwidth + "KB";
            }
        }
        setChildClickListener(ResourceIds.metricsClose, this);
        mListView = getChildView(ResourceIds.metricsList);
        // Four columns lay out the eleven rows as lines of 4, 4 and 3.
        mListView.setLayoutManager(new GridLayoutManager(getContext(), 4));

        final DesktopInfo desktopInfo = AppContext.getInstance().sessionHost != null
                ? ((StreamViewActivity) AppContext.getInstance().sessionHost).getDesktopInfo() : null;

        List<MetricItem> items = new ArrayList<>();
        mFPSValueLimit = 60;
        // Fallbacks kept when no branch below assigns labels, such as for an unknown mode value.
        String updatePicture = Intl.INSTANCE.getLocalized("generally");
        String updateWay = "custom";
        // The admin branch needs a display mode other than clientCustom, a dialog manager with a
        // current title, and a host supporting the new display policy; otherwise stored
        // per-session preferences decide.
        if (desktopInfo != null && desktopInfo.displayMode != null && !desktopInfo.displayMode.equals("clientCustom") && getDialogManager() != null
                && (AppContext.getInstance().sessionHost != null ? ((StreamViewActivity) AppContext.getInstance().sessionHost).supportsNewDisplayPolicy() : false)
                && getDialogManager().getCurrentTitle() != null) {
            // 管理员配置的场景模式
            switch (desktopInfo.displayMode) {
                // Only the intelligent and smooth streaming modes change the labels; any other or
                // null streaming mode keeps the fallbacks.
                case "adminCustom":
                    if (desktopInfo.streamingMode != null) {
                        if (desktopInfo.streamingMode.equals("intelligent")) {
                            updatePicture = qualityLabel(2);
                            updateWay = "smart.mode";
                        } else if (desktopInfo.streamingMode.equals("smooth")) {
                            updatePicture = qualityLabel(2);
                            updateWay = "fps.first";
                        }
                    }
                    break;
                case "adminDesign":
                    updatePicture = qualityLabel(2);
                    updateWay = "fps.first";
                    break;
                case "adminOffice":
                    updatePicture = qualityLabel(2);
                    updateWay = "smart.mode";
                    break;
            }
        } else if (getDialogManager() != null) {
            // The mode is stored per session as "picture_mode_" plus the session id; with nothing
            // stored it is 3, so smart mode shows the quality pref, default 2, as "good".
            switch (SharedPrefStore.getInstance().getInt("picture_mode_" + getDialogManager().getSessionId(), 3)) {
                case 3: {
                    // 智能模式
                    updatePicture = qualityLabel(SharedPrefStore.getInstance().getInt("picture_quality_" + getDialogManager().getSessionId(), 2));
                    updateWay = "smart.mode";
                    break;
                }
                case 0: {
                    // 自定义
                    mFPSValueLimit = SharedPrefStore.getInstance().getInt("picture_fps_" + getDialogManager().getSessionId(), 25);
                    updatePicture = qualityLabel(SharedPrefStore.getInstance().getInt("picture_quality_" + getDialogManager().getSessionId(), 2));
                    break;
                }
                case 1: {
                    // 画质优先
                    mFPSValueLimit = 30;
                    updatePicture = Intl.INSTANCE.getLocalized("high.quality");
                    updateWay = "picture.quality.first";
                    break;
                }
                case 2: {
                    // 流畅优先
                    updatePicture = Intl.INSTANCE.getLocalized("good");
                    updateWay = "fps.first";
                    break;
                }
            }
        }

        final StreamResolutionManager resolutionManager = StreamResolutionManager.getInstance();
        // Row order matters: the adapter treats positions 0 and 1 as delays and setMetricText
        // writes by position.
        items.add(new MetricItem(mDelayValue, "performance.information.end.to.end.delay"));
        items.add(new MetricItem(mNetDelayValue, "performance.information.network.delay"));
        items.add(new MetricItem(mFPSValue, "performance.information.fps"));
        items.add(new MetricItem(mFPSValueLimit + "FPS", "max.fps"));
        // Only resolutionModel "customer" shows the desktop's own width and height; otherwise the
        // resolution manager's current size is shown.
        if (desktopInfo != null && desktopInfo.resolutionModel != null && "customer".equals(desktopInfo.resolutionModel)) {
            items.add(new MetricItem(desktopInfo.resolutionWidth + "x" + desktopInfo.resolutionHeight, "performance.information.resolution"));
        } else {
            items.add(new MetricItem(resolutionManager.getWidth() + "x" + resolutionManager.getHeight(), "performance.information.resolution"));
        }
        items.add(new MetricItem(updatePicture, "current.picture"));
        // Localized here, whereas updatePicture was already localized when it was chosen.
        items.add(new MetricItem(Intl.INSTANCE.getLocalized(updateWay), "setting.picture"));
        items.add(new MetricItem(mProtocolTypeValue, "performance.information.protocol.type"));
        items.add(new MetricItem(mUploadBandwidthValue, "performance.information.upstream.bandwidth"));
        items.add(new MetricItem(mDownloadBandwidthValue, "performance.information.downstream.bandwidth"));
        items.add(new MetricItem(mTotalBandwidthValue, "performance.information.total.bandwidth"));

        final MetricsAdapter adapter = new MetricsAdapter(getContext(), items);
        mListView.setAdapter(adapter);
    }

    @Override
    public boolean isDialogShowing() {
        // True only while the dialog exists and is showing, the fragment is visible, and it is
        // between onResume and onPause.
        return dialog != null && dialog.isShowing() && isVisible() && isResumed;
    }

    public MetricsDialog show(@NonNull DialogManager manager) {
        // Returns null without showing when no fragment manager exists, so callers must check the
        // result.
        if (manager.getFragmentManager() == null) return null;
        super.show(manager.getFragmentManager(), "MetricsDialog");
        Log.i("MetricsDialog", "show " + this);
        return this;
    }

    /**
     * getChildAt counts attached child views, not adapter positions, so a position reaches its row
     * only while the first row is laid out first; a missing child returns silently. Delay rows get
     * "ms" but keep the color set at binding.
     */
    @SuppressLint("SetTextI18n")
    public final void setMetricText(int position, String value) {
        if (mListView == null) return;
        View view = mListView.getChildAt(position);
        if (view == null) return;

        TextView fieldView = view.findViewById(ResourceIds.itemValue);
        if (position == 0 || position == 1) {
            fieldView.setText(value + "ms");
        } else {
            fieldView.setText(value);
        }
    }

    /**
     * Maps quality levels 0 to 4 to localized labels; any other number, such as 7, gives the
     * "generally" label.
     */
    public final String qualityLabel(int quality) {
        String label = "generally";
        switch (quality) {
            case 0:
                label = "lossless";
                break;
            case 1:
                label = "high.quality";
                break;
            case 2:
                label = "good";
                break;
            case 3:
                label = "generally";
                break;
            case 4:
                label = "auto";
                break;
        }
        return Intl.INSTANCE.getLocalized(label);
    }

    /**
     * Tablets and landscape multi-window sessions use the long side and the dialog width for 350;
     * other cases use the short side minus the dialog width for 30. pendingFlags, not
     * pendingWidth, is passed to setMoveViewSize.
     */
    public final void updateLayout() {
        final StreamViewActivity host = (StreamViewActivity) AppContext.getInstance().sessionHost;
        final boolean isInMultiWindow = host != null && host.isInMultiWindow();
        if (ScreenSizeUtil.isTablet() || (isInMultiWindow && ScreenSizeUtil.isLandscape)) {
            pendingWidth = ScreenSizeUtil.longSide;
            pendingFlags = ScreenSizeUtil.getDialogWindowWidth(350f);
        } else {
            pendingWidth = ScreenSizeUtil.shortSide;
            pendingFlags = pendingWidth - ScreenSizeUtil.getDialogWindowWidth(30f);
        }
        setMoveViewSize(pendingFlags, 0);
    }

    @Override
    public void dismissNow() {
        Log.i("MetricsDialog", "dismissNow " + this);
        if (getDialogManager() != null) {
            getDialogManager().releaseDialog("metrics");
        }
        dismissInternal(false);
    }

    @Override
    public void onClick(View view) {
        // Registered only on the close control, so a click vibrates and closes the dialog.
        StreamMenuUtil.vibrateFeedback();
        dismissNow();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("MetricsDialog", "onConfigurationChanged " + this);
        updateLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("MetricsDialog", "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.metricsLayout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter on destroy; any exception from doing so is ignored.
        if (mListView != null) {
            try {
                mListView.setAdapter(null);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }
}
