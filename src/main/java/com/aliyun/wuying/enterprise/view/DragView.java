/*
 * Floating, draggable overlay that shows an icon and a latency number. Touch input moves it inside
 * its parent's bounds. A short, nearly still press acts as a click, which either brings a stowed
 * view back out or calls the click listener. A longer or moving press may snap the view to the top
 * or bottom edge. The gravity string records the last edge ("top", "bottom" or "middle") and
 * decides how animateStow moves it, while stowed records whether the view is half hidden. The
 * position is saved to preferences on detach and restored on attach.
 */
package com.aliyun.wuying.enterprise.view;

import android.animation.ObjectAnimator;
import android.content.Context;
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

import c.k.a.b_2;
import c.k.a.d_2;
import c.k.a.e_2;

import com.aliyun.wuying.enterprise.R;
import com.aliyun.wuying.enterprise.common.xlogger.Log;

import framework.base.app.core.listener.ClickListener;
import framework.base.app.core.util.DisplayHelper;
import framework.base.app.core.util.PreferenceUtil;

public class DragView extends LinearLayout {

    public ClickListener clickListener;

    /**
     * Last clamped position worked out during a drag; stays -1 until the first ACTION_MOVE.
     */
    public float posX = -1;
    public float posY = -1;

    public float downRawX;
    public float downRawY;
    public ViewGroup parentView;
    public int parentWidth;
    public int parentHeight;
    public long pressTime;
    /**
     * Raw screen coordinates of the previous touch event, so each move applies only the change
     * since that event.
     */
    public int lastRawX;
    public int lastRawY;
    public int touchRawX;
    public int touchRawY;
    public ImageView floatView = null;
    public TextView latencyText = null;
    public Animation hoverAnimation = null;
    public boolean pendingStow = false;
    public boolean stowed;
    /**
     * Edge label read by animateStow; only "top" and "bottom" produce an animation there.
     */
    public String gravity = "top";

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.drag_view, this);
        floatView = (ImageView) view.findViewById(R.id.float_view);
        latencyText = (TextView) view.findViewById(R.id.text_latency);

        hoverAnimation = AnimationUtils.loadAnimation(context, R.anim.hovor_animation);
        hoverAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * Compares the view's centre with half the screen height to pick the nearer vertical half,
     * then slides so half the view lies past that edge. Example: screen height 2000, view height
     * 100, y 1200: 1200 + 50 >= 1000, so it slides to 1950 and gravity becomes "bottom".
     */
    public void stowToEdge() {
        float y = getY();
        int h = getHeight();
        int half = h / 2;
        int gh = DisplayHelper.getInstance().getScreenHeight();
        if (y + half >= (gh / 2)) {
            slideTo(gh - half);
            gravity = "bottom";
        } else {
            slideTo(- h / 2);
            gravity = "top";
        }
        Log.i("DragView", "doMoveEdgeStow mGravity = " + gravity);
    }

    /**
     * Only y decides the outcome. The top quarter of the screen targets 0, and the bottom quarter
     * targets screen height minus view height. Example with screen height 2000: y 400 <= 500 gives
     * "top", and y 1600 >= 1500 gives "bottom". Anything between is "middle", which clears stowed
     * and returns without any animation.
     */
    public final void flingToEdge(float x, float y) {
        float posY = 0;
        if (y <= DisplayHelper.getInstance().getScreenHeight() / 4) {
            gravity = "top";
            posY = 0;
        } else if (y >= DisplayHelper.getInstance().getScreenHeight() * 3 / 4){
            gravity = "bottom";
            posY = DisplayHelper.getInstance().getScreenHeight() - getHeight();
        } else {
            gravity = "middle";
            stowed = false;
            return;
        }

        e_2 config = (new e_2()).d(0.75f).f(1500f).e(posY);
        new d_2(this, b_2.b)
                .m(config)
                .g(y)
                .h();
    }

    /**
     * Animates translationY to y over 500 ms. It marks the view stowed as soon as the animation
     * starts, not when it ends.
     */
    public final void slideTo(int y) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", y);
        animator.setDuration(500);
        animator.start();

        stowed = true;
    }

    /**
     * For "top", stowing moves translationY to minus half the height and unstowing moves it back
     * to 0. For "bottom", the view moves half its height from its current y. Any other gravity,
     * such as "middle", returns early and leaves stowed unchanged.
     */
    public void animateStow(boolean stow) {
        ObjectAnimator animator = null;
        int halfLen = getHeight() / 2;
        if (gravity.equals("top")) {
            animator = ObjectAnimator.ofFloat(this, "translationY", stow ? -halfLen : 0);
        } else if (gravity.equals("bottom")) {
            animator = ObjectAnimator.ofFloat(this, "translationY", stow ? getY() + halfLen: getY() - halfLen);
        }
        if (animator == null) {
            return;
        }
        animator.setDuration(500);
        animator.start();
        stowed = stow ;
    }

    /**
     * Shows the number and colours it by band: below 50, 50 to 99, and 100 or more in red. For
     * example, 75 falls in the middle band.
     */
    public void setLatency(int latency) {
        if (latencyText == null) {
            return;
        }

        latencyText.setText(Integer.toString(latency));
        if (latency < 50) {
            latencyText.setTextColor(0xFFFFDB00);
        } else if (latency < 100) {
            latencyText.setTextColor(0xFF69FF00);
        } else {
            latencyText.setTextColor(0xFFFF0000);
        }
    }
    public String getViewGravity() {
        return gravity;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Positions are stored as strings, and an empty string means nothing was saved. A parse
        // failure or any other exception falls back to the default layout below.
        boolean gotPosition = false;
        try {
            String x_pos = PreferenceUtil.getString(getContext(), "DragViewPositionX");
            String y_pos = PreferenceUtil.getString(getContext(), "DragViewPositionY");
            if (!x_pos.isEmpty() && !y_pos.isEmpty()) {
                gotPosition = true;
                Log.d("DragView", "load position: {" + x_pos + ", " +  y_pos + "}");
                setX(Float.parseFloat(x_pos));
                setY(Float.parseFloat(y_pos));
            }
        } catch (Exception e) {
            gotPosition = false;
        }

        if (!gotPosition) {
            // With no saved position, the view wraps its content and is centred horizontally in a
            // FrameLayout parent.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            setLayoutParams(params);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Saves the current position before calling super, so the next attach can restore it.
        Log.d("DragView", "save position: {" + Float.toString(getX()) + ", " +  Float.toString(getY()) + "}");
        PreferenceUtil.putString(getContext(), "DragViewPositionX", Float.toString(getX()));
        PreferenceUtil.putString(getContext(), "DragViewPositionY", Float.toString(getY()));
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // The hover animation runs only while a pointer hovers over the view and is cleared when
        // the pointer leaves.
        if(event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            floatView.startAnimation(hoverAnimation);
        } else if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            floatView.clearAnimation();
        }
        return super.onHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are truncated to int on every event, and the move deltas use these
        // truncated values.
        touchRawX = (int)event.getRawX();
        touchRawY = (int)event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                pressTime = System.currentTimeMillis();

                lastRawX = touchRawX;
                lastRawY = touchRawY;

                // The parent size is captured on touch-down and used to clamp every move that
                // follows. Without a parent, the earlier values remain, which are 0 at first.
                if (getParent() != null) {
                    parentView = (ViewGroup)getParent();
                    parentHeight = parentView.getHeight();
                    parentWidth = parentView.getWidth();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int offsetX = touchRawX - lastRawX;
                int offsetY = touchRawY - lastRawY;

                posX = getX() + offsetX;
                posY = getY() + offsetY;

                // Keeps the view fully inside the parent. Example: parent width 1080, view width
                // 200, posX 950 is clamped to 880.
                if (posX < 0) {
                    posX = 0;
                } else if (posX > parentWidth - getWidth()) {
                    posX = parentWidth - getWidth();
                }

                if (posY < 0) {
                    posY = 0;
                } else if (posY + getHeight() > parentHeight) {
                    posY = parentHeight - getHeight();
                }

                setX(posX);
                setY(posY);

                lastRawX = touchRawX;
                lastRawY = touchRawY;
                break;
            }

            case MotionEvent.ACTION_UP:
                // A short press with little movement counts as a click
                if (System.currentTimeMillis() - pressTime < 800
                        && Math.abs(downRawX - event.getRawX()) < 10
                        && Math.abs(downRawY - event.getRawY()) < 10) {
                    // When the view is stowed, a click only brings it back out, and the listener
                    // is not called.
                    if (stowed) {
                        animateStow(false);
                    } else if (clickListener != null) {
                            clickListener.onClick("","");
                    }
                } else {
                    // A release after a drag or long press uses the view's current position to
                    // choose an edge.
                    float x = getX();
                    float y = getY();
                    flingToEdge(x, y);
                }
                break;
        }
        // Consuming every event ensures the view keeps receiving the MOVE and UP events of the
        // gesture.
        return true;
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.d("DragView", "onWindowVisibilityChanged " + visibility);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
