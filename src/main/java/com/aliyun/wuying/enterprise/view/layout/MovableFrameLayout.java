/*
 * A frame the user drags with one finger inside a clamped rectangle, which also reports taps and
 * can save and restore its position as JSON. onInterceptTouchEvent takes the gesture from child
 * views once one move step passes a 3 dp slop. onTouchEvent then moves the frame with layout(),
 * keeping it inside the limits, and on release stores the position as margins. getCurrentLayout
 * serializes the cur fields, and setCurrentLayout registers a RestoreLayoutListener that reapplies
 * saved bounds on global layout passes until a drag or a new restore removes it.
 */
package com.aliyun.wuying.enterprise.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;

import common.base.app.core.util.DisplayUtils;

/**
 * @ClassName MovableFrameLayout
 * @Description 可移动窗口
 */
public class MovableFrameLayout extends FrameLayout {

    private static final String TAG = "MovableFrameLayout";

    /**
     * Raw screen coordinates of the previous event, shared by both touch handlers, so each move is
     * measured from the last seen point.
     */
    public int lastX = 0;
    public int lastY = 0;
    /**
     * Where the finger went down; onTouchEvent uses it only for the tap test.
     */
    public int downX = 0;
    public int downY = 0;
    public final int originX = 0;
    public final int originY = 0;
    public long lastClickTime;
    /**
     * Bounds the dragged frame is clamped to, in the same coordinates that are passed to layout().
     */
    public int limitLeft;
    public int limitTop;
    public int limitRight;
    public int limitBottom;
    /**
     * Last bounds set by a drag or a restore, and what getCurrentLayout saves; all zero before
     * either happens.
     */
    public int curLeft;
    public int curTop;
    public int curRight;
    public int curBottom;
    public int screenWidth; // 触屏上的宽
    public int screenHeight; // 触屏上的高
    public View.OnClickListener clickListener;
    public RestoreLayoutListener layoutListener;

