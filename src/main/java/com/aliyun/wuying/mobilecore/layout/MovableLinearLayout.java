/*
 * A LinearLayout that the user can drag by touch inside a limit rectangle, and that can also be
 * placed at a saved or computed position. onInterceptTouchEvent takes a gesture away from children
 * once a single move step passes a small slop. onTouchEvent then moves the view with layout(),
 * clamps it to the limits, fires the stored click listener for a short still tap, and on up or
 * cancel writes the position into the margins. The current* fields hold the last placed rectangle,
 * which getCurrentLayout serializes. The two setCurrentLayout overloads register global-layout
 * listeners that reapply a position on each layout pass until a drag removes them.
 */
package com.aliyun.wuying.mobilecore.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import com.alibaba.fastjson.JSON;
import com.aliyun.wuying.enterprise.R;
import app.input.ScreenSizeUtil;
import com.aliyun.wuying.sdlog.Log;

public class MovableLinearLayout extends LinearLayout {
    /**
     * Last rectangle placed by a drag or a layout listener, in the parent's coordinates as passed
     * to layout(); all four stay 0 until one of those or a setter runs.
     */
    public int currentBottom;
    public int currentLeft;
    public int currentRight;
    public int currentTop;
    /**
     * Wall-clock milliseconds of the last down seen by onTouchEvent, compared against the 500 ms
     * click window on up.
     */
    public long downTime;
    /**
     * Rectangle that drag positions are clamped into; the constructor sets it to 0, 0,
     * screenWidth, screenHeight.
     */
    public int limitBottom;
    public int limitLeft;
    public int limitRight;
    public int limitTop;
    /**
     * Kept so the listener can be removed again by unregisterLayoutListeners or replaced by the
     * matching setCurrentLayout overload.
     */
    public MyLayoutListener mMyLayoutListener;
    public MyLocationGlobalLayoutListener mMyLocationGlobalLayoutListener;
    /**
     * Holds the listener given to setOnClickListener; onTouchEvent calls it itself because it
     * consumes every event.
     */
    public View.OnClickListener mOClickListener;
    /**
     * Read from the styleable attribute, default true; when false no gesture is intercepted from
     * children, but touches that reach onTouchEvent still drag the view.
     */
    public boolean moveable;
    /**
     * Display size in pixels captured once in the constructor, used only for the default limits.
     */
    public int screenHeight;
    public int screenWidth;
    /**
     * Raw screen coordinates of the previous event; each move step is measured from these, while
     * downX and downY keep the down point for the click test.
     */
    public int lastX = 0;
    public int lastY = 0;
    public int downX = 0;
    public int downY = 0;
    public final int originX = 0;
    public final int originY = 0;

    /**
     * Rectangle plus two horizontal offsets; the offsets are read only by
     * MyLocationGlobalLayoutListener, and the no-argument constructor lets JSON parsing create it.
     */
    public static class LayoutValue {
        public int bottom;
        public int left;
        public int offsetLeft;
        public int offsetRight;
        public int right;
        public int top;

        /**
         * Static accessors used by MyLocationGlobalLayoutListener to read the stored value.
         */
        public static int offsetLeftOf(LayoutValue layoutValue) {
            return layoutValue.offsetLeft;
        }

        public static int offsetRightOf(LayoutValue layoutValue) {
            return layoutValue.offsetRight;
        }

        public static int leftOf(LayoutValue layoutValue) {
            return layoutValue.left;
        }

        public static int topOf(LayoutValue layoutValue) {
            return layoutValue.top;
        }

        public LayoutValue() {
        }

        /**
         * Offsets are left at 0 by this constructor.
         */
        public LayoutValue(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public void setOffsetLeft(int offsetLeft) {
            this.offsetLeft = offsetLeft;
        }

        public void setOffsetRight(int offsetRight) {
            this.offsetRight = offsetRight;
        }

        public int getLeft() {
            return this.left;
        }

        public int getTop() {
            return this.top;
        }

        public int getRight() {
            return this.right;
        }

        public int getBottom() {
            return this.bottom;
        }

        @Override
        public String toString() {
            return "LayoutValue {left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + "}";
        }
    }

