package com.aliyun.wuying.mobilecore.layout;

import android.content.Intent;
import android.content.IntentFilter;
import app.receiver.BatteryLevelReceiver;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.ids.ThemeConstants;
import app.secure.SecureConfigBridge;
import app.stream.AppContext;
import app.cache.SharedPrefStore;
import app.floatview2.FloatAnimEndListener;
import app.input.ScreenSizeUtil;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.sdlog.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Floating panel (inflatedView) that can be dragged and snaps to an edge when released. While
 * hidden, a dock (dockView) shows one handle on that edge. The position is kept as a ratio of free
 * space under the secure config keys "FloatViewPositionX" and "FloatViewPositionY".
 */
public class FloatView extends FrameLayout implements View.OnTouchListener, View.OnClickListener {

    /**
     * One of "left", "top", "right", "bottom" or "other", set when a drag ends. "other" matches no
     * case in showPanel, so there it only hides the handles, and also hides the panel when isHide
     * is true.
     */
    public String edgeSide = "other";

    public boolean animating = false;
    public static final int defaultState = 0;
    public View dockView;
    public View inflatedView;
    public View topHandle;
    public View bottomHandle;
    public View leftHandle;
    public View rightHandle;
    public TextView titleText;
    public TextView subtitleText;
    public ImageView iconImage;
    public CircularProgressView progressView;
    public Animation zoomAnimation;
    public ImageView keyboardButton;
    public ImageView orientationButton;
    public View.OnClickListener clickListener;
    public int lastRawX;
    public int lastRawY;
    public long downTime;
    public float downRawX;
    public float downRawY;
    public int panelWidth;
    /**
     * When true, the top limit in portrait is 0 instead of the padding inset. clampToScreen resets
     * it to false.
     */
    public boolean topHandleViewable = false;
    public boolean isStartSetKeyboardButtonVisible = false;
    public boolean adjustedForKeyboard = false;

    public final BatteryLevelReceiver batteryReceiver = new BatteryLevelReceiver();