    public MovableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The screen size is read once here, so null limits stay at this size afterwards.
        resetLimits();
    }

    /**
     * Description 存储的值类
     */
    public static class LayoutValue {
        public int left;
        public int top;
        public int right;
        public int bottom;

        /**
         * Plain getters that RestoreLayoutListener reads.
         */
        public int getLeft2() {
            return left;
        }

        public int getTop2() {
            return top;
        }

        public int getRight2() {
            return right;
        }

        public int getBottom2() {
            return bottom;
        }

        public LayoutValue(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * The no-argument constructor lets JSON.parseObject create the object before filling the
         * public fields.
         */
        public LayoutValue() {}


        @Override
        public String toString() {
            return "LayoutValue{" +
                    "left=" + left +
                    ", top=" + top +
                    ", right=" + right +
                    ", bottom=" + bottom +
                    '}';
        }
    }

    /**
     * Description 获取当前布局信息
     */
    public String getCurrentLayout() {
        LayoutValue value = new LayoutValue(curLeft, curTop, curRight, curBottom);
        Log.i(TAG, "getCurrentLayout layout value is " + value.toString());
        return JSON.toJSONString(value);
    }


    /**
     * Description 移动距离超过阈值时返回true
     */

    public final boolean exceedsTouchSlop (int dx, int dy){
        // Either axis alone is enough: dx 0 with dy past the threshold returns true.
        return Math.abs(dx) > DisplayUtils.dp2px(3.0F) || Math.abs(dy) > DisplayUtils.dp2px(3.0F);
    }

    /**
     * Description 移除布局监听
     */

    public void removeLayoutListener() {
        if (layoutListener == null) {
            return;
        }
        ViewTreeObserver vto = this.getViewTreeObserver();
        if (vto != null) {
            vto.removeOnGlobalLayoutListener(layoutListener);
        }

    }

    // 限制窗口的移动范围
    public final void resetLimits() {
        // Null means the limits fall back to the full screen size.
        setLimitAuto(null);
    }


    public void setLimits(int left, int top, int right, int bottom) {
        limitLeft = left;
        limitTop = top;
        limitRight = right;
        limitBottom = bottom;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        int action = ev.getAction();

        // getAction() is not masked, so pointer-down and pointer-up actions carrying a pointer
        // index reach neither case.
        switch (action){
            case MotionEvent.ACTION_DOWN:
                lastX = (int) ev.getRawX();
                lastY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is from the previous event, not from the down point, so each move step
                // is tested against the slop on its own.
                int tmpMX = (int) ev.getRawX() - lastX;
                int tmpMY = (int) ev.getRawY() - lastY;
                lastX = (int) ev.getRawX();
                lastY = (int) ev.getRawY();
                if (exceedsTouchSlop(tmpMX, tmpMY)){
                    // Returning true sends the rest of the gesture to onTouchEvent. That method
                    // then sees no ACTION_DOWN for this gesture, so downX and lastClickTime keep
                    // older values.
                    return true;
                }else {
                    break;
                }
            default:
        }
        return super.onInterceptTouchEvent(ev);
    }

    // 在onTouchEvent中改变位置，使上下左右不越界
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastClickTime = System.currentTimeMillis();
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int tmpMX = (int) event.getRawX() - lastX;
                int tmpMY = (int) event.getRawY() - lastY;
                // Example: left 100, width 200, limitLeft 0, a move of -150 gives curLeft -50,
                // which clamps to 0 with curRight 200. Right and bottom are checked last, so they
                // win when the frame is larger than the limits.
                curLeft = getLeft() + tmpMX;
                curTop = getTop() + tmpMY;
                curRight = getRight() + tmpMX;
                curBottom = getBottom() + tmpMY;
                if (curLeft < limitLeft) {
                    curLeft = limitLeft;
                    curRight = curLeft + getWidth();
                }
                if (curTop < limitTop) {
                    curTop = limitTop;
                    curBottom = curTop + getHeight();
                }
                if (curRight > limitRight) {
                    curRight = limitRight;
                    curLeft = curRight - getWidth();
                }
                if (curBottom > limitBottom) {
                    curBottom = limitBottom;
                    curTop = curBottom - getHeight();
                }
                // Removing the restore listener stops a later layout pass from snapping the
                // dragged frame back.
                removeLayoutListener();
                // layout() moves the frame without changing its layout params, so a later parent
                // layout would undo the move; the margins set on release keep it.
                layout(curLeft, curTop, curRight, curBottom);
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int deltaX = (int) event.getRawX() - downX;
                int deltaY = (int) event.getRawY() - downY;
                // A tap counts only if the pointer ends exactly where it went down and within 500
                // ms of ACTION_DOWN. ACTION_CANCEL never counts as a tap.
                if (action == MotionEvent.ACTION_UP && deltaX == 0 && deltaY == 0
                        && System.currentTimeMillis() - lastClickTime < 500) {
                    if (clickListener != null) {
                        clickListener.onClick(this);
                    }
                }
                // The cast requires MarginLayoutParams, and the parent cast requires a ViewGroup.
                MarginLayoutParams mP = (MarginLayoutParams) getLayoutParams();

                // 相对于父父控件
                ViewGroup parent = (ViewGroup) getParent();
                // Right and bottom margins are gaps to the parent's edges: with parent width 1000
                // and right 700, the right margin is 300.
                mP.setMargins(getLeft(), getTop(), parent.getWidth() - getRight(),
                        parent.getHeight() - getBottom());

                setLayoutParams(mP);
                break;
            default:
                break;
        }
        // Always consuming the event keeps MOVE and UP events arriving for this gesture.
        return true;
    }

    public void setCurrentLayout(String value) {
        LayoutValue layoutValue = JSON.parseObject(value, LayoutValue.class);
        // A null parse result leaves the position and any existing listener unchanged.
        if (layoutValue == null) {
            return;
        }
        removeLayoutListener();
        // The old listener is removed first, so only one restore listener is registered at a time.
        layoutListener = new RestoreLayoutListener(layoutValue);
        ViewTreeObserver vto = this.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(layoutListener);
    }


    /**
     * Description 自动转化，利用父窗口边界限制可移动范围，例如 父窗口的全屏幕，为null则按屏幕自适应
     */
    public void setLimitAuto(ViewGroup limitGroup) {
        if (limitGroup == null) {
            limitLeft = 0;
            limitTop = 0;
            limitRight = screenWidth;
            limitBottom = screenHeight;
        } else {
            // These bounds come from limitGroup's position relative to its own parent.
            limitLeft = limitGroup.getLeft();
            limitTop = limitGroup.getTop();
            limitRight = limitGroup.getRight();
            limitBottom = limitGroup.getBottom();
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // super is not called, so taps are reported only by the tap test in onTouchEvent.
        this.clickListener = onClickListener;
    }

    /**
     * 布局完成后恢复保存的位置
     */
    public class RestoreLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public LayoutValue value;

        public RestoreLayoutListener(LayoutValue value) {
            this.value = value;
        }

        @Override
        public void onGlobalLayout() {
            if (value == null) {
                return;
            }
            Log.i(TAG, "onGlobalLayout layout value is " + value.toString());
            int rights = value.getRight2();

            // A saved right edge smaller than the current width would push the left edge negative.
            // Example: width 200 and saved right 150 means the value is skipped.
            if (rights < getWidth()) {
                return;
            }

            curLeft = value.getLeft2();
            curTop = value.getTop2();
            curRight = value.getRight2();
            curBottom = value.getBottom2();

            // The saved bottom is kept and the top is recomputed from the current height: saved
            // top 100 and bottom 400 with height 250 give top 150. Width is not adjusted.
            int originHeight = getHeight();
            if (curBottom - curTop != originHeight) {
                curTop = curBottom - originHeight;
            }

            // If the recomputed top goes above the parent, the frame is pinned to the top edge and
            // keeps its current height.
            if (curTop < 0) {
                curTop = 0;
                curBottom = originHeight;
            }

            // The listener stays registered, so these bounds are applied again on each global
            // layout until it is removed.
            layout(curLeft, curTop, curRight, curBottom);
        }
    }
}