    public int getCurrentLeft() {
        return this.currentLeft;
    }

    public int getCurrentTop() {
        return this.currentTop;
    }

    public int getCurrentRight() {
        return this.currentRight;
    }

    public int getCurrentBottom() {
        return this.currentBottom;
    }

    public void setCurrentLeft(int left) {
        this.currentLeft = left;
    }

    public void setCurrentTop(int top) {
        this.currentTop = top;
    }

    public void setCurrentRight(int right) {
        this.currentRight = right;
    }

    public void setCurrentBottom(int bottom) {
        this.currentBottom = bottom;
    }

    /**
     * Serializes only the four current edges, so before any drag, listener pass or setter call the
     * result describes a rectangle of all zeros.
     */
    public String getCurrentLayout() {
        LayoutValue layoutValue = new LayoutValue(getCurrentLeft(), getCurrentTop(), getCurrentRight(), getCurrentBottom());
        Log.i("Wuying", "getCurrentLayout layout value is " + layoutValue.toString());
        return JSON.toJSONString(layoutValue);
    }

    /**
     * Each axis is tested on its own against 3dp converted to pixels; if dpToPx(3) returned 9, a
     * step of 9px would not count and 10px would.
     */
    public final boolean isBeyondTouchSlop(int dx, int dy) {
        return Math.abs(dx) > ScreenSizeUtil.dpToPx(3.0f) || Math.abs(dy) > ScreenSizeUtil.dpToPx(3.0f);
    }

    /**
     * Removes both position listeners from the current observer; the fields keep their references,
     * so a later setCurrentLayout removes the same listener again before adding a new one.
     */
    public void unregisterLayoutListeners() {
        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        if (viewTreeObserver != null) {
            MyLayoutListener myLayoutListener = this.mMyLayoutListener;
            if (myLayoutListener != null) {
                viewTreeObserver.removeOnGlobalLayoutListener(myLayoutListener);
            }
            MyLocationGlobalLayoutListener myLocationGlobalLayoutListener = this.mMyLocationGlobalLayoutListener;
            if (myLocationGlobalLayoutListener != null) {
                viewTreeObserver.removeOnGlobalLayoutListener(myLocationGlobalLayoutListener);
            }
        }
    }

    /**
     * Passing null makes setLimitAuto fall back to the full display size taken in the constructor.
     */
    public final void resetLimits() {
        setLimitAuto(null);
    }

