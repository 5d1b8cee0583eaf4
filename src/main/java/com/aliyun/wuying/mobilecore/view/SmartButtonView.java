/*
 * Shows a floating shortcut panel: four fixed system-key views from the layout plus a RecyclerView
 * of page keys, all sharing one ButtonClickListener. Every clickable view carries a string tag. On
 * click the listener finds the matching ButtonConfig, first in systemKeys and then in pageKeys. It
 * then either hides this panel (close) or sends the config's key code and two extra values to the
 * stream activity held by AppContext. setPageKeys and setClipboardKeys swap the adapter's
 * contents, and visibility changes are reported to SmartButtonTracer.
 */
package com.aliyun.wuying.mobilecore.view;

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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stream.AppContext;
import app.stream.util.StreamMenuUtil;

import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import cloud.zenvenix.smartbutton.SmartButtonTracer;

import java.util.ArrayList;
import java.util.List;

public class SmartButtonView extends LinearLayout {
    public final RecyclerView recyclerView;
    public final ButtonAdapter adapter;

    public ButtonClickListener buttonClickListener;

    public SmartButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i("SmartButtonView", "construct " + this);
        LayoutInflater.from(context).inflate(LayoutIds.smartButton, this);

        // pageKeys and systemKeys are field initializers, so they are already filled when this
        // constructor body runs and the adapter can read them.
        recyclerView = findViewById(ResourceIds.smartButtonList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ButtonAdapter();
        recyclerView.setAdapter(adapter);

        if (buttonClickListener == null) {
            // The panel itself is passed as host, so the close button hides this whole view.
            buttonClickListener = new ButtonClickListener(this);
            findViewById(ResourceIds.systemKeyFirst).setOnClickListener(buttonClickListener);
            findViewById(ResourceIds.systemKeySecond).setOnClickListener(buttonClickListener);
            findViewById(ResourceIds.systemKeyThird).setOnClickListener(buttonClickListener);
            findViewById(ResourceIds.systemKeyFourth).setOnClickListener(buttonClickListener);
        }
    }

    /**
     * 按键配置
     */
    public final List<ButtonConfig> pageKeys = new ArrayList<ButtonConfig>() {
        {
            add(new ButtonConfig("hot.key.pageup", DrawableIds.pageUpPressed, DrawableIds.pageUpNormal, 92, 0, 0));
            add(new ButtonConfig("hot.key.pagedown", DrawableIds.pageDownPressed, DrawableIds.pageDownNormal, 93, 0, 0));
        }
    };

    /**
     * Both setters clear the same pageKeys list, so whichever of this and setClipboardKeys runs
     * last decides the buttons; passing false leaves the list empty.
     */
    public void setPageKeys(boolean showPageKeys) {
        pageKeys.clear();
        if (showPageKeys) {
            // 展示上下页
            pageKeys.add(new ButtonConfig("hot.key.pageup", DrawableIds.pageUpPressed, DrawableIds.pageUpNormal, 92, 0, 0));
            pageKeys.add(new ButtonConfig("hot.key.pagedown", DrawableIds.pageDownPressed, DrawableIds.pageDownNormal, 93, 0, 0));
        }
        adapter.notifyDataSetChanged();
    }

