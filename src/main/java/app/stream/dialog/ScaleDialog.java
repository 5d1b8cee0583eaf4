/*
 * Shows a full-width dialog pinned to the bottom, listing display scales as percentages from 100
 * to a stored maximum in steps of 25. The maximum is read from SharedPrefStore under a key built
 * from the desktop id and the current stream resolution, and 200 is used when nothing is stored.
 * Choosing a row stores the scale through StreamResolutionManager, applies it on the host
 * activity, calls resetFirstFragment on the DialogManager and closes the dialog. The adapter
 * shares the scales list, so it is filled after the adapter is attached.
 */
package app.stream.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.SharedPrefStore;
import app.ids.ExtraResourceIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.input.StreamResolutionManager;
import app.stream.AppContext;
import app.stream.ui.events.StreamViewHost;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import java.util.ArrayList;
import java.util.List;

public class ScaleDialog extends Dialog {

    public RecyclerView scaleList;
    public ScaleAdapter adapter;
    public List<Integer> scales;
    public DialogManager controller;

    /**
     * Same window setup as the quality dialog: full width, bottom-centred, transparent, no decor
     * padding.
     */
    public ScaleDialog(Context context, DialogManager controller) {
        super(context, ExtraResourceIds.bottomDialogTheme);
        this.controller = controller;

        // 获取 Dialog 的 Window 和 LayoutParams
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setAttributes(layoutParams);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    public final void populateScales() {

        scaleList = findViewById(ResourceIds.selectList);
        findViewById(ResourceIds.closeButton).setOnClickListener(this::onCloseClick);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        scaleList.setLayoutManager(linearLayoutManager);

        // The adapter keeps this same list, so filling it below and calling notifyDataSetChanged
        // is enough to show the rows.
        scales = new ArrayList<>();
        adapter = new ScaleAdapter(scales);
        scaleList.setAdapter(adapter);
        adapter.listener = this::onScaleSelected;

        // Stays -1 when there is no session host, so the loop below adds nothing and the list is
        // empty.
        int mMaxSupportScale = -1;
        SharedPrefStore sharedPrefs = null;
        StreamResolutionManager streamUtil = null;
        StreamViewHost streamView = AppContext.getInstance().sessionHost;
        if (streamView != null) {
            streamView = AppContext.getInstance().sessionHost;
            StreamViewActivity viewActivity = (StreamViewActivity) streamView;
            streamUtil = StreamResolutionManager.getInstance();
            int currentWidth = streamUtil.getWidth();
            int currentHeight = streamUtil.getHeight();
            String currentResolution = currentWidth + "x" + currentHeight;
            sharedPrefs = SharedPrefStore.getInstance();
            String mDesktopID = streamUtil.getDesktopId();
            // The key has no separator: "max_support_scale_", then the desktop id, then
            // "1920x1080" for a 1920 by 1080 stream.
            mMaxSupportScale = sharedPrefs.getInt("max_support_scale_" + mDesktopID + currentResolution, -1);
            Log.i("StreamUtil", "loadCloudScreenMaxSupportScale mCloudScreenMaxSupportScale = " + mMaxSupportScale + ", desktopID =" + mDesktopID + ", currentResolution = " + currentResolution);
            // -1 means no value is stored for this desktop and resolution, so 200 is used.
            if(mMaxSupportScale == -1){
                mMaxSupportScale = 200;
            }
        }
        Log.i("SelectScaleDialog", "showAsDropDown - mMaxSupportScale = " + mMaxSupportScale);
        scales.clear();
        // A maximum of 200 gives 100, 125, 150, 175, 200; a maximum of 160 gives 100, 125, 150,
        // since 175 is past it.
        for (int i = 100; i <= mMaxSupportScale; i += 25) {
            scales.add(i);
        }

        StreamViewHost host = AppContext.getInstance().sessionHost;
        if (host != null) {
            host = AppContext.getInstance().sessionHost;
            StreamViewActivity viewActivity = (StreamViewActivity) host;
            // Called after the list is built and before the adapter is told to refresh.
            viewActivity.loadCloudScreenSelectedScale();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the scale first, then applies it on the activity when one exists, then resets the
     * controller's first fragment before closing.
     */
    public final void onScaleSelected(int scale, int position) {
        Log.i("SelectScaleDialog", "onItemClick scale = " + scale + " , pos = " + position);

        StreamResolutionManager streamUtil = StreamResolutionManager.getInstance();
        streamUtil.storeScaleSelection(scale);

        StreamViewHost streamView = AppContext.getInstance().sessionHost;
        if (streamView != null) {
            streamView = AppContext.getInstance().sessionHost;
            StreamViewActivity viewActivity = (StreamViewActivity) streamView;
            viewActivity.setCloudScreenScale2(scale);
        }

        controller.resetFirstFragment();
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.selectListDialog);
        populateScales();
    }

    public static class ScaleAdapter extends RecyclerView.Adapter {

        public interface OnScaleClickListener {

            void onScaleClick(int scale, int pos);
        }

        public class ScaleViewHolder extends RecyclerView.ViewHolder {
            public final TextView label;

            public ScaleViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(ResourceIds.itemText);
            }
        }

        /**
         * Raw list; bindScale casts each element to int, which works because populateScales adds
         * only Integer values.
         */
        public final List scales;
        public OnScaleClickListener listener;

        public ScaleAdapter(List scales) {
            this.scales = scales;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(LayoutIds.selectListItem, parent, false);
            return new ScaleViewHolder(view);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            bindScale((ScaleViewHolder) holder, position);
        }

        @SuppressLint("SetTextI18n")
        public void bindScale(ScaleViewHolder holder, @SuppressLint("RecyclerView") int position) {
            int scale = (int) scales.get(position);
            // A scale of 125 is shown as "125%".
            holder.label.setText(scale + "%");

            holder.itemView.setOnClickListener(
                    v -> {
                        // Passes the scale value as well as the position, so the listener needs no
                        // lookup.
                        onItemClicked(scale, position, v);
                    }
            );
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows instead of failing.
            return (scales == null) ? 0 : scales.size();
        }

        private void onItemClicked(int scale, int pos, View view) {
            // Feedback vibrates even when no listener is set.
            StreamMenuUtil.vibrateFeedback();
            if (listener != null) {
                listener.onScaleClick(scale, pos);
            }
        }
    }
}
