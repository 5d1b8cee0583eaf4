/*
 * Plays a GIF raw resource with android.graphics.Movie on a software layer, scaled down to fit the
 * measure spec and centred in the view. init reads the resource id and the initial paused flag and
 * decodes the movie. Each onDraw works out the current frame time from uptime, modulo the movie
 * duration, draws it and, unless paused, schedules the next frame. That redraw loop runs only
 * while the visibility, window and screen callbacks keep the visible flag true.
 */
package com.aliyun.wuying.enterprise.streamview.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.aliyun.wuying.enterprise.R;

import shared.base.app.core.Styleables;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

    public int gifResId;
    public Movie movie;
    /**
     * Loop length used when the movie has no duration, so the modulo below never divides by zero.
     */
    public final int defaultDurationMs = 500;
    /**
     * Zero means playback has not started yet; the first frame records the uptime here.
     */
    public long startTime;
    /**
     * Position within the current loop, in milliseconds.
     */
    public int currentTime;
    /**
     * The width of the displayed GIF, scaled if necessary.
     */
    public int scaledWidth;
    public int scaledHeight;
    /**
     * Reciprocal of the larger shrink ratio; at most 1, so the GIF is never enlarged.
     */
    public float scale;
    /**
     * The distance from the left edge to draw the scaled GIF.
     */
    public float offsetX;
    /**
     * The distance from the top edge to draw the scaled GIF.
     */
    public float offsetY;

    public boolean visible = true;

    public volatile boolean paused;

    public GifView(Context context, AttributeSet attrs) {
        // Passes -1 as the default style attribute.
        this(context, attrs, -1);
    }

    public GifView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context, attrs, style);
    }

    public final void init(Context context, AttributeSet attrs, int defaultStyle) {

        // Movie drawing needs a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.gifViewAttrs, defaultStyle, R.style.Widget_GifView);
        // Index 0 is the GIF resource and index 1 the paused flag; without a resource the id stays
        // -1 and nothing is decoded.
        gifResId = typedArray.getResourceId(0, -1);
        paused = typedArray.getBoolean(1, false);
        typedArray.recycle();

        if (gifResId != -1) {
            try (InputStream is = context.getResources().openRawResource(gifResId)) {
                movie = Movie.decodeStream(is);
            } catch (IOException ignored) {
                // Closing the raw resource stream failed; the decoded movie is still usable.
            }
        }

    }

    public final void postInvalidateIfVisible() {
        if (visible) {
            postInvalidateOnAnimation();
        }
    }

    public void pause() {
        if (!paused) {
            paused = true;
            invalidate();
        }
    }

    public final void updateFrameTime() {
        long uptimeMillis = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = uptimeMillis;
        }

        int duration = movie == null ? 0 : movie.duration();
        if (duration == 0) {
            duration = defaultDurationMs;
        }
        // Example: a duration of 1200 ms and 2500 ms elapsed give frame time 2500 % 1200 = 100.
        currentTime = (int) ((uptimeMillis - startTime) % duration);
    }

    public final void drawFrame(Canvas canvas) {
        if (movie != null) {
            movie.setTime(currentTime);
        }

        canvas.save();
        canvas.scale(scale, scale);
        if (movie != null) {
            // The offsets are divided by scale because the canvas is scaled; with scale 0.5 and
            // offsetX 20, drawing at 40 lands at 20 on screen.
            movie.draw(canvas, offsetX / scale, offsetY / scale);
        }
        canvas.restore();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (movie != null) {
            // When paused, the last computed frame is redrawn and no further frame is scheduled.
            if (!paused) {
                updateFrameTime();
                drawFrame(canvas);
                // Keeps the animation going by requesting the next frame only while visible.
                postInvalidateIfVisible();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            float scaleH = 1f;
            float scaleW = 1f;

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // In EXACTLY and AT_MOST modes the spec size caps the width; UNSPECIFIED leaves it
            // unbounded.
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

            // Example: a 400x200 movie with a 200 px width limit gives scaleW 2, so scale 0.5 and
            // a 200x100 size.
            scale = Math.max(scaleH, scaleW);
            scale = 1f / scale;
            scaledWidth = (int) (movieWidth * scale);
            scaledHeight = (int) (movieHeight * scale);
            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Centres the scaled GIF; the offset is negative if the view is smaller than the scaled
        // movie.
        offsetX = (getWidth() - scaledWidth) / 2f;
        offsetY = (getHeight() - scaledHeight) / 2f;

        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = (visibility == View.VISIBLE);
        postInvalidateIfVisible();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = (visibility == View.VISIBLE);
        postInvalidateIfVisible();
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Turning the screen off stops the frame loop until the state changes again.
        visible = (screenState == SCREEN_STATE_ON);
        postInvalidateIfVisible();
    }

}
