/*
 * Plays an animated GIF from the raw resource named by the gifSrc attribute, shrunk to fit its
 * measure spec and centered. onMeasure picks the scale, onLayout turns leftover space into
 * centering offsets, and onDraw picks the frame from elapsed uptime and draws it through
 * drawMovie. While not paused, each draw requests the next through invalidateIfVisible. The
 * animation therefore runs only while the visible flag is true. The visibility and screen
 * callbacks keep that flag current and restart the loop.
 */
package com.aliyun.wuying.mobilecore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import app.ids.ExtraResourceIds;
import sdk.cloud.mobile.res.ids.StyleableIds;

/**
 * 支持GIF动画的View.
 */
public class GifView extends View {
    /**
     * Null when no gifSrc is given or decoding yields nothing; the view then measures to its
     * minimum size and draws nothing.
     */
    public Movie movie;
    /**
     * Uptime of the first animated draw, with zero meaning not started. It is never reset, so
     * after resuming from paused the frame follows total elapsed time rather than continuing where
     * it stopped.
     */
    public long movieStartTime;
    public int currentTime;
    public float scale;
    public int scaledWidth;
    public int scaledHeight;
    /** 平移距离，使GIF动画居中 */
    public float offsetX;
    public float offsetY;
    public volatile boolean paused;
    /**
     * 是否可见。
     */
    public boolean visible = true;

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * postInvalidateOnAnimation schedules a redraw for the next display frame, which is what keeps
     * the animation loop going.
     */
    public final void invalidateIfVisible() {
        if (visible) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * 初始化
     */
    public final void init(Context context, AttributeSet attrs, int defStyle) {
        // 关闭硬件加速
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.attrs, defStyle, ExtraResourceIds.gifViewStyle);
        int resId = ta.getResourceId(StyleableIds.gifSrc, -1);
        paused = ta.getBoolean(StyleableIds.paused, false);
        ta.recycle();

        // -1 is the fallback getResourceId returns when the attribute is missing.
        if (resId != -1) {
            try (InputStream is = context.getResources().openRawResource(resId)) {
                movie = Movie.decodeStream(is);
            } catch (IOException ignored) {
                // A failed close does not affect the decoded movie.
            }
        }
    }

    /**
     * The canvas is scaled, so pixel offsets are divided by scale to land in scaled coordinates;
     * for example scale 0.5 and offsetX 100 give a draw x of 200.
     */
    public final void drawMovie(Canvas canvas) {
        if (movie != null) {
            movie.setTime(currentTime);
        }
        canvas.save();
        canvas.scale(scale, scale);
        if (movie != null) {
            movie.draw(canvas, offsetX / scale, offsetY / scale);
        }
        canvas.restore();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }

        if (paused) {
            drawMovie(canvas);
        } else {
            long curTime = SystemClock.uptimeMillis();
            if (movieStartTime == 0) {
                movieStartTime = curTime;
            }
            int movieDuration = movie == null ? 0 : movie.duration();
            // A zero duration would make the modulo below divide by zero, so a 500 ms cycle is
            // used instead.
            if (movieDuration == 0) {
                movieDuration = 500;
            }
            // Example: duration 1000, start 5000 and now 7300 give frame time 2300 % 1000 = 300.
            currentTime = (int) ((curTime - movieStartTime) % movieDuration);
            drawMovie(canvas);
            invalidateIfVisible();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Uses the scaled size from the last measure; the offsets are zero when the view is laid
        // out at exactly its measured size.
        offsetX = ((getWidth() - scaledWidth) / 2f);
        offsetY = ((getHeight() - scaledHeight) / 2f);
        visible = getVisibility() == VISIBLE;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
            return;
        }

        // 根据视图会指定的大小计算缩放比例。使GIF能够完整地显示在区域内，并保持原图能完整显示的前提下缩放。
        int movieWidth = movie.width();
        int movieHeight = movie.height();
        float scaleW = 1;
        float scaleH = 1;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (movieWidth > maximumWidth) {
                scaleW = (float) movieWidth / (float) maximumWidth;
            }
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (movieHeight > maximumHeight) {
                scaleH = (float) movieHeight / (float) maximumHeight;
            }
        }
        // Only shrinks: each ratio is at least 1, so scale never exceeds 1. Example: an 800x600
        // movie with a width limit of 400 and height limit of 600 gives scaleW 2, scaleH 1, scale
        // 0.5 and a measured 400x300.
        float scale = 1f / Math.max(scaleW, scaleH);
        this.scale = scale;
        scaledWidth = (int) (movieWidth * scale);
        scaledHeight = (int) (movieHeight * scale);
        setMeasuredDimension(scaledWidth, scaledHeight);
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState == SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }
}
