/*
 * Shows a top-of-screen notification card with title, time and content text. The constructor
 * inflates the layout and sizes the body by device type and orientation. onConfigurationChanged
 * re-aligns and re-pads the root when the orientation changes. The card leaves by an upward swipe
 * or by dismiss(), which slides it up and hides the root layout. updateTimeText turns the age of
 * timestamp into a relative label, falling back to the setTime text for the first minute.
 */
package com.aliyun.wuying.mobilecore.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.input.ScreenSizeUtil;

import app.ids.LayoutIds;
import app.ids.ResourceIds;

public class NotificationView extends ConstraintLayout {
    public LinearLayout rootLayout;
    public LinearLayout bodyLayout;
    public Handler handler;
    public Runnable dismissRunnable;
    public TextView titleView;
    public TextView timeView;
    public TextView contentView;
    public long timestamp;
    public String timeText;
    public int orientation;
    public boolean animating;

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        timeText = "";
        // -1 matches no real orientation, so the first configuration change always applies
        // alignment and padding.
        orientation = -1;
        animating = false;
        initViews();
    }

    public String getContent() {
        return contentView.getText().toString();
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            // Tablets and landscape screens place the card at the right, with paddingPixels added
            // to the right padding; phones in portrait center it and use paddingPixels as the top
            // padding instead.
            if (ScreenSizeUtil.isTablet() || orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rootLayout.setGravity(Gravity.RIGHT);
                rootLayout.setPadding(ScreenSizeUtil.dpToPx(13.0F), ScreenSizeUtil.dpToPx(13.0F), ScreenSizeUtil.paddingPixels + ScreenSizeUtil.dpToPx(13.0F), 0);
            } else {
                rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                rootLayout.setPadding(ScreenSizeUtil.dpToPx(13.0F), ScreenSizeUtil.paddingPixels, ScreenSizeUtil.dpToPx(13.0F), 0);
            }
        }
    }

    public void setContent(String text) {
        contentView.setText(text);
    }

    public void setTime(String time) {
        timeText = time;
        timeView.setText(timeText);
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    /**
     * Cancels any pending auto-dismiss runnable first so it cannot fire after this slide. The view
     * ends translated 500 px up with rootLayout gone, so showing it again needs both undone.
     */
    public void dismiss() {
        animating = false;
        if (dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
            dismissRunnable = null;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0f, -500f);
        animator.setDuration(300);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                rootLayout.setVisibility(GONE);
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    public final void initViews() {
        ViewGroup.inflate(getContext(), LayoutIds.notification, this);
        rootLayout = findViewById(ResourceIds.notificationRoot);
        bodyLayout = findViewById(ResourceIds.notificationBody);
        titleView = findViewById(ResourceIds.notificationTitle);
        timeView = findViewById(ResourceIds.notificationTime);
        contentView = findViewById(ResourceIds.content);
        int width;
        // Same split as onConfigurationChanged: a fixed 350 dp card, or the short screen side
        // minus 26 dp, which matches the 13 dp padding on each side.
        if (ScreenSizeUtil.isTablet() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = ScreenSizeUtil.dpToPx(350.0F);
        } else {
            width = ScreenSizeUtil.shortSide - ScreenSizeUtil.dpToPx(26.0F);
        }
        // The width is written into the body's layout params, and that same params object is then
        // set on this view.
        ViewGroup.LayoutParams layoutParams = bodyLayout.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = width;
        }
        this.setLayoutParams(layoutParams);
        setOnTouchListener(new OnTouchListener() {
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_DOWN:
                    downY = e.getY();
                    break;
                // Only the distance between down and up counts; the card does not follow the
                // finger during MOVE. Lifting more than about 33.3 px above the down point
                // dismisses and consumes the event; anything else animates translationY back to 0
                // and lets the event through.
                case MotionEvent.ACTION_UP:
                    float offsetY = e.getY() - downY;
                    if (offsetY < -33.333332F) {
                        dismiss();
                        return true;
                    } else {
                        animate().translationY(0).setDuration(300).start();
                    }
                    break;
                default:
                    break;
                }
                return false;
            }
        });
    }

    /**
     * timestamp must be in epoch milliseconds, as it is compared with currentTimeMillis. Examples:
     * an age of 150000 ms gives 2分钟前, 7200000 ms gives 2小时前, 90000000 ms gives 1天前.
     */
    public final void updateTimeText() {
        long t = System.currentTimeMillis() - timestamp;
        String text;
        if (t < 60000) {
            text = timeText;
        } else if (t < 3600000) {
            text = (int)(t / 60000) + "分钟前";
        } else if (t < 86400000) {
            int hours = (int)(t / 3600000);
            switch (hours) {
            case 1:
                text = "1小时前";
                break;
            case 2:
                text = "2小时前";
                break;
            default:
                text = hours + "小时前";
                break;
            }
        } else {
            text = (int)(t / 86400000) + "天前";
        }
        timeView.setText(text);
    }
}
