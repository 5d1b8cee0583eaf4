/*
 * Shows a full-width dialog pinned to the bottom, listing quality option strings in a
 * RecyclerView. Any entry containing "/NA" is drawn at half alpha with that marker removed, and
 * tapping it shows a localized restriction toast instead of selecting it. The flow runs onCreate,
 * setContentView, setupList, then an adapter click, then selectItem. A valid tap reports its list
 * position to OnQualitySelectListener and closes the dialog. The dialog and its adapter hold the
 * same list object.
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

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;

import app.ids.ExtraResourceIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.stream.util.StreamMenuUtil;

import java.util.List;

public class QualityDialog extends Dialog {

    public OnQualitySelectListener listener;
    public List<String> items;
    public RecyclerView list;
    public QualityAdapter adapter;

    /**
     * The window is set to full width, bottom-centred, transparent and without decor padding
     * before any content is set.
     */
    public QualityDialog(Context context, List<String> qualities, OnQualitySelectListener listener) {
        super(context, ExtraResourceIds.bottomDialogTheme);
        this.listener = listener;
        this.items = qualities;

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

    public final void setupList() {

        // Requires the content view, which onCreate sets just before calling this.
        list = findViewById(ResourceIds.selectList);
        findViewById(ResourceIds.closeButton).setOnClickListener(this::onCloseClick);

        // setup list
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);
        adapter = new QualityAdapter(items);
        // Adapter clicks arrive here with the row index and go through selectItem's checks.
        adapter.listener = this::selectItem;
        list.setAdapter(adapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.selectListDialog);
        setupList();
    }

    private void selectItem(int position) {

        // Same "/NA" test the adapter uses for fading, so a faded row such as "1080P/NA" (shown as
        // "1080P") only shows the toast and keeps the dialog open.
        if (items.get(position).contains("/NA")) {
            StreamMenuUtil.showToast(getContext().getApplicationContext(),
                    Intl.getInstance().getLocalized("image.quality.admin.restricted"));
            return;
        }

        if (listener != null) {
            // The position is an index into the list given to the constructor.
            listener.onQualitySelected(position);
        }
        dismiss();
    }

    public interface OnQualitySelectListener {
        void onQualitySelected(int position);
    }

    /**
     * Binds one text row per string; clicks are reported by position through OnItemClickListener.
     */
    public static class QualityAdapter extends RecyclerView.Adapter {

        public interface OnItemClickListener {
            void onItemClick(int pos);
        }

        public final List<String> items;

        public OnItemClickListener listener;

        public QualityAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(LayoutIds.selectListItem, parent, false);
            return new QualityViewHolder(view);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            bindItem((QualityViewHolder) holder, position);
        }

        @SuppressLint("SetTextI18n")
        public void bindItem(QualityViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Alpha is set in both branches because recycled holders may keep the faded value from
            // an earlier row.
            if (items.get(position).contains("/NA")) {
                holder.itemView.setAlpha(0.5f);
                holder.label.setText(items.get(position).replace("/NA",""));
            } else {
                holder.itemView.setAlpha(1f);
                holder.label.setText(items.get(position));
            }
            // The lambda captures the position at bind time and reports it unchanged.
            holder.itemView.setOnClickListener(
                    v -> {
                        onItemClicked(position, v);
                    }
            );
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows instead of failing.
            return (items == null) ? 0 : items.size();
        }

        private void onItemClicked(int pos, View view) {
            // Feedback vibrates even when no listener is set.
            StreamMenuUtil.vibrateFeedback();
            if (listener != null) {
                listener.onItemClick(pos);
            }
        }

        public class QualityViewHolder extends RecyclerView.ViewHolder {
            public final TextView label;

            public QualityViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(ResourceIds.itemText);
            }
        }

    }

}
