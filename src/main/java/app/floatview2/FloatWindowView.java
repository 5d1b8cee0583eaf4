/*
 * Draggable FrameLayout for a floating window added through a WindowManager. onInterceptTouchEvent
 * records the touch point and takes over the gesture once a move exceeds the slop. onTouchEvent
 * then moves the window by rewriting windowParams and calling updateViewLayout, and a release
 * triggers performClick. Its close and back buttons route through onClick to the FloatViewManager
 * reached via the listener, which must be a FloatViewHolder. windowManager, windowParams and
 * contentView are public fields that callers fill in before the view is shown or dragged.
 */
package app.floatview2;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.floatview.FloatViewHolder;
import app.floatview.FloatViewManager;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.sdlog.Log;

public class FloatWindowView extends FrameLayout implements View.OnClickListener {

    /**
     * Last touch point in view-local coordinates, set on ACTION_DOWN and on each intercepted move;
     * onTouchEvent reads it but never updates it.
     */
    public float lastTouchX;
    public float lastTouchY;
    public WindowManager windowManager;
    public WindowManager.LayoutParams windowParams;
    public View contentView;
    public OnFloatClickListener clickListener;

    protected FloatWindowView() {
        super(null);
    }

    /**
     * Compares one step's movement, not the total since ACTION_DOWN, against a threshold of 3
     * scaled by ScreenSizeUtil.scaleWidthPx; either axis alone is enough.
     */
    public final boolean exceedsTouchSlop(float deltaX, float deltaY) {
        return Math.abs(deltaX) > ScreenSizeUtil.scaleWidthPx(3.0F)
                || Math.abs(deltaY) > ScreenSizeUtil.scaleWidthPx(3.0F);
    }

    public WindowManager.LayoutParams getParams() {
        return windowParams;
    }

    /**
     * 将floatView中的StreamView取出来
     *
     * @return StreamView, 若找不到, 返回null
     */
    public View getStreamViewFromFloatView() {
        StreamView streamView = null;
        if (contentView != null) {
            FrameLayout flLower = (FrameLayout) contentView.findViewById(ResourceIds.streamContainer);
            if (flLower.getChildCount() > 0) {
                View view = flLower.getChildAt(0);
                if (view instanceof StreamView) {
                    // The StreamView is detached from its container, so the caller gets a view
                    // without a parent that it can attach elsewhere.
                    flLower.removeView(view);
                    streamView = (StreamView) view;
                }
            }
        }
        return streamView;
    }

    @Override
    public void onClick(View v) {
        Log.i("FloatWindowView", "onClick");
        StreamMenuUtil.vibrateFeedback();
        final int viewId = v.getId();
        if (viewId == ResourceIds.closeButton) { // 悬浮窗的关闭按钮
            if (clickListener != null) {
                // The cast requires the listener to be a FloatViewHolder; any other
                // implementation throws ClassCastException here.
                FloatViewHolder handler = (FloatViewHolder) clickListener;
                Log.i("FloatViewManager", "setOnClickViewListener onClickClose");
                handler.floatViewManager.dismissFloatView();
                // Only the close button disconnects the stream; the back button just dismisses the
                // window and brings the app to the front.
                handler.floatViewManager.getStreamView().disconnect("disconnect");
                FloatViewManager.bringAppToFront(handler.floatViewManager);
            }
        } else if (viewId == ResourceIds.backButton) { // 悬浮窗的返回按钮
            if (clickListener != null) {
                FloatViewHolder handler = (FloatViewHolder) clickListener;
                Log.i("FloatViewManager", "setOnClickViewListener onClickBack");
                handler.floatViewManager.dismissFloatView();
                FloatViewManager.bringAppToFront(handler.floatViewManager);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                boolean dragged = false;
                float deltaX = ev.getX() - lastTouchX;
                float deltaY = ev.getY() - lastTouchY;
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                // Returning true takes the gesture from the children, so later events go to
                // onTouchEvent with lastTouchX/Y holding this move's position.
                dragged = exceedsTouchSlop(deltaX, deltaY);
                if (dragged) {
                    return true;
                }
                break;
            default:
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float deltaX = event.getX() - lastTouchX;
            float deltaY = event.getY() - lastTouchY;
            if (exceedsTouchSlop(deltaX, deltaY)) {
                if (windowParams != null) {
                    // Raw screen position minus the local grab offset keeps the grabbed point
                    // under the finger: a raw x of 500 with lastTouchX 40 puts the window at x
                    // 460.
                    windowParams.x = (int) (x - lastTouchX);
                    windowParams.y = (int) (y - lastTouchY);
                    windowManager.updateViewLayout(this, windowParams);
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        // All events are consumed, so the whole gesture, down to ACTION_UP, reaches this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * 设置监听悬浮窗的点击
     */
    public void setOnClickViewListener(OnFloatClickListener onClickViewListener) {
        this.clickListener = onClickViewListener;
    }

    /**
     * 点击悬浮窗时的回调接口
     */
    public interface OnFloatClickListener {
    }
}