    public FloatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * The battery shown in the float view: the sticky ACTION_BATTERY_CHANGED broadcast gives the
     * current level at once, later ones update it while the view is on screen.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDetachedFromWindow() {
        getContext().unregisterReceiver(batteryReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Returns the value passed, so it can be set inside an expression.
     */
    public static boolean setAnimating(FloatView view, boolean animating) {
        view.animating = animating;
        return animating;
    }

    public final void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflatedView = inflater.inflate(LayoutIds.floatMainLayout, this, false);
        dockView = inflater.inflate(LayoutIds.floatDockLayout, this, false);
        topHandle = dockView.findViewById(ResourceIds.floatTopHandle);
        bottomHandle = dockView.findViewById(ResourceIds.floatBottomHandle);
        leftHandle = dockView.findViewById(ResourceIds.floatLeftHandle);
        rightHandle = dockView.findViewById(ResourceIds.floatRightHandle);
        titleText = inflatedView.findViewById(ResourceIds.floatTitleText);
        subtitleText = inflatedView.findViewById(ResourceIds.floatSubtitleText);
        iconImage = inflatedView.findViewById(ResourceIds.floatIcon);
        progressView = inflatedView.findViewById(ResourceIds.floatProgress);
        // Dock clicks reach onClick's last branch, which acts only while animating is true.
        dockView.setOnClickListener(this);
        inflatedView.setOnTouchListener(this);
        // inflatedView is added first so that dockView, added later, draws above it.
        addView(inflatedView);
        addView(dockView);
        // Measured sizes and getWidth are 0 before the first layout, so the saved position can
        // only be applied after it. The listener removes itself so later layouts don't keep
        // resetting a dragged panel.
        inflatedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("UseCompatLoadingForDrawables")
            public void onGlobalLayout() {
                restorePosition();
                inflatedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        zoomAnimation = AnimationUtils.loadAnimation(getContext(), ThemeConstants.floatZoomAnim);
        zoomAnimation.setInterpolator(new LinearInterpolator());//动画变化依据线性变换
        keyboardButton = inflatedView.findViewById(ResourceIds.floatKeyboardButton);
        keyboardButton.setOnClickListener(this);
        orientationButton = inflatedView.findViewById(ResourceIds.floatOrientationButton);
        orientationButton.setOnClickListener(this);
    }

    /**
     * Posted so the change runs after the current work on the UI thread; does nothing while either
     * view is null.
     */
    public void setKeyboardButtonVisibleLater(boolean isVisible) {
        if (inflatedView != null && keyboardButton != null) {
            inflatedView.post(() -> setKeyboardButtonVisible(isVisible));
        }
    }

    /**
     * Changing visibility changes the panel's width, so the position is reapplied once the next
     * layout has measured it.
     */
    private void setKeyboardButtonVisible(boolean isVisible) {
        keyboardButton.setVisibility(isVisible ? VISIBLE : GONE);
        inflatedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("UseCompatLoadingForDrawables")
            public void onGlobalLayout() {
                restorePosition();
                inflatedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public float getFloatViewHeight() {
        return inflatedView != null ? inflatedView.getMeasuredHeight() : 0;
    }

    public void setOrientationButtonVisibleLater(boolean isVisible) {
        orientationButton.post(() -> {
            setOrientationButtonVisible(isVisible);
        });
    }

    private void setOrientationButtonVisible(boolean isVisible) {
        orientationButton.setVisibility(isVisible ? VISIBLE : GONE);
        inflatedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("UseCompatLoadingForDrawables")
            public void onGlobalLayout() {
                // panelWidth is read from the left handle only here, after layout; until this runs
                // it is 0.
                panelWidth = leftHandle.getWidth();
                hideEdgeHandles();
                restorePosition();
                inflatedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * isHide true swaps the panel for the dock and shows only the handle for edgeSide. isHide
     * false animates the panel back on screen over 200 ms, then shows it and clears animating.
     * Multi-window, portrait and landscape differ in where the padding inset applies.
     */
    public final void showPanel(boolean isHide, boolean isPortrait) {
        Log.i("FloatView", "showView: " + isHide + "  " + isPortrait);
        boolean isInMultiWindow = false;
        if (AppContext.getInstance().sessionHost != null) {
            StreamViewActivity hostWrapper = (StreamViewActivity) AppContext.getInstance().sessionHost;
            isInMultiWindow = hostWrapper.isInMultiWindow();
        }
        if (isInMultiWindow) {
            if (isHide) {
                hideEdgeHandles();
                switch (edgeSide) {
                    case "left":
                        leftHandle.setVisibility(VISIBLE);
                        dockView.setX(0);
                        dockView.setY(inflatedView.getY());
                        break;
                    case "top":
                        topHandle.setVisibility(VISIBLE);
                        dockView.setVisibility(VISIBLE);
                        dockView.setX(inflatedView.getX());
                        dockView.setY(0);
                        break;
                    case "right":
                        rightHandle.setVisibility(VISIBLE);
                        dockView.setX(getWidth() - panelWidth);
                        dockView.setY(inflatedView.getY());
                        break;
                    case "bottom":
                        bottomHandle.setVisibility(VISIBLE);
                        dockView.setVisibility(VISIBLE);
                        dockView.setX(inflatedView.getX());
                        // The dock sits one handle width plus the inset above the bottom. Example:
                        // height 2000, panelWidth 80 and padding 60 give y = 1860.
                        dockView.setY(getHeight() - panelWidth - ScreenSizeUtil.paddingPixels);
                        break;
                    default:
                        break;
                }
                inflatedView.setVisibility(GONE);
            } else {
                hideEdgeHandles();
                ObjectAnimator animator = null;
                switch (edgeSide) {
                    case "left":
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationX", 0);
                        break;
                    case "top":
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationY", 0);
                        break;
                    case "right":
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationX", getWidth() - inflatedView.getWidth());
                        break;
                    case "bottom":
                        // Example: height 2000, a panel 150 tall and padding 60 give a final
                        // translationY of 1790.
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationY", getHeight() - inflatedView.getHeight() - ScreenSizeUtil.paddingPixels);
                        break;
                    default:
                        break;
                }
                if (animator != null) {
                    animator.setDuration(200);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                            inflatedView.setVisibility(VISIBLE);
                        }
                    });
                    animator.start();
                }
            }
        } else if (isPortrait) {
            if (isHide) {
                hideEdgeHandles();
                switch (edgeSide) {
                    case "left":
                        leftHandle.setVisibility(VISIBLE);
                        dockView.setX(0);
                        dockView.setY(inflatedView.getY());
                        break;
                    case "top":
                        topHandle.setVisibility(VISIBLE);
                        dockView.setVisibility(VISIBLE);
                        dockView.setX(inflatedView.getX());
                        // With topHandleViewable the dock may sit at the very top; otherwise it
                        // stays below the inset.
                        if (topHandleViewable)
                            dockView.setY(0);
                        else
                            dockView.setY(ScreenSizeUtil.paddingPixels);
                        break;
                    case "right":
                        rightHandle.setVisibility(VISIBLE);
                        dockView.setX(getWidth() - panelWidth);
                        dockView.setY(inflatedView.getY());
                        break;
                    case "bottom":
                        bottomHandle.setVisibility(VISIBLE);
                        dockView.setVisibility(VISIBLE);
                        dockView.setX(inflatedView.getX());
                        dockView.setY(getHeight() - panelWidth - ScreenSizeUtil.paddingPixels);
                        break;
                    default:
                        break;
                }
                inflatedView.setVisibility(GONE);
            } else {
                hideEdgeHandles();

                ObjectAnimator animator = null;
                switch (edgeSide) {
                    case "left":
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationX", 0);
                        break;
                    case "top":
                        if (topHandleViewable) {
                            animator = ObjectAnimator.ofFloat(inflatedView, "translationY", 0);
                        } else {
                            animator = ObjectAnimator.ofFloat(inflatedView, "translationY", ScreenSizeUtil.paddingPixels);
                        }
                        break;
                    case "right":
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationX", getWidth() - inflatedView.getWidth());
                        break;
                    case "bottom":
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationY", getHeight() - inflatedView.getHeight() - ScreenSizeUtil.paddingPixels);
                        break;
                    default:
                        break;
                }
                if (animator != null) {
                    animator.setDuration(200);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                            inflatedView.setVisibility(VISIBLE);
                        }
                    });
                    animator.start();
                }
            }
        } else {
            if (isHide) {
                hideEdgeHandles();
                switch (edgeSide) {
                    case "left":
                        leftHandle.setVisibility(VISIBLE);
                        dockView.setX(ScreenSizeUtil.paddingPixels);
                        dockView.setY(inflatedView.getY());
                        break;
                    case "top":
                        topHandle.setVisibility(VISIBLE);
                        dockView.setVisibility(VISIBLE);
                        dockView.setX(inflatedView.getX());
                        dockView.setY(0);
                        break;
                    case "right":
                        rightHandle.setVisibility(VISIBLE);
                        dockView.setX(getWidth() - panelWidth - ScreenSizeUtil.paddingPixels);
                        dockView.setY(inflatedView.getY());
                        break;
                    case "bottom":
                        bottomHandle.setVisibility(VISIBLE);
                        dockView.setVisibility(VISIBLE);
                        dockView.setX(inflatedView.getX());
                        dockView.setY(getHeight() - bottomHandle.getMeasuredHeight());
                        break;
                    default:
                        break;
                }
                inflatedView.setVisibility(GONE);
            } else {
                hideEdgeHandles();
                ObjectAnimator animator = null;
                switch (edgeSide) {
                    case "left":
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationX", ScreenSizeUtil.paddingPixels);
                        break;
                    case "top":
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationY", 0);
                        break;
                    case "right":
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationX", getWidth() - inflatedView.getWidth() - ScreenSizeUtil.paddingPixels);
                        break;
                    case "bottom":
                        animator = ObjectAnimator.ofFloat(inflatedView, "translationY", getHeight() - inflatedView.getHeight());
                        break;
                    default:
                        break;
                }
                if (animator != null) {
                    animator.setDuration(200);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                            inflatedView.setVisibility(VISIBLE);
                        }
                    });
                    animator.start();
                }
            }
        }
    }

    public final void hideEdgeHandles() {
        if (leftHandle != null) {
            leftHandle.setVisibility(GONE);
        }
        if (rightHandle != null) {
            rightHandle.setVisibility(GONE);
        }
        if (topHandle != null) {
            topHandle.setVisibility(GONE);
        }
        if (bottomHandle != null) {
            bottomHandle.setVisibility(GONE);
        }
    }

    public void restorePosition() {
        float x, y;

        if (AppContext.getInstance().streamActivity != null) {
            String xRatio = SecureConfigBridge.getSecureConfig("FloatViewPositionX");
            String yRatio = SecureConfigBridge.getSecureConfig("FloatViewPositionY");

            // A missing or negative ratio falls through to the default centred position. A value
            // that is not a number makes Float.parseFloat throw NumberFormatException.
            if (!xRatio.isEmpty() && !yRatio.isEmpty() && !xRatio.contains("-") && !yRatio.contains("-")) {
                float xPercent = Float.parseFloat(xRatio);
                float yPercent = Float.parseFloat(yRatio);
                // Ratios are applied to the space left after the panel's measured size. Example:
                // width 1080, panel 300 wide and ratio 0.5 give x = 780 * 0.5 = 390.
                float xRange = getWidth() - inflatedView.getMeasuredWidth();
                float yRange = getHeight() - inflatedView.getMeasuredHeight();
                x = xRange * xPercent;
                y = yRange * yPercent;
                boolean isInMultiWindow = false;
                if (AppContext.getInstance().sessionHost != null) {
                    StreamViewActivity hostWrapper = (StreamViewActivity) AppContext.getInstance().sessionHost;
                    isInMultiWindow = hostWrapper.isInMultiWindow();
                }
                // In multi-window the panel's bottom is kept above the inset before the
                // orientation clamp runs.
                if (isInMultiWindow) {
                    if (y > getHeight() - ScreenSizeUtil.paddingPixels - inflatedView.getMeasuredHeight()) {
                        y = getHeight() - ScreenSizeUtil.paddingPixels - inflatedView.getMeasuredHeight();
                    }
                }
                // Portrait clamps only y to [padding, yRange - padding]; landscape clamps only x,
                // the axis that carries the inset in that orientation.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (y < ScreenSizeUtil.paddingPixels) y = ScreenSizeUtil.paddingPixels;
                    else if (y > yRange - ScreenSizeUtil.paddingPixels) y = yRange - ScreenSizeUtil.paddingPixels;
                } else {
                    if (x < ScreenSizeUtil.paddingPixels) x = ScreenSizeUtil.paddingPixels;
                    else if (x > xRange - ScreenSizeUtil.paddingPixels) x = xRange - ScreenSizeUtil.paddingPixels;

                }
                inflatedView.setX(x);
                inflatedView.setY(y);
                Log.i("FloatView", "Config set position: {" + x + ", " + y + "}");
                return;
            }
        }

        // The default spot is centred across ScreenSizeUtil's short side in portrait or long side
        // in landscape, not across this view's width. Example: short side 1080 and a panel 300
        // wide give x = 390. Negative results are raised to 0, and the default is saved at once.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            x = ScreenSizeUtil.shortSide / 2.0F - inflatedView.getMeasuredWidth() / 2.0F;//水平居中
            y = ScreenSizeUtil.paddingPixels;
        } else {
            x = ScreenSizeUtil.longSide / 2.0F - inflatedView.getMeasuredWidth() / 2.0F;
            y = 0;
        }
        inflatedView.setY(y < 0 ? 0 : y);
        inflatedView.setX(x < 0 ? 0 : x);
        Log.i("FloatView", "Config set position: {" + x + ", " + y + "}");
        savePosition();
    }

    /**
     * Resets topHandleViewable and pushes the panel back below the top limit: 0 in landscape, the
     * padding inset otherwise. The dock follows only while the top handle is showing.
     */
    public void clampToScreen() {
        if (this.inflatedView == null || this.topHandle == null) return;
        if (dockView == null) return;
        if (AppContext.getInstance().sessionHost == null) return;
        topHandleViewable = false;
        if (((StreamViewActivity) AppContext.getInstance().sessionHost).isLandscape()) {
            if (this.inflatedView.getY() < 0) {
                this.inflatedView.setY(0);
                if (this.topHandle.getVisibility() == View.VISIBLE)
                    dockView.setY(0);
            }
        } else {
            if (this.inflatedView.getY() < ScreenSizeUtil.paddingPixels) {
                this.inflatedView.setY(ScreenSizeUtil.paddingPixels);
                if (this.topHandle.getVisibility() == View.VISIBLE && dockView.getY() < ScreenSizeUtil.paddingPixels)
                    dockView.setY(ScreenSizeUtil.paddingPixels);
            }
        }
    }

    /**
     * Screen coordinates, built from the laid-out width and height rather than the measured ones.
     */
    public Rect getFloatPosition() {
        int[] location = new int[2];
        inflatedView.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + inflatedView.getWidth();
        int bottom = top + inflatedView.getHeight();
        return new Rect(left, top, right, bottom);
    }

    /**
     * Computes the y the panel would get in portrait from the saved ratio, using the long side as
     * the portrait height whatever the current orientation is. Falls back to the current y when
     * the ratio is empty or negative.
     */
    public float getPortraitTRealY() {
        String yRatio = SecureConfigBridge.getSecureConfig("FloatViewPositionY");
        float y = inflatedView.getY();
        if (!yRatio.isEmpty() && !yRatio.contains("-")) {
            float yPercent = Float.parseFloat(yRatio);
            float yRange = ScreenSizeUtil.longSide - inflatedView.getMeasuredHeight();
            y = yRange * yPercent;
            if (y < ScreenSizeUtil.paddingPixels) y = ScreenSizeUtil.paddingPixels;
            else if (y > yRange - ScreenSizeUtil.paddingPixels)
                y = yRange - ScreenSizeUtil.paddingPixels;
        }
        return y;
    }

    /**
     * Returns the panel's y, not this container's, so any caller of getY sees where the panel is
     * inside the overlay.
     */
    @Override
    public float getY() {
        return inflatedView.getY();
    }

    public float savedRatio = -1f;

    // Stores the position as a ratio of the free space so it survives size changes
    public final void savePosition() {
        if (AppContext.getInstance().streamActivity != null) {
            if (inflatedView == null) return;
            int windowWidth = getWidth() - inflatedView.getMeasuredWidth();
            int windowHeight = getHeight() - inflatedView.getMeasuredHeight();
            float x = inflatedView.getX();
            float y = inflatedView.getY();
            // Saving is skipped when there is no free space, since the division would give
            // infinity or NaN. It is also skipped when the panel sits at a negative position, such
            // as after a snap that slid it past the left or top edge, so an off-screen spot is
            // never stored.
            if (windowWidth > 0 && windowHeight > 0 && x >= 0 && y >= 0) {
                // Ratio of the free space, rounded half-up to three decimals. Example: x = 390
                // with 1080 - 300 = 780 free gives 0.5.
                float xP = new BigDecimal(x / windowWidth).setScale(3, RoundingMode.HALF_UP).floatValue();
                float yP = new BigDecimal(y / windowHeight).setScale(3, RoundingMode.HALF_UP).floatValue();
                Log.i("FloatView", "save position: {" + x + ", " + y + "}{ " + xP + " ," + yP + " } ");
                // Positions clamped to the padding inset are stored as exactly 0 or 1, so a
                // restore lands on the edge and is then clamped back to the inset. Example: with
                // padding 60 in portrait, y = 60 is saved as 0, restored as 0 and raised to 60.
                // The exact float comparison works because the drag clamps assign these integer
                // values directly.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (y == ScreenSizeUtil.paddingPixels) {
                        yP = 0;
                    } else if (y == windowHeight - ScreenSizeUtil.paddingPixels) {
                        yP = 1;
                    }
                } else {
                    if (x == ScreenSizeUtil.paddingPixels) {
                        xP = 0;
                    } else if (x == windowWidth - ScreenSizeUtil.paddingPixels) {
                        xP = 1;
                    }
                }
                SecureConfigBridge.putSecureConfig("FloatViewPositionX", Float.toString(xP));
                SecureConfigBridge.putSecureConfig("FloatViewPositionY", Float.toString(yP));
            }
        }
    }

    /**
     * Any size change, such as rotation or a multi-window resize, re-places the panel from the
     * saved ratio.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        restorePosition();
    }

    /**
     * Shared by the drag snap and onConfigurationChanged. showPanel uses its own local animators,
     * which this field does not reach.
     */
    public ObjectAnimator animator = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("FloatView", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        savedRatio = -1;
        if (inflatedView == null) return;
        // Stops a running snap so it no longer moves the panel, then shows the panel and re-places
        // it from the saved ratio.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        inflatedView.setVisibility(VISIBLE);
        hideEdgeHandles();
        restorePosition();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Log.i("FloatView", "onDraw: ");
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // 触摸屏幕时刻
            case MotionEvent.ACTION_DOWN:
                downRawX = motionEvent.getRawX();
                downRawY = motionEvent.getRawY();
                lastRawX = (int) downRawX;
                lastRawY = (int) downRawY;
                downTime = System.currentTimeMillis();
                break;
            // 触摸并移动时刻
            case MotionEvent.ACTION_MOVE: {
                // Movement is the delta from the last raw screen position, so moving the panel
                // doesn't shift the reference. The result is first kept inside this view, then
                // narrowed by the inset for the current mode.
                int dx = (int) (motionEvent.getRawX() - lastRawX);
                int dy = (int) (motionEvent.getRawY() - lastRawY);

                int left = (int) Math.max(0, Math.min(inflatedView.getX() + dx, getWidth() - inflatedView.getMeasuredWidth()));
                int top = (int) Math.max(0, Math.min(inflatedView.getY() + dy, getHeight() - inflatedView.getMeasuredHeight()));
                Log.i("FloatView", "ACTION_MOVE " + left + "   " + top);
                Log.i("FloatView", "inflatedView size " + inflatedView.getMeasuredWidth() + "   " + inflatedView.getMeasuredHeight());
                boolean isInMultiWindow = false;
                if (AppContext.getInstance().streamActivity != null) {
                    if (AppContext.getInstance().sessionHost != null) {
                        isInMultiWindow = ((StreamViewActivity) AppContext.getInstance().sessionHost).isInMultiWindow();
                    }
                    if (isInMultiWindow) {
                        if (top > getHeight() - ScreenSizeUtil.paddingPixels - inflatedView.getMeasuredHeight()) {
                            top = getHeight() - ScreenSizeUtil.paddingPixels - inflatedView.getMeasuredHeight();
                        }
                    } else {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            if (topHandleViewable) {
                                if (top < 0) top = 0;
                                if (top < ScreenSizeUtil.paddingPixels) {
                                    setVisibility(GONE);
                                    setVisibility(VISIBLE);
                                }
                            } else {
                                if (top < ScreenSizeUtil.paddingPixels) top = ScreenSizeUtil.paddingPixels;
                            }
                            if (top > getHeight() - ScreenSizeUtil.paddingPixels - inflatedView.getMeasuredHeight()) {
                                top = getHeight() - ScreenSizeUtil.paddingPixels - inflatedView.getMeasuredHeight();
                            }
                        } else {
                            if (left > getWidth() - ScreenSizeUtil.paddingPixels - inflatedView.getMeasuredWidth()) {
                                left = getWidth() - ScreenSizeUtil.paddingPixels - inflatedView.getMeasuredWidth();
                            }
                            if (left < ScreenSizeUtil.paddingPixels) left = ScreenSizeUtil.paddingPixels;
                        }
                    }
                }
                // The position is saved on every move event, not only on release.
                savedRatio = -1;
                inflatedView.setX(left);
                inflatedView.setY(top);
                savePosition();
                lastRawX = (int) motionEvent.getRawX();
                lastRawY = (int) motionEvent.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP:
                // A release within 800 ms and less than 10 pixels from the down point on both axes
                // counts as a tap and goes to clickListener. Anything else is the end of a drag
                // and snaps.
                if (System.currentTimeMillis() - downTime < 800 && Math.abs(downRawX - motionEvent.getRawX()) < 10 && Math.abs(downRawY - motionEvent.getRawY()) < 10) {
                    if (clickListener != null) {
                        clickListener.onClick(view);
                    }
                } else {
                    float left = inflatedView.getX();
                    float top = inflatedView.getY();
                    boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    boolean isInMultiWindow = false;
                    if (AppContext.getInstance().sessionHost != null) {
                        StreamViewActivity hostWrapper = (StreamViewActivity) AppContext.getInstance().sessionHost;
                        isInMultiWindow = hostWrapper.isInMultiWindow();
                    }
                    Rect rect = new Rect((int) left, (int) top, (int) left + inflatedView.getMeasuredWidth(), (int) top + inflatedView.getMeasuredHeight());
                    if (animator != null) {
                        animator.cancel();
                        animator = null;
                    }
                    // In multi-window or portrait, left and right snaps slide the panel completely
                    // off that side, while top and bottom keep it on screen inside the padding
                    // inset; landscape does the opposite. The checks run in order, so near a
                    // corner left wins over top, and top wins over right.
                    if (isInMultiWindow || isPortrait) {
                        int halfWidth = inflatedView.getMeasuredWidth() / 2;
                        int halfHeight;
                        if (topHandleViewable)
                            halfHeight = inflatedView.getMeasuredHeight() / 2;
                        else
                            halfHeight = inflatedView.getMeasuredHeight() / 2 + ScreenSizeUtil.paddingPixels;
                        // An edge is chosen when the panel is within half its size of it. Example:
                        // a panel 200 wide with left at 80 is under 100, so it snaps left with a
                        // translationX target of -(80 + 200) = -280.
                        if (rect.left < halfWidth) {
                            edgeSide = "left";
                            animator = ObjectAnimator.ofFloat(inflatedView, "translationX", -rect.right);
                        } else if (rect.top < halfHeight) {
                            edgeSide = "top";
                            animator = ObjectAnimator.ofFloat(inflatedView, "translationY", topHandleViewable ? 0 : ScreenSizeUtil.paddingPixels);
                        } else if (rect.right > getWidth() - halfWidth) {
                            edgeSide = "right";
                            animator = ObjectAnimator.ofFloat(inflatedView, "translationX", getWidth());
                        } else if (rect.bottom > getHeight() - halfHeight) {
                            edgeSide = "bottom";
                            animator = ObjectAnimator.ofFloat(inflatedView, "translationY", getHeight() - inflatedView.getMeasuredHeight() - ScreenSizeUtil.paddingPixels);
                        } else {
                            edgeSide = "other";
                        }
                    } else {
                        int halfWidth = inflatedView.getMeasuredWidth() / 2 + ScreenSizeUtil.paddingPixels;
                        int halfHeight = inflatedView.getMeasuredHeight() / 2;
                        if (rect.left < halfWidth) {
                            edgeSide = "left";
                            animator = ObjectAnimator.ofFloat(inflatedView, "translationX", ScreenSizeUtil.paddingPixels);
                        } else if (rect.top < halfHeight) {
                            edgeSide = "top";
                            animator = ObjectAnimator.ofFloat(inflatedView, "translationY", -inflatedView.getMeasuredHeight());
                        } else if (rect.right > getWidth() - halfWidth) {
                            edgeSide = "right";
                            animator = ObjectAnimator.ofFloat(inflatedView, "translationX", getWidth() - inflatedView.getMeasuredWidth() - ScreenSizeUtil.paddingPixels);
                        } else if (rect.bottom > getHeight() - halfHeight) {
                            edgeSide = "bottom";
                            animator = ObjectAnimator.ofFloat(inflatedView, "translationY", getHeight());
                        } else {
                            edgeSide = "other";
                        }
                    }
                    if (animator != null) {
                        animator.setDuration(200);
                        animator.addListener(new FloatAnimEndListener(this, isPortrait));
                        animator.start();
                    }
                    break;
                }
        }
        // Consuming every event is what keeps MOVE and UP arriving after DOWN.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.floatKeyboardButton) {
            StreamMenuUtil.vibrateFeedback();
            if (AppContext.getInstance().sessionHost != null) {
                StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
                StreamView streamView = streamViewActivity.streamView;
                if (streamView != null) {
                    if (streamView.isSoftKeyBoardDisplay()) {
                        streamViewActivity.streamView.hideSoftKeyBoard();
                    } else {
                        streamViewActivity.setKeyboardActive(true);
                        streamViewActivity.menuController.hideMenu();
                        streamViewActivity.streamView.showSoftKeyBoard();
                        streamViewActivity.softKeyboardRequested = true;
                    }
                }
            }
        } else if (v.getId() == ResourceIds.floatOrientationButton) {
            StreamMenuUtil.vibrateFeedback();
            if (AppContext.getInstance().sessionHost != null) {
                StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
                // Stores 1 when switching to portrait and 2 when switching to landscape, after
                // clearing allowSensorOrientation.
                streamViewActivity.allowSensorOrientation = false;
                if (streamViewActivity.isLandscape()) {
                    SharedPrefStore.getInstance().putInt2("screen_orientation", 1);
                    WyTraceMgr.addTrace("SwitchToPortrait", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch",
                            "form value: " + (ScreenSizeUtil.isTablet() ? "pad" : "phone"));
                    streamViewActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    SharedPrefStore.getInstance().putInt2("screen_orientation", 2);
                    WyTraceMgr.addTrace("SwitchToLandscape", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch",
                            "form value: " + (ScreenSizeUtil.isTablet() ? "pad" : "phone"));
                    streamViewActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        } else if (animating) {
            // A dock click slides the panel back only while animating is true; the slide-back end
            // listener clears it.
            showPanel(false, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }


    /**
     * This listener gets the taps detected in onTouch on the panel; it is separate from View's own
     * setOnClickListener.
     */
    public void setMyOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
