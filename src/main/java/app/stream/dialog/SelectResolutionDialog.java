/*
 * Shows a bottom-anchored list of resolution strings from StreamResolutionManager and applies the
 * one the user taps. A tap in ResolutionAdapter goes to onResolutionSelected, which parses
 * "WIDTHxHEIGHT", sends the size to the DialogManager and saves the new scale. It then notifies
 * the SelectListener, and the dialog always closes after a selection.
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

import app.input.StreamResolutionManager;
import app.ids.ExtraResourceIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.sdlog.Log;

import java.util.ArrayList;
import java.util.List;

public class SelectResolutionDialog extends Dialog {

    public RecyclerView resolutionList;

    public DialogManager sizeListener;
    public List<String> resolutions;
    public ResolutionAdapter adapter;

    public SelectListener selectListener;

    public SelectResolutionDialog(Context context, DialogManager listener, SelectListener selectListener) {
        // The window spans the full width (-1 is MATCH_PARENT), sits at the bottom centre and has
        // a transparent background, so only the inflated layout is visible.
        super(context, ExtraResourceIds.resolutionDialogTheme);
        this.sizeListener = listener;
        this.selectListener = selectListener;
        Window window = this.getWindow();
        View view = window.getDecorView();
        view.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = -1;
        attr.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setAttributes(attr);
    }

    /**
     * Requires setContentView to have run first, since it looks up views from that layout;
     * onCreate calls it in that order.
     */
    public final void initList() {

        this.resolutionList = this.findViewById(ResourceIds.resolutionList);
        this.findViewById(ResourceIds.resolutionCancel).setOnClickListener(this::onCancel);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        this.resolutionList.setLayoutManager(layoutManager);
        this.resolutions = new ArrayList();
        // The adapter keeps a reference to the same list, so the options added below appear once
        // notifyDataSetChanged is called.
        this.adapter = new ResolutionAdapter(this.resolutions);
        this.resolutionList.setAdapter(this.adapter);
        this.adapter.itemClickListener = this::onResolutionSelected;
        StreamResolutionManager provider = StreamResolutionManager.getInstance();
        this.resolutions.addAll(provider.getResolutionOptions());
        this.adapter.notifyDataSetChanged();

    }

    private void onCancel(View view) {
        this.dismiss();
    }

    /**
     * Example: the entry "1920x1080" splits into 1920 and 1080, and onResolutionChanged(1920,
     * 1080) is called. An entry without exactly one "x" only closes the dialog.
     */
    public final void onResolutionSelected(int position) {
        String item = this.resolutions.get(position);
            if (item != null) {
                    String[] parts = item.split("x");
                    if (parts.length == 2) {
                        int width = 0;
                        int height = 0;

                        int log;
                        try {
                            width = Integer.parseInt(parts[0].trim());
                            height = Integer.parseInt(parts[1].trim());
                            log = height;
                        } catch (Exception e) {
                            log = width;
                            width = height;
                        }

                        // log holds the height that was sent. Both dimensions must be positive and
                        // a listener must be present before anything is applied or saved.
                        if (this.sizeListener != null && width > 0 && log > 0) {
                            this.sizeListener.onResolutionChanged(width, log);
                            StreamResolutionManager manager = StreamResolutionManager.getInstance();
                            // The saved scale is the list position plus one, so the first entry
                            // saves 1.
                            manager.resolutionScale = position + 1;
                            StreamResolutionManager.getInstance().saveDensityScale(manager.resolutionScale);
                            Log.i("SelectResolutionDialog", "onCheckedChanged setPixel w =" + width + " , h = " + height);
                            if (this.selectListener != null) {
                                this.selectListener.onSelected(position);
                            }

                            StreamMenuUtil.vibrateFeedback();
                        }
                    }
            }

            // The dialog closes whether or not the selection could be applied.
            this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.dialogSelectResolution);
        this.initList();
    }

    public static class ResolutionAdapter extends RecyclerView.Adapter {
        public final List<String> items;
        public ItemClickListener itemClickListener;

        public ResolutionAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Forwards to the typed overload below; this cast holds because onCreateViewHolder
            // only creates ItemViewHolder instances.
            this.onBindViewHolder((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(LayoutIds.itemResolution, parent, false);
            return new ItemViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(ItemViewHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.label.setText(this.items.get(position));
            // The click handler captures the position given at bind time, and onItemClick hands
            // that index to onResolutionSelected.
            holder.itemView.setOnClickListener((v) -> {
                this.onItemClick(position, v);
            });
        }

        private void onItemClick(int position, View v) {

            StreamMenuUtil.vibrateFeedback();
            if (this.itemClickListener != null) {
                this.itemClickListener.onItemClick(position);
            }

        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public final TextView label;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.label = (TextView) itemView.findViewById(ResourceIds.resolutionItemText);
            }
        }

        public interface ItemClickListener {
            void onItemClick(int position);
        }
    }

    public interface SelectListener {
        void onSelected(int position);
    }
}
