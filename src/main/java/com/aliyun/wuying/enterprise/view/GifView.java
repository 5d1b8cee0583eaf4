/*
 * Plays a GIF decoded from a raw resource chosen by a styled attribute, using the Movie decoder on
 * a software layer. onMeasure fits the movie into the available space with a uniform scale that
 * only ever shrinks it, and onLayout centres it. onDraw sets the frame time from elapsed uptime
 * and then draws. While the view is unpaused and visible, each draw schedules the next one,
 * forming the animation loop; the visibility callbacks update the visible flag that gates this
 * loop.
 */
package com.aliyun.wuying.enterprise.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.aliyun.wuying.enterprise.R;

import framework.base.app.core.Styleable;

public class GifView extends View {
    // Constants
    public final int defaultDuration = 500;

    // View resources
    public int resourceId;
    public Movie movie;

    // Layout properties
    public int currentTime;
    public float scale;
    public int movieWidth;
    public int movieHeight;
    public float offsetX;
    public float offsetY;

    // Status flags
    public volatile boolean paused;
    public boolean visible = true;

    // Timing status
    public long startTime;

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public final void init(Context context, AttributeSet attrs, int defStyle) {
        // Setup rendering configs
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Read attributes: index 0 is the gif resource, index 1 the paused flag
        final TypedArray arr = context.obtainStyledAttributes(attrs, Styleable.GifView, defStyle, R.style.Widget_GifView);
        // -1 means no gif attribute was given, in which case movie stays null and nothing is
        // drawn.
        resourceId = arr.getResourceId(0, -1);
        paused = arr.getBoolean(1, false);
        arr.recycle();

        // Load gif resource
        if (resourceId != -1) {
            // The stream is closed in finally even if decoding throws, and any error on close is
            // ignored.
            final InputStream in = context.getResources().openRawResource(resourceId);
            try {
                movie = Movie.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Feed redraw event for smooth animation if and only if view is currently visible
     */
    public final void scheduleRedraw() {
        // On API 16 and above, the redraw is posted for the next animation frame; older versions
        // invalidate directly.
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    /**
     * Invalidates only when the state actually changes, so the frozen frame is drawn once more.
     */
    public void pause() {
        if (!paused) {
            paused = true;
            invalidate();
        }
    }

    public final void updateTime() {
        final long now = SystemClock.uptimeMillis();
        // A startTime of 0 means playback has not begun, so the first call sets the starting
        // point.
        if (startTime == 0) {
            startTime = now;
        }
        final int duration = (movie == null) ? 0 : movie.duration();
        // A zero duration, or a missing movie, falls back to 500 ms so the modulo never divides by
        // zero. Example: duration 1200 ms with 3000 ms elapsed gives currentTime 600.
        final int dur = duration == 0 ? defaultDuration : duration;
        currentTime = (int) ((now - startTime) % dur);
    }

    public final void drawMovie(Canvas canvas) {
        if (movie != null) {
            movie.setTime(currentTime);
        }
        canvas.save();
        // The canvas is scaled, so the offsets are divided by scale to land at the intended
        // pixels. Example: scale 0.5 and offset 100 draw at 200 in scaled units, which is 100 on
        // screen.
        canvas.scale(scale, scale);
        if (movie != null) {
            movie.draw(canvas, offsetX / scale, offsetY / scale);
        }
        canvas.restore();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // calculate offsets X and Y
        offsetX = (getWidth() - movieWidth) / 2f;
        offsetY = (getHeight() - movieHeight) / 2f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            float widthScale;
            float heightScale;

            if (widthSpecMode == MeasureSpec.UNSPECIFIED) {
                widthScale = 1f;
            } else {
                // The scale only shrinks the movie to fit, and EXACTLY and AT_MOST are handled the
                // same way. Example: a 800x300 movie in a 400x600 spec gives widthScale 2 and
                // heightScale 1. That makes scale 0.5, and the measured size is 400x150.
                widthScale = (movie.width() > widthSpecSize) ? movie.width() * 1f / widthSpecSize : 1f;
            }

            if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
                heightScale = 1f;
            } else {
                heightScale = (movie.height() > heightSpecSize) ? movie.height() * 1f / heightSpecSize : 1f;
            }

            // calculate appropriate uniform scale
            scale = 1f / Math.max(widthScale, heightScale);

            // register actual view render dimensions based on content and layout parameters
            movieWidth = (int) (movie.width() * scale);
            movieHeight = (int) (movie.height() * scale);
            setMeasuredDimension(movieWidth, movieHeight);
        } else {
            // Without a movie, the view takes its suggested minimum size.
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (movie != null) {
            // When paused, the frame at the frozen currentTime is drawn, and no further redraw is
            // scheduled.
            if (!paused) {
                updateTime();
                drawMovie(canvas);
                scheduleRedraw();
            } else {
                drawMovie(canvas);
            }
        }
    }
}
