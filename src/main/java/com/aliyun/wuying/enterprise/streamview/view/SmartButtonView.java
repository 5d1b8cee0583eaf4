/*
 * Shows a shortcut-key panel over the stream: fixed buttons inflated from layout plus a
 * RecyclerView of dynamic shortcuts. A click is matched to a ShortcutItem by the view's tag in
 * HotKeyClickListener. The listener flashes the pressed icon, then either hides the panel for
 * close or passes the item's three key codes to the StreamViewActivity given through setStreamAct.
 * updateDynamicShortcuts rebuilds the dynamic list and refreshes the adapter, whose rows come only
 * from that list. destroy detaches the RecyclerView's layout manager and adapter.
 */
package com.aliyun.wuying.enterprise.streamview.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import client.base.app.core.device.haptic.HapticFeedback;
import client.base.app.core.display.ScreenInfo;

import com.aliyun.wuying.enterprise.R;
import com.aliyun.wuying.enterprise.streamview.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SmartButtonView extends LinearLayout {

    public final String logTag = "SmartButtonView";

    /**
     * Shows only dynamicShortcuts; the fixed items are separate views in the layout, not rows of
     * this list.
     */
    public ShortcutAdapter adapter;
    //动态显示
    public final List<ShortcutItem> dynamicShortcuts = new ArrayList<>();
    //固定显示
    public final List<ShortcutItem> fixedShortcuts = new ArrayList<ShortcutItem>() {{
        // Fixed items are only searched by the click listener. The close item uses the
        // three-argument constructor, so its key codes are zero, and it hides the panel instead of
        // sending keys.
        add(new SmartButtonView.ShortcutItem(R.string.hot_key_minimize, R.drawable.ic_shortcut_minimize, R.drawable.ic_shortcut_minimize_clicked,
                57, 62, 42));
        add(new SmartButtonView.ShortcutItem(R.string.hot_key_switch_window, R.drawable.ic_shortcut_switchapp, R.drawable.ic_shortcut_switchapp_clicked,
                57, 61, 0));
        add(new SmartButtonView.ShortcutItem(R.string.hot_key_back_to, R.drawable.ic_shortcut_back2desktop, R.drawable.ic_shortcut_back2desktop_clicked,
                117, 41, 0));
        add(new SmartButtonView.ShortcutItem(R.string.hot_key_close, R.drawable.ic_shortcut_close, R.drawable.ic_shortcut_close_clicked));
    }};
    /**
     * Assigned from the inflated smart_button_view layout in the constructor.
     */
    public final RecyclerView shortcutList;

    /**
     * Held weakly, so it does not stop the activity from being collected. It stays null until
     * setStreamAct is called, and until then clicks on non-close items only log.
     */
    public WeakReference<StreamViewActivity> streamViewActivity;

    public SmartButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i(logTag, "construct " + this);
        LayoutInflater.from(context).inflate(R.layout.smart_button_view, this);
        shortcutList = findViewById(R.id.res_hot_key_ai_list);
        shortcutList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ShortcutAdapter();
        shortcutList.setAdapter(adapter);
        // clickListener has no initializer, so it is null here. One listener is created and wired
        // to the four fixed buttons, and the adapter reuses the same instance for dynamic rows.
        if (clickListener == null) {
            clickListener = new HotKeyClickListener(this);
            findViewById(R.id.iv_shortcut_key_close).setOnClickListener(clickListener);
            findViewById(R.id.iv_shortcut_minimize).setOnClickListener(clickListener);
            findViewById(R.id.iv_shortcut_switch_window).setOnClickListener(clickListener);
            findViewById(R.id.iv_shortcut_back_to).setOnClickListener(clickListener);
        }
    }

    public void destroy() {
        Log.i(logTag, "destroy " + this);
        if (shortcutList != null) {
            try {
                // Detaching the manager and adapter drops the RecyclerView's references to them.
                // Any exception is ignored so teardown still finishes.
                shortcutList.setLayoutManager(null);
                shortcutList.setAdapter(null);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 条件满足返回true，需要显示动态快捷键；
     * 条件不满足返回false，只显示固定快捷键
     *
     * @return 是否有动态按钮
     */
    public boolean hasEnoughSpaceForDynamic() {
        // Any existing dynamic item returns true at once, without measuring.
        if (dynamicShortcuts.size() > 0) {
            return true;
        }
        // Example: a view height of 1000 gives 1700, which is true on a 2000-pixel-high screen and
        // false on a 1600 one. Before layout getHeight() is 0, so this returns true.
        int maxHeightForDynamic = (int) (getHeight() * 1.7);
        if (maxHeightForDynamic < ScreenInfo.getInstance().getScreenHeight()) {
            return true;
        }
        Log.e(logTag, "space not enough for dynamic button!! " + maxHeightForDynamic + ":" + ScreenInfo.getInstance().getScreenHeight());
        return false;
    }

    public void updateDynamicShortcuts(boolean enableClipboardFull) {
        // The list is rebuilt from scratch, so passing false leaves it empty and the adapter shows
        // no rows.
        dynamicShortcuts.clear();
        if (enableClipboardFull) {
            dynamicShortcuts.add(new SmartButtonView.ShortcutItem(R.string.hot_key_copy, R.drawable.ic_shortcut_copy, R.drawable.ic_shortcut_copy_clicked,
                    113, 31, 0));
            dynamicShortcuts.add(new SmartButtonView.ShortcutItem(R.string.hot_key_paste, R.drawable.ic_shortcut_paste, R.drawable.ic_shortcut_paste_clicked,
                    113, 50, 0));
            dynamicShortcuts.add(new SmartButtonView.ShortcutItem(R.string.hot_key_delete, R.drawable.ic_shortcut_delete, R.drawable.ic_shortcut_delete_clicked,
                    112, 0, 0));
        }
        // Must follow the list change so the RecyclerView rebinds; it refreshes every row rather
        // than single items.
        adapter.refreshShortcuts();
    }

    public void setStreamAct(StreamViewActivity streamAct) {
        streamViewActivity = new WeakReference<>(streamAct);
    }

    public void setActive(boolean active) {
    }

    /**
     * One shortcut. The label id doubles as the key matched against view tags, the two icons swap
     * while pressed, and the three codes are passed in this order to sendShortcutKeys.
     */
    public static class ShortcutItem {
        public int labelResId;
        public int iconResId;
        public int pressedIconResId;
        public int keyCode;
        public int altKeyCode;
        public int metaKeyCode;

        public ShortcutItem(int labelResId, int iconResId, int pressedIconResId) {
            this.labelResId = labelResId;
            this.iconResId = iconResId;
            this.pressedIconResId = pressedIconResId;
            this.keyCode = 0;
            this.altKeyCode = 0;
            this.metaKeyCode = 0;
        }

        public ShortcutItem(int labelResId, int iconResId, int pressedIconResId,
                            int keyCode, int altKeyCode, int metaKeyCode) {
            this.labelResId = labelResId;
            this.iconResId = iconResId;
            this.pressedIconResId = pressedIconResId;
            this.keyCode = keyCode;
            this.altKeyCode = altKeyCode;
            this.metaKeyCode = metaKeyCode;
        }
    }

    public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutViewHolder> {
        private ShortcutAdapter() {
        }

        @SuppressLint("ResourceType")
        @NonNull
        @Override
        public SmartButtonView.ShortcutViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(getContext()).inflate(R.layout.item_shortcut_key, null);
            return new ShortcutViewHolder(root);
        }

        @Override
        public int getItemCount() {
            // Counts only dynamic items, so a cleared list renders nothing.
            return dynamicShortcuts.size();
        }

        public void refreshShortcuts() {
            notifyDataSetChanged();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onBindViewHolder(
                @NonNull ShortcutViewHolder holder,
                int position) {
            holder.iconView.setImageDrawable(
                    getContext().getDrawable(dynamicShortcuts.get(position).iconResId));
            // Tagging the row with the Integer label id lets HotKeyClickListener find its item in
            // dynamicShortcuts.
            holder.iconView.setTag(dynamicShortcuts.get(position).labelResId);
            holder.iconView.setOnClickListener(clickListener);
        }
    }

    public class ShortcutViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        public final ImageView iconView;

        public ShortcutViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.tv_content);
        }
    }

    /**
     * Shared by the fixed buttons and every bound row, and created once in the constructor.
     */
    public HotKeyClickListener clickListener;

    public class HotKeyClickListener implements OnClickListener {
        public View hostView;

        public HotKeyClickListener(View hostView) {
            this.hostView = hostView;
        }

        @Override
        public void onClick(View v) {

            ShortcutItem keyData = null;
            // Searches fixed items first, then dynamic ones. A tag matches if it is the Integer
            // label id or a String equal to the label text. There is no break, so if two items
            // match the same tag the later one wins.
            for (ShortcutItem key : fixedShortcuts) {
                Object tag = v.getTag();
                if ((tag instanceof Integer && ((Integer) tag).intValue() == key.labelResId)
                        || (tag instanceof String && ((String) tag).equals(getContext().getString(key.labelResId)))) {
                    keyData = key;
                }
            }
            if (keyData == null) {
                for (ShortcutItem key : dynamicShortcuts) {
                    Object tag = v.getTag();
                    if ((tag instanceof Integer && ((Integer) tag).intValue() == key.labelResId)
                            || (tag instanceof String && ((String) tag).equals(getContext().getString(key.labelResId)))) {
                        keyData = key;
                    }
                }
            }

            // A view with no tag or an unmatched tag falls through and nothing happens.
            if (keyData != null) {
                ShortcutItem finalKeyData = keyData;
                HapticFeedback.perform();
                // The cast requires the clicked view to be an ImageView.
                ImageView imageView = (ImageView) v;
                imageView.setImageDrawable(
                        getContext().getDrawable(finalKeyData.pressedIconResId));
                if (finalKeyData.labelResId == R.string.hot_key_close) {
                    if (hostView != null) {
                        // INVISIBLE hides the panel but keeps its layout space. hostView is the
                        // SmartButtonView passed in from the constructor.
                        hostView.setVisibility(INVISIBLE);
                    } else {
                        Log.e(logTag, "hostView is invalid!!");
                    }
                } else if (streamViewActivity != null) {
                    // Codes are sent in keyCode, altKeyCode, metaKeyCode order, followed by a
                    // fixed 0.
                    streamViewActivity.get().sendShortcutKeys(finalKeyData.keyCode, finalKeyData.altKeyCode, finalKeyData.metaKeyCode, 0);
                } else {
                    Log.e(logTag, "mStreamViewAct is invalid!!");
                }
                // After 200 ms on the main thread the normal icon is restored, which gives a short
                // pressed flash. The close button also gets this restore even though the panel is
                // already hidden.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageDrawable(getContext().getDrawable(finalKeyData.iconResId));
                    }
                }, 200);
            }
        }

    }
}