    public void setClipboardKeys(boolean showClipboardKeys) {
        pageKeys.clear();
        if (showClipboardKeys) {
            // 展示复制、粘贴、删除
            pageKeys.add(new ButtonConfig("hot.key.copy", DrawableIds.copyPressed, DrawableIds.copyNormal, 113, 31, 0));
            pageKeys.add(new ButtonConfig("hot.key.paste", DrawableIds.pastePressed, DrawableIds.pasteNormal, 113, 50, 0));
            pageKeys.add(new ButtonConfig("hot.key.delete", DrawableIds.deletePressed, DrawableIds.deleteNormal, 112, 0, 0));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 用于通知窗口显隐变化
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void setVisibility(int visibility) {
        // Reported on every call, even when the visibility does not change, and before the view
        // applies it.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            SmartButtonTracer.INSTANCE.onHide();
        } else if (visibility == View.VISIBLE) {
            SmartButtonTracer.INSTANCE.onShow();
        }
        super.setVisibility(visibility);
    }

    /**
     * tag identifies the button and is matched against the clicked view's tag; keyCode, extra1 and
     * extra2 are passed unchanged to sendShortcutKey. The three-argument constructor sets those
     * three to zero.
     */
    public static class ButtonConfig {
        public int pressedIcon;
        public int normalIcon;
        public String tag;
        public int keyCode;
        public int extra1;
        public int extra2;

        public ButtonConfig(String tag, int pressedIcon, int normalIcon) {
            this.tag = tag;
            this.pressedIcon = pressedIcon;
            this.normalIcon = normalIcon;
            this.keyCode = 0;
            this.extra1 = 0;
            this.extra2 = 0;
        }

        public ButtonConfig(String tag, int pressedIcon, int normalIcon, int keyCode, int extra1, int extra2) {
            this.tag = tag;
            this.pressedIcon = pressedIcon;
            this.normalIcon = normalIcon;
            this.keyCode = keyCode;
            this.extra1 = extra1;
            this.extra2 = extra2;
        }
    }

    public final List<ButtonConfig> systemKeys = new ArrayList<ButtonConfig>() {
        {
            add(new ButtonConfig("hot.key.minimize", DrawableIds.minimizePressed, DrawableIds.minimizeNormal, 57, 62, 42));
            add(new ButtonConfig("hot.key.switch.window", DrawableIds.switchWindowPressed, DrawableIds.switchWindowNormal, 57, 61, 0));
            add(new ButtonConfig("hot.key.back.to", DrawableIds.backToPressed, DrawableIds.backToNormal, 117, 41, 0));
            // 关闭逻辑写死到处理逻辑
            add(new ButtonConfig("hot.key.close", DrawableIds.closePressed, DrawableIds.closeNormal));
        }
    };

    public class ButtonViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ResourceIds.content);
        }
    }

    public class ButtonAdapter extends RecyclerView.Adapter {
        @SuppressLint("InflateParams")
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so layout params declared on the item's root are not
            // applied.
            View view = LayoutInflater.from(getContext()).inflate(LayoutIds.smartButtonItem, null);
            return new ButtonViewHolder(view);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;
            // At rest each item shows pressedIcon; the click listener briefly swaps in normalIcon.
            buttonHolder.iconView.setImageDrawable(getContext().getDrawable(pageKeys.get(position).pressedIcon));
            buttonHolder.iconView.setTag(pageKeys.get(position).tag);
            buttonHolder.iconView.setOnClickListener(buttonClickListener);
        }

        @Override
        public int getItemCount() {
            return pageKeys.size();
        }
    }

    /**
     * 按键点击监听
     */
    public class ButtonClickListener implements View.OnClickListener {
        public final View hostView;

        public ButtonClickListener(View hostView) {
            this.hostView = hostView;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof String)) {
                Log.e(SmartButtonView.class.getSimpleName(), "[SmartButton] can not perform click, tag is not a String");
                return;
            }

            String key = (String) v.getTag();
            ButtonConfig clicked = null;
            // There is no break, so the last matching entry wins, and a tag found in systemKeys is
            // never looked up in pageKeys.
            for (ButtonConfig buttonClick : systemKeys) {
                if (key.equals(buttonClick.tag)) {
                    clicked = buttonClick;
                }
            }
            if (clicked == null) {
                for (ButtonConfig buttonClick : pageKeys) {
                    if (key.equals(buttonClick.tag)) {
                        clicked = buttonClick;
                    }
                }
            }
            if (clicked == null) {
                Log.e(SmartButtonView.class.getSimpleName(), "can not find smart button config for tag " + key);
                return;
            }

            StreamMenuUtil.vibrateFeedback();

            // The clicked view must be an ImageView for this cast.
            final ImageView button = (ImageView) v;
            button.setImageDrawable(getContext().getDrawable(clicked.normalIcon));
            final ButtonConfig configNoEffect = clicked;
            // Close is handled locally. setVisibility(INVISIBLE) goes through the override above,
            // so the tracer records a hide, and no key is sent.
            if (configNoEffect.tag.equals("hot.key.close")) {
                if (hostView != null) {
                    // 悬浮球关闭逻辑
                    hostView.setVisibility(View.INVISIBLE);
                } else {
                    Log.e(SmartButtonView.class.getSimpleName(), "hostView is invalid!!");
                }
            } else {
                // sessionHost must be a StreamViewActivity for the cast below; the click is traced
                // only when a key is actually sent.
                if (AppContext.getInstance().sessionHost != null) {
                    SmartButtonTracer.INSTANCE.onClick(key);
                    ((StreamViewActivity) AppContext.getInstance().sessionHost).sendShortcutKey(configNoEffect.keyCode, configNoEffect.extra1, configNoEffect.extra2, 0);
                } else {
                    Log.e(SmartButtonView.class.getSimpleName(), "mStreamViewAct is invalid!!");
                }
            }
            // After 200 ms the icon goes back to pressedIcon on the main thread, whichever branch
            // ran, giving a short press flash.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @SuppressLint("UseCompatLoadingForDrawables")
                @Override
                public void run() {
                    button.setImageDrawable(getContext().getDrawable(configNoEffect.pressedIcon));
                }
            }, 200);
        }
    }
}
