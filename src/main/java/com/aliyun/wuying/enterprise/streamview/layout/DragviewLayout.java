/*
 * A floating, draggable control laid over the stream, with a latency label and a hotkey panel.
 * Touch events move it within the rectangle given to setBounds. A short, small tap calls the click
 * listener or, when the control is stowed, brings it back; releasing after a drag hands off to
 * animateToEdge. currentX and currentY hold the last settled position: drags, restores and layout
 * passes (while the panel is hidden) write them, and the panel methods and onDetachedFromWindow
 * read them. The position is saved on detach as negative fractions of the screen size and restored
 * on attach. setStreamAct must be called before the view is attached, and before it is detached,
 * because both read mStreamViewAct.
 */
package com.aliyun.wuying.enterprise.streamview.layout;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.wuying.enterprise.R;
import com.aliyun.wuying.enterprise.streamview.activity.StreamViewActivity;

import app.common.lib.base.display.DisplayInfo;
import app.common.lib.base.log.AppLogger;
import app.common.lib.base.storage.PreferenceStore;
import app.common.lib.base.stream.listener.OnStreamClickListener;
import app.common.lib.base.stream.util.ScreenUtil;
import app.common.lib.base.stream.util.StreamConfig;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DragviewLayout extends LinearLayout {
    /**
     * The array index is the adapter position that onBindViewHolder switches on, so the order
     * decides which codes each row sends. The length also sets the panel height in
     * showShortcutPanel, and a row beyond index 2 would send nothing.
     */
    public int hotKeyLabelIds[] = {
            R.string.hot_key_minimize,
            R.string.hot_key_switch_window,
            R.string.hot_key_back_to
    };
    public class ShortcutItem {

        public String label;

        public String getLabel() {
            return this.label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutViewHolder> {
        public List<ShortcutItem> items;


        public ShortcutAdapter(List<ShortcutItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows instead of throwing.
            return items == null ? 0: items.size();
        }

        @Override
        public void onBindViewHolder(ShortcutViewHolder holder, final int position) {
            holder.textView.setText(items.get(position).getLabel());
            // The click handler captures the position at bind time, so each row's handler keeps
            // the switch case for that row.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A collected activity only logs the tap. If setStreamAct was never called,
                    // mStreamViewAct is itself null and this line throws.
                    if (mStreamViewAct.get() != null) {
                        StreamViewActivity act = mStreamViewAct.get();
                        // 与 hotKeyLabelIds 的顺序对应
                        switch (position) {
                            case 0:
                                act.sendHotKey(57, 62, 42, 0);
                                break;
                            case 1:
                                act.sendHotKey(57, 61, 0, 0);
                                break;
                            case 2:
                                act.sendHotKey(117, 41, 0, 0);
                                break;
                        }
                    } else {
                        AppLogger.info("Wuying", "mStreamViewAct is null!!");
                    }
                }
            });
        }

        @Override
        public ShortcutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_shortcut_key, null);
            ShortcutViewHolder viewHolder = new ShortcutViewHolder(view);
            return viewHolder;
        }
    }

    public class ShortcutViewHolder extends RecyclerView.ViewHolder {

        public final TextView textView;

        public ShortcutViewHolder(View view) {
            super(view);
            textView = (TextView)view.findViewById(R.id.tv_content);
        }
    }

    /**
     * Last settled position; while the shortcut panel is visible, onLayout stops updating it, so
     * hideShortcutPanel can put the view back there.
     */
    public float currentX;
    public float currentY;

    /**
     * Stay -1 until the first ACTION_MOVE.
     */
    public float targetX = -1;
    public float targetY = -1;

    /**
     * The press point, kept unchanged for the whole gesture so ACTION_UP can measure total travel
     * for the tap test.
     */
    public float downRawX;
    public float downRawY;

    /**
     * Unlike downRawX/downRawY, these are overwritten on every move, so each move applies only the
     * distance since the previous event.
     */
    public int downX;
    public int downY;

    public long downTime;

    /**
     * setBounds must set these before dragging: with all four at 0, any x of 0 or more is clamped
     * to -getWidth(), pushing the view off the left edge.
     */
    public int boundTop;
    public int boundLeft;
    public int boundBottom;
    public int boundRight;


    public boolean isStowed;//是否已经隐藏
    public boolean isLocked = false;//是否已经锁定
    /**
     * Holds "top", "bottom" or "middle"; animateStow animates only for the first two.
     */
    public String gravity = "top";

    public ImageView floatView = null;
    public TextView latencyView = null;
    public OnStreamClickListener clickListener;
    public Animation hoverAnimation = null;

    public WeakReference<StreamViewActivity> mStreamViewAct;

    public View shortcutLayout;
    public RecyclerView hotKeyList;
    public View closeButton;

    public DragviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as the root adds drag_view's content as children of this layout,
        // which is why the findViewById calls below run on this view.
        View rootView = LayoutInflater.from(context).inflate(R.layout.drag_view, this);

        floatView = (ImageView) rootView.findViewById(R.id.float_view);

        latencyView = (TextView) rootView.findViewById(R.id.text_latency);

        hoverAnimation = AnimationUtils.loadAnimation(context, R.anim.hovor_animation);
        hoverAnimation.setInterpolator(new LinearInterpolator());

        shortcutLayout = findViewById(R.id.ll_shortcut_key);
        hotKeyList = (RecyclerView) findViewById(R.id.rv_hot_key);
        closeButton = findViewById(R.id.iv_shortcut_key_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideShortcutPanel();
            }
        });

        hotKeyList.setLayoutManager(new LinearLayoutManager(getContext()));
        List<ShortcutItem> items = new ArrayList<>();
        // Labels are resolved once at construction, so they keep the language that was active when
        // the view was built.
        for (int i = 0; i < hotKeyLabelIds.length; ++i) {
            ShortcutItem item = new ShortcutItem();
            item.setLabel(context.getString(hotKeyLabelIds[i]));
            items.add(item);
        }

        ShortcutAdapter adapter = new ShortcutAdapter(items);
        hotKeyList.setAdapter(adapter);
    }

    /**
     * 隐藏快捷键面板
     */
    public void hideShortcutPanel() {
        if (shortcutLayout != null) {
            // Returning when already hidden keeps setY from being applied twice.
            if (shortcutLayout.getVisibility() != View.VISIBLE) {
                return;
            }
            shortcutLayout.setVisibility(View.GONE);
            // showShortcutPanel may move the view up to make room; restoring currentY, which was
            // frozen while the panel was shown, puts it back.
            setY(this.currentY);
        }
    }

    /**
     * 显示快捷键面板
     */
    public void showShortcutPanel() {
        if (shortcutLayout != null) {
            if (shortcutLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            // Both sizes are in dp and are converted with ScreenUtil.dp2px below.
            int shortcutItemHeight = 50;
            int shortcutItemMargin = 5;
            // 快捷键数量再加 2 个 item
            int totalItems = hotKeyLabelIds.length + 1 + 1;
            // m * item 高度 + (m - 1) * item 间距，再放大 1.2 倍
            int shortcutLayoutHeight = (int) (ScreenUtil.dp2px(totalItems * shortcutItemHeight
                    + (totalItems - 1) * shortcutItemMargin) * 1.2);

            // shotcutLayout 展示在悬浮窗的的下面或者上面？
            boolean isViewHorizon = true;

            //计算在悬浮窗的下
            if (this.currentY + shortcutLayoutHeight < DisplayInfo.getInstance().getHeight()) {

            } else {
                isViewHorizon = false;
            }

            ((LinearLayout)shortcutLayout).removeAllViews();
            if (isViewHorizon) {
                ((LinearLayout)shortcutLayout).addView(hotKeyList);
                ((LinearLayout)shortcutLayout).addView(closeButton);
            } else {
                ((LinearLayout)shortcutLayout).addView(closeButton);
                ((LinearLayout)shortcutLayout).addView(hotKeyList);
            }
            //直接调整shortcutlayout 和dragview 的关系约束
            ConstraintLayout layout = (ConstraintLayout)shortcutLayout.getParent();
            ConstraintSet set = new ConstraintSet();
            set.g(layout);

            set.e(R.id.rl_drag_view, ConstraintSet.TOP);
            set.e(R.id.rl_drag_view, ConstraintSet.BOTTOM);

            set.e(shortcutLayout.getId(), ConstraintSet.TOP);
            set.e(shortcutLayout.getId(), ConstraintSet.BOTTOM);

            if(isViewHorizon) { //sc 在dragview的下面
                set.i(R.id.rl_drag_view, ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
                set.j(shortcutLayout.getId(), ConstraintSet.TOP, R.id.rl_drag_view, ConstraintSet.BOTTOM, ScreenUtil.dp2px(5.0f));
            } else { //sc 在dragview的上面
                set.i(shortcutLayout.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
                set.j(R.id.rl_drag_view, ConstraintSet.TOP, shortcutLayout.getId(), ConstraintSet.BOTTOM, ScreenUtil.dp2px(5.0f));

                //需要调整悬浮窗到上方
                setY(DisplayInfo.getInstance().getHeight() - shortcutLayoutHeight);
            }
            set.c((ConstraintLayout) shortcutLayout.getParent());
            // The panel is made visible only after the new constraints are applied.
            shortcutLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void animateToEdge(float targetX, float targetY) {
        // The stream height, not the view's parent, sets the zones; targetX is not used.
        int height = StreamConfig.getInstance().getHeight();

        int finalPosition;

        // Integer thresholds: with height 1000, y at or below 250 goes to the top (0), y at or
        // above 750 goes to the bottom (1000 - getHeight()), and anything between is left in
        // place.
        if (targetY <= height / 4) {
            finalPosition = 0;
            gravity = "top";
        } else if(targetY >= height * 3/4) {
            gravity = "bottom";
            finalPosition = height - getHeight();
        } else {//保持不变
            gravity = "middle";
            // A middle release leaves the control where it was and marks it as not stowed.
            isStowed = false;
            return;
        }

        // The top and bottom paths pass finalPosition to the spring and leave isStowed as it was.
        SpringForce flingAnimation = new SpringForce()
                .d(0.75F)
                .f(1500.0F)
                .e(finalPosition);

        new SpringAnimation(this, DynamicAnimation.b)
                .setSpring(flingAnimation)
                .g(targetY)
                .h();
    }

    /**
     * 粘性贴边
     */
    public void snapToEdge() {
        float targetY = getY();
        int height = getHeight();

        // Compares the view's centre with the stream's half-height: with stream 1000 and view 100,
        // y 600 gives 650, which is at least 500, so the bottom branch is taken.
        if (targetY + height / 2 >= StreamConfig.getInstance().getHeight() / 2) {
            // The target leaves half of the view below the stream edge, as -height / 2 does above
            // the top edge in the other branch.
            int bounckY = StreamConfig.getInstance().getHeight() - height / 2;
            animateTranslation(bounckY);
            gravity = "bottom";
        } else {
            animateTranslation(-height / 2);
            gravity = "top";
        }
        AppLogger.info("Wuying", "doMoveEdgeStow mGravity = "+gravity);
    }

    /**
     * 贴边动画
     */
    public final void animateTranslation(int targetY) {
        // The target is a translationY, so the resulting y is the layout's top plus this value
        // rather than an absolute position.
        ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(this, "translationY", targetY);
        translationAnimation.setDuration(500);
        translationAnimation.start();
        // isStowed turns true as soon as the 500 ms animation starts, not when it ends.
        isStowed = true;
    }

    public float getCurrentX() {
        return currentX;
    }

    public float getCurrentY() {
        return currentY;
    }

    public String getViewGravity() {
        return gravity;
    }

    /**
     * Right and bottom are outer edges; onTouchEvent subtracts the view's own size from them when
     * clamping.
     */
    public void setBounds(int left, int top, int right, int bottom) {
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;
    }

    public void animateStow(boolean con) {
        ObjectAnimator stowAnimation = null;
        // getHeight()/2 is integer division, so a 101 px view gets a distance of 50.
        float dist = getHeight()/2;

        if (gravity.equals("top")) {
            // For top, stowing moves translationY to -dist and unstowing resets it to 0.
            stowAnimation = ObjectAnimator.ofFloat(this, "translationY", con ? -dist : 0);
        } else if (gravity.equals("bottom")) {
            // For bottom, both directions move relative to the current y, not to a fixed value.
            stowAnimation = ObjectAnimator.ofFloat(this, "translationY", con ? getY()+dist : getY()-dist);
        }

        // In the "middle" state there is no animation and isStowed keeps its value.
        if (stowAnimation == null)
            return;
        stowAnimation.setDuration(500);
        stowAnimation.start();
        isStowed = con;
    }

    public void setLatency(int latency) {
        if (latencyView == null) {
            return;
        }
        latencyView.setText(Integer.toString(latency));
        // Three bands: below 50, 50 to 99, and 100 or more; negative values fall into the first
        // band.
        if (latency < 50) {
            latencyView.setTextColor(0xFFFFDB00);
        } else if (latency < 100) {
            latencyView.setTextColor(0xFF69FF00);
        } else {
            latencyView.setTextColor(0xFFFF0000);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // If setStreamAct was not called, the null dereference is caught below and the default
            // placement is used.
            Activity streamViewActivity = mStreamViewAct.get();
            if (streamViewActivity != null) {
                int realWidth    = ScreenUtil.getRealWidth(streamViewActivity);
                int realHeight   = ScreenUtil.getRealHeight(streamViewActivity);

                String pX = PreferenceStore.getString("DragViewPositionX");
                String pY = PreferenceStore.getString("DragViewPositionY");

                // Two saved forms are accepted: absolute pixels that lie within the real screen
                // size, or the negative fractions written by onDetachedFromWindow.
                if (!pX.isEmpty() && !pY.isEmpty()) {
                    float posX = Float.parseFloat(pX);
                    float posY = Float.parseFloat(pY);
                    AppLogger.info("Wuying", "load position: {"+pX+", "+pY+"} { " + realWidth + " , " + realHeight + " } " );
                    if (posX >= 0 && posX <= realWidth && posY >= 0 && posY <= realHeight) {
                        setX(posX);
                        setY(posY);
                        this.currentX = posX;
                        this.currentY = posY;
                        return;
                    } else if (posX > -1 && posX <= 0 && posY > -1 && posY <= 0) {
                        // 按屏幕比例保存的位置
                        posX = -posX * realWidth;
                        posY = -posY * realHeight;
                        setX(posX);
                        setY(posY);
                        this.currentX = posX;
                        this.currentY = posY;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.warn("Wuying", "parseFloat handle exception " + e);
        }
        // The default is wrap-content and centred horizontally, using FrameLayout parameters,
        // which the parent must accept.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(layoutParams);
        requestLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetachedFromWindow() {
        AppLogger.info("Wuying", "save position: {"+Float.toString(currentX)+", "+Float.toString(currentY)+"}");
        Activity streamViewActivity = mStreamViewAct.get();
        if (streamViewActivity != null) {
            int realWidth = ScreenUtil.getRealWidth(streamViewActivity);
            int realHeight = ScreenUtil.getRealHeight(streamViewActivity);

            // Encodes the position as a negated fraction rounded half-up to 3 places: x 270 on
            // 1080 px gives 0.25, stored as -0.25, so onAttachedToWindow can tell it from an
            // absolute value.
            float posX = -new BigDecimal(currentX / realWidth).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            float posY = -new BigDecimal(currentY / realHeight).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();

            AppLogger.info("Wuying", "save position: {"+realWidth+", "+realHeight+"}{ "+posX+" ,"+posY+" } " );

            // Only positions within [0, screen size) are saved; any other position leaves the
            // previously stored values in place.
            if (posX > -1 && posX <= 0 && posY > -1 && posY <= 0) {
                PreferenceStore.putString("DragViewPositionX", Float.toString(posX));
                PreferenceStore.putString("DragViewPositionY", Float.toString(posY));
            }
        }
        // mStreamViewAct is read without a null check here, so setStreamAct must have been called
        // before the view is detached.
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            // The hover animation runs only while a pointer hovers over the control and is cleared
            // when it leaves.
            this.floatView.startAnimation(hoverAnimation);
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            this.floatView.clearAnimation();
        }
        return super.onHoverEvent(event);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Keeps currentX/currentY in step with layout passes while the shortcut panel is hidden.
        if (shortcutLayout == null || shortcutLayout.getVisibility() != View.VISIBLE) {
            // Because this update is skipped while the panel is visible, the setY in
            // showShortcutPanel does not overwrite the position that hideShortcutPanel restores.
            this.currentX = getX();
            this.currentY = getY();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x, y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                downX = (int) downRawX;
                downY = (int) downRawY;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is measured from the previous event's raw position, not from the press
                // point, so moves do not add up twice.
                x = (int) (event.getRawX() - downX);
                y = (int) (event.getRawY() - downY);

                targetX = getX() + x;
                targetY = getY() + y;

                // Clamps the view inside the bounds: with boundLeft 0, boundRight 1080 and width
                // 100, a target x of 1000 becomes 980 and -20 becomes 0.
                targetX = targetX < boundLeft ? boundLeft : targetX > (boundRight - getWidth()) ? (boundRight - getWidth()) : targetX;
                targetY = targetY < boundTop ? boundTop : targetY > (boundBottom - getHeight()) ? (boundBottom - getHeight()) : targetY;

                setX(targetX);
                setY(targetY);
                this.currentX = targetX;
                this.currentY = targetY;

                downX = (int) event.getRawX();
                downY = (int) event.getRawY();

                break;
            case MotionEvent.ACTION_UP:
                long timeDiff = System.currentTimeMillis() - downTime;
                // A tap is a release within 800 ms that moved less than 10 px on each axis from
                // the press point; a 900 ms press, or one that moved 12 px, counts as a drag.
                if (timeDiff < 800 && Math.abs(downRawX - event.getRawX()) < 10 && Math.abs(downRawY - event.getRawY()) < 10) {//识别为点击事件
                    if (!isStowed) {
                        //点击
                        if (clickListener != null) {
                            clickListener.onClick("","");
                        }
                    } else {
                        //吸附
                        animateStow(false);
                    }
                } else {//拖动
                    // After a drag the view is snapped by zone, and currentX/currentY record the y
                    // at release, not the spring's end point.
                    animateToEdge(getX(), getY());
                    this.currentX = getX();
                    this.currentY = getY();
                }
                break;
        }
        // Returning true consumes ACTION_DOWN, which is what makes the later MOVE and UP events of
        // the gesture arrive here.
        return true;
    }

    public void setClickListener(OnStreamClickListener ls) {
        clickListener = ls;
    }

    public void setCurrentX(float currentX) {
        this.currentX = currentX;
    }

    public void setCurrentY(float currentY) {
        this.currentY = currentY;
    }

    public void setStreamAct(StreamViewActivity act) {
        // A weak reference lets the activity be collected while the view exists; callers must
        // handle get() returning null.
        this.mStreamViewAct = new WeakReference<>(act);
    }
}