    /**
     * Values are stored as given, with no check that left is below right or top below bottom.
     */
    public void setLimits(int left, int top, int right, int bottom) {
        this.limitLeft = left;
        this.limitTop = top;
        this.limitRight = right;
        this.limitBottom = bottom;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The constructor needs the attribute set because moveable comes from index 0 of the
     * wy_layout_movable styleable.
     */
    public MovableLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.wy_layout_movable);
        this.moveable = typedArray.getBoolean(0, true);
        typedArray.recycle();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        resetLimits();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.lastX = (int) motionEvent.getRawX();
            this.lastY = (int) motionEvent.getRawY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            int rawX = (int) motionEvent.getRawX();
            int rawY = (int) motionEvent.getRawY();
            // The delta is from the previous event, not from the down point, so a slow drag whose
            // every step stays within the slop is never intercepted.
            int dx = rawX - this.lastX;
            int dy = rawY - this.lastY;
            // Updating the last point here keeps the first move delivered to onTouchEvent after
            // interception from jumping by the already measured distance.
            this.lastX = (int) motionEvent.getRawX();
            this.lastY = (int) motionEvent.getRawY();
            // Take over the gesture once the finger moved far enough to count as a drag
            if (this.moveable && isBeyondTouchSlop(dx, dy)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Down resets both the step reference and the total-movement reference, and starts the
            // click timer.
            this.downTime = System.currentTimeMillis();
            this.lastX = (int) motionEvent.getRawX();
            this.lastY = (int) motionEvent.getRawY();
            this.downX = (int) motionEvent.getRawX();
            this.downY = (int) motionEvent.getRawY();
        } else {
            // Up and cancel fall through to the click check and the margin save. Every other action
            // is consumed with no effect.
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    int rawX = (int) motionEvent.getRawX();
                    int rawY = (int) motionEvent.getRawY();
                    int dx = rawX - this.lastX;
                    int dy = rawY - this.lastY;
                    // The new edges come from the view's actual layout position plus this step,
                    // not from the stored current values.
                    int left = getLeft() + dx;
                    this.currentLeft = left;
                    this.currentTop = getTop() + dy;
                    this.currentRight = getRight() + dx;
                    this.currentBottom = getBottom() + dy;
                    // Keep the view inside the limit rectangle
                    int currentLeft = this.currentLeft;
                    int limitLeft = this.limitLeft;
                    if (currentLeft < limitLeft) {
                        this.currentLeft = limitLeft;
                        this.currentRight = limitLeft + getWidth();
                    }
                    int currentTop = this.currentTop;
                    int limitTop = this.limitTop;
                    if (currentTop < limitTop) {
                        this.currentTop = limitTop;
                        this.currentBottom = getHeight() + limitTop;
                    }
                    // Right and bottom are checked after left and top, so they win when the view
                    // is larger than the limits. Example: limits 0 to 1080, width 200, a step to
                    // left -30 gives left 0 and right 200, which passes the right check.
                    int currentRight = this.currentRight;
                    int limitRight = this.limitRight;
                    if (currentRight > limitRight) {
                        this.currentRight = limitRight;
                        this.currentLeft = limitRight - getWidth();
                    }
                    int currentBottom = this.currentBottom;
                    int limitBottom = this.limitBottom;
                    if (currentBottom > limitBottom) {
                        this.currentBottom = limitBottom;
                        this.currentTop = limitBottom - getHeight();
                    }
                    // Without this, the next global layout pass would let a registered listener
                    // move the view back to its stored position.
                    unregisterLayoutListeners();
                    layout(this.currentLeft, this.currentTop, this.currentRight, this.currentBottom);
                    // Stored after layout so the next step is measured from this event.
                    this.lastX = (int) motionEvent.getRawX();
                    this.lastY = (int) motionEvent.getRawY();
                    return true;
                } else if (action != MotionEvent.ACTION_CANCEL) {
                    return true;
                }
            }
            // Total movement since the down point, used only for the click test.
            int movedX = ((int) motionEvent.getRawX()) - this.downX;
            int movedY = ((int) motionEvent.getRawY()) - this.downY;
            // A short press without movement counts as a click; a cancelled touch never does
            if (action == MotionEvent.ACTION_UP && movedX == 0 && movedY == 0 && System.currentTimeMillis() - this.downTime < 500) {
                View.OnClickListener onClickListener = this.mOClickListener;
                if (onClickListener != null) {
                    onClickListener.onClick(this);
                }
            }
            // Store the current position in the margins so later layout passes keep it
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            // Needs MarginLayoutParams and a ViewGroup parent, or the casts throw. The right and
            // bottom margins are the gaps to the parent's edges: parent width 1080 and right 900
            // give a right margin of 180.
            ViewGroup viewGroup = (ViewGroup) getParent();
            marginLayoutParams.setMargins(getLeft(), getTop(), viewGroup.getWidth() - getRight(), viewGroup.getHeight() - getBottom());
            setLayoutParams(marginLayoutParams);
        }
        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * With a group, its getLeft through getBottom values become the limits as reported; with null,
     * the full display from the constructor is used.
     */
    public void setLimitAuto(ViewGroup viewGroup) {
        if (viewGroup == null) {
            this.limitLeft = 0;
            this.limitTop = 0;
            this.limitRight = this.screenWidth;
            this.limitBottom = this.screenHeight;
            return;
        }
        this.limitLeft = viewGroup.getLeft();
        this.limitTop = viewGroup.getTop();
        this.limitRight = viewGroup.getRight();
        this.limitBottom = viewGroup.getBottom();
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.mOClickListener = onClickListener;
    }

    /**
     * The listener stays attached until a drag calls unregisterLayoutListeners or a later call
     * replaces it, and it reapplies
     * the position on every layout pass. A parse that yields null registers nothing.
     */
    public void setCurrentLayout(String str) {
        // Any stored offsets in the parsed value are ignored by MyLayoutListener, which reads only
        // the four edges.
        LayoutValue layoutValue = JSON.parseObject(str, LayoutValue.class);
        if (layoutValue != null) {
            if (this.mMyLayoutListener != null) {
                getViewTreeObserver().removeOnGlobalLayoutListener(this.mMyLayoutListener);
            }
            this.mMyLayoutListener = new MyLayoutListener(layoutValue);
            getViewTreeObserver().addOnGlobalLayoutListener(this.mMyLayoutListener);
        }
    }

    /**
     * Uses its own listener field, so it can be active at the same time as a listener set from a
     * JSON string; a null value leaves any existing listener in place.
     */
    public void setCurrentLayout(LayoutValue layoutValue) {
        if (layoutValue == null) {
            return;
        }
        if (this.mMyLocationGlobalLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(this.mMyLocationGlobalLayoutListener);
        }
        this.mMyLocationGlobalLayoutListener = new MyLocationGlobalLayoutListener(layoutValue);
        getViewTreeObserver().addOnGlobalLayoutListener(this.mMyLocationGlobalLayoutListener);
    }

    /**
     * Reapplies a saved rectangle on every global layout pass, keeping the stored left and right
     * but fitting the top to the view's current height.
     */
    public class MyLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public LayoutValue value;

        public MyLayoutListener(LayoutValue layoutValue) {
            this.value = layoutValue;
        }

        @Override
        public void onGlobalLayout() {
            LayoutValue layoutValue = this.value;
            if (layoutValue == null) {
                return;
            }
            Log.i("Wuying", "MyLayoutListener onGlobalLayout layout value is " + this.value.toString());
            // Skips the pass when the stored right edge is less than the view's current width.
            if (this.value.getRight() < MovableLinearLayout.this.getWidth()) {
                return;
            }
            MovableLinearLayout.this.setCurrentLeft(layoutValue.getLeft());
            MovableLinearLayout.this.setCurrentTop(this.value.getTop());
            MovableLinearLayout.this.setCurrentRight(this.value.getRight());
            MovableLinearLayout.this.setCurrentBottom(this.value.getBottom());
            // Keeps the stored bottom and uses the real height: stored top 50, bottom 250, height
            // 180 gives top 70.
            int height = MovableLinearLayout.this.getHeight();
            if (MovableLinearLayout.this.getCurrentBottom() - MovableLinearLayout.this.getCurrentTop() != height) {
                MovableLinearLayout.this.setCurrentTop(MovableLinearLayout.this.getCurrentBottom() - height);
            }
            // If fitting pushed the top above 0, the view is pinned to the top with its own
            // height.
            if (MovableLinearLayout.this.getCurrentTop() < 0) {
                MovableLinearLayout.this.setCurrentTop(0);
                MovableLinearLayout.this.setCurrentBottom(height);
            }
            Log.i("Wuying", "MyLayoutListener onGlobalLayout left = " + MovableLinearLayout.this.getCurrentLeft() + " top " + MovableLinearLayout.this.getCurrentTop() + " right " + MovableLinearLayout.this.getCurrentRight() + " bottom " + MovableLinearLayout.this.getCurrentBottom());
            MovableLinearLayout.this.layout(MovableLinearLayout.this.getCurrentLeft(), MovableLinearLayout.this.getCurrentTop(), MovableLinearLayout.this.getCurrentRight(), MovableLinearLayout.this.getCurrentBottom());
        }
    }

    /**
     * Computes a position beside a reference point given by value, choosing a side by the space
     * left to its right, then reapplies it on every global layout pass.
     */
    public class MyLocationGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public LayoutValue value;

        public MyLocationGlobalLayoutListener(LayoutValue layoutValue) {
            this.value = layoutValue;
        }

        @Override
        public void onGlobalLayout() {
            if (this.value == null) {
                return;
            }
            Log.i("Wuying", "MyLocationGlobalLayoutListener onGlobalLayout layout value is " + this.value.toString());
            int realWidth = ScreenSizeUtil.screenWidth;
            int realHeight = ScreenSizeUtil.screenHeight;
            int longSideLen = ScreenSizeUtil.longSide;
            // Horizontal gap between the screen edge and the stream's valid area
            int marginHorizontal = (realWidth - longSideLen) / 2;
            // Space from the reference point to the right edge after both offsets and the side
            // gap. Example: realWidth 2400, longSide 2200 gives a gap of 100; left 1500,
            // offsetLeft 50, offsetRight 20 give 2400 - 1500 - 50 - 100 - 20 = 730.
            int marginRight = (((realWidth - LayoutValue.leftOf(this.value)) - LayoutValue.offsetLeftOf(this.value)) - marginHorizontal) - LayoutValue.offsetRightOf(this.value);
            int width = MovableLinearLayout.this.getWidth();
            int height = MovableLinearLayout.this.getHeight();
            Log.i("Wuying", "onGlobalLayout realWidth = " + realWidth + " , realHeight = " + realHeight + " , longSideLen = " + longSideLen + " , streamViewValidAreaMarginHorizontal = " + marginHorizontal + " , marginRight = " + marginRight + " , width = " + width + " , height = " + height);
            // With width 300 the example fits, so left is 1500 + 50 + 20 - 100 = 1470; with width
            // 800 it does not, and left is 1500 - 800 - 20 - 100 = 580, placing the view to the
            // left of the point.
            if (marginRight > width) {
                MovableLinearLayout.this.setCurrentLeft(LayoutValue.leftOf(this.value) + LayoutValue.offsetLeftOf(this.value) + LayoutValue.offsetRightOf(this.value) + (-marginHorizontal));
            } else {
                MovableLinearLayout.this.setCurrentLeft(((LayoutValue.leftOf(this.value) - width) - LayoutValue.offsetRightOf(this.value)) - marginHorizontal);
            }
            MovableLinearLayout.this.setCurrentRight(MovableLinearLayout.this.getCurrentLeft() + width);
            MovableLinearLayout.this.setCurrentTop(LayoutValue.topOf(this.value));
            MovableLinearLayout.this.setCurrentBottom(MovableLinearLayout.this.getCurrentTop() + height);
            // Top is clamped first, then bottom against ScreenSizeUtil.screenHeight, so a view
            // taller than that ends with a negative top.
            if (MovableLinearLayout.this.getCurrentTop() < 0) {
                MovableLinearLayout.this.setCurrentTop(0);
                MovableLinearLayout.this.setCurrentBottom(height);
            }
            if (MovableLinearLayout.this.getCurrentBottom() > realHeight) {
                MovableLinearLayout.this.setCurrentBottom(realHeight);
                MovableLinearLayout.this.setCurrentTop(MovableLinearLayout.this.getCurrentBottom() - height);
            }
            Log.i("Wuying", "MyLocationGlobalLayoutListener onGlobalLayout left = " + MovableLinearLayout.this.getCurrentLeft() + " top " + MovableLinearLayout.this.getCurrentTop() + " right " + MovableLinearLayout.this.getCurrentRight() + " bottom " + MovableLinearLayout.this.getCurrentBottom());
            // Only the vertical position is clamped; the horizontal result is laid out as
            // computed.
            MovableLinearLayout.this.layout(MovableLinearLayout.this.getCurrentLeft(), MovableLinearLayout.this.getCurrentTop(), MovableLinearLayout.this.getCurrentRight(), MovableLinearLayout.this.getCurrentBottom());
        }
    }
}
