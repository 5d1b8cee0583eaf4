/*
 * Provides a LinearLayout that the user drags by touch and that reports quick, nearly still taps
 * to a click listener. The constructor installs handleTouch as the touch listener. It moves the
 * view with setX/setY by the change in raw screen coordinates, keeping x and y between 0 and the
 * right/bottom limit minus the view's size. When interceptEnabled is set, onInterceptTouchEvent
 * takes the gesture from child views once a move exceeds 3 dp, and the drag continues in
 * handleTouch. lastX/lastY are shared by both paths. Limits default to the screen size read at
 * construction and can be replaced with a parent's bounds or explicit values.
 */
package com.aliyun.wuying.filetransfer.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.client.common.filetransfer.Attrs;

import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;

public class WyMovableLinearLayout extends LinearLayout {

    /**
     * Read from the layout attribute; defaults to true, letting drags that start on a child move
     * the layout.
     */
    public final boolean interceptEnabled;
    /**
     * Raw screen coordinates of the previous event. Both onInterceptTouchEvent and handleTouch
     * write them, so a drag taken over from a child continues without a jump.
     */
    public int lastX = 0, lastY = 0;
    /**
     * Only limitRight and limitBottom are read when moving; the lower bound is 0.
     */
    public int limitLeft, limitTop, limitRight, limitBottom;
    public int reserved1 = 0, reserved2 = 0;
    public float storedX = -1.0F, storedY = -1.0F;
    /**
     * Time and position of the last DOWN seen by handleTouch, compared on UP to tell a tap from a
     * drag.
     */
    public long downTime;
    public float downX, downY;

    /**
     * Read once in the constructor and used as the default right and bottom limits.
     */
    public int screenWidth, screenHeight;
    public SizeListener sizeListener;
    public AutoLimitListener autoLimitListener;

    /**
     * Receives taps detected in handleTouch instead of the base View click handling.
     */
    public View.OnClickListener clickListener;

    public final int minX = 0;
    public final int minY = 0;

    /**
     * Weak so the view does not keep the Activity reachable; getRefActivity can yield null.
     */
    public WeakReference<Activity> refActivity; // Reference to an Activity

    @SuppressLint("CustomViewStyleable")
    public WyMovableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Attrs.MOVABLE_LINEAR_LAYOUT);

        interceptEnabled = typedArray.getBoolean(Attrs.INTERCEPT_ENABLED, true);

        typedArray.recycle();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Must follow the screen size lookup above, since the default limits are read from those
        // fields.
        resetLimit();

        // The listener returns true for every event, so this layout consumes each touch that
        // reaches it.
        setOnTouchListener((view, motionEvent) -> handleTouch(view, motionEvent));
    }

    public static int dpToPx(float dp) {
        // Uses the system display density, not the density of this view's context.
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Example: 3 dp at density 2.0 gives (int)(6 + 0.5) = 6 px.
        return (int) (dp * density + 0.5f);
    }

    public final boolean isMoved(int dx, int dy) {
        // The threshold is 3 dp. At density 2.0 that is 6 px, so a 7 px step counts as moved and a
        // 6 px step does not.
        return Math.abs(dx) > dpToPx(3) || Math.abs(dy) > dpToPx(3);
    }

    /**
     * Detaches either global layout listener if one is set; a null observer is skipped.
     */
    public void removeLayoutListeners() {
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null) {
            if (autoLimitListener != null) {
                vto.removeOnGlobalLayoutListener(autoLimitListener);
            }
            if (sizeListener != null) {
                vto.removeOnGlobalLayoutListener(sizeListener);
            }
        }
    }

    public final boolean handleTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                lastX = (int) downX;
                lastY = (int) downY;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is measured from the previous event, not from DOWN. Example: lastX
                // 100, raw x 130 gives dx 30. A view at x 50 moves to 80, capped at limitRight
                // minus width, e.g. 1080 − 200 = 880.
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                // l is the new x and r the new y; each is clamped below at 0 and above at the
                // limit minus the view's size.
                int l = (int) Math.max(0f, Math.min(getX() + dx, limitRight - getWidth()));
                int r = (int) Math.max(0f, Math.min(getY() + dy, limitBottom - getHeight()));
                setX(l);
                setY(r);
                // The last position is stored after moving, so the next delta is measured from
                // here.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap needs both conditions. It must be released within 500 ms of DOWN. It must
                // also be less than 10 raw pixels from the DOWN point on each axis. Example:
                // released after 300 ms, 4 px away, the tap fires the listener.
                if (System.currentTimeMillis() - downTime < 500) {
                    if (Math.abs(downX - event.getRawX()) < 10 && Math.abs(downY - event.getRawY()) < 10) {
                        if (this.clickListener != null) {
                            Log.e("NoticeDialog", "OnTouchListener onClick");
                            this.clickListener.onClick(this);
                        }
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int dx, dy;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) ev.getRawX();
                lastY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                dx = (int) ev.getRawX() - lastX;
                dy = (int) ev.getRawY() - lastY;
                lastX = (int) ev.getRawX();
                lastY = (int) ev.getRawY();
                if (this.interceptEnabled && isMoved(dx, dy)) {
                    return true;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Restores the screen-sized limits from the constructor.
     */
    public final void resetLimit() {
        setLimitAuto(null);
    }

    /**
     * With no parent, the limits span 0,0 to the stored screen size. Otherwise they copy the
     * parent's edges, which are in the coordinates of that parent's own parent.
     */
    public void setLimitAuto(ViewGroup parent) {
        if (parent == null) {
            limitLeft = this.minX;
            limitTop = this.minY;
            limitRight = this.screenWidth;
            limitBottom = this.screenHeight;
        } else {
            limitLeft = parent.getLeft();
            limitTop = parent.getTop();
            limitRight = parent.getRight();
            limitBottom = parent.getBottom();
        }
    }

    public void setLimits(int left, int top, int right, int bottom) {
        this.limitLeft = left;
        this.limitTop = top;
        this.limitRight = right;
        this.limitBottom = bottom;
    }

    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Returns null if no Activity was ever set or the referenced one has been collected.
     */
    public Activity getRefActivity() {
        if (refActivity == null) {
            return null;
        }
        return refActivity.get();
    }

    /**
     * Set a weak reference to an Activity.
     *
     * @param refActivity The Activity instance.
     */
    public void setRefActivity(Activity refActivity) {
        this.refActivity = new WeakReference<>(refActivity);
    }

    /********************************************** Inner Classes **********************************************/

    public class SizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Empty: layout passes trigger nothing; removeLayoutListeners detaches it if it was set.
         */
        @Override
        public void onGlobalLayout() {
        }
    }

    /**
     * Empty as well; holding one only matters for removeLayoutListeners.
     */
    public class AutoLimitListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
        }
    }
}
