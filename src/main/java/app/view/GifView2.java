/*
 * Plays a GIF decoded with Movie, scaled to cover the view and centred, with the overflow cropped.
 * setImageResource decodes the resource, pre-renders the last frame into cachedFrame (deferred
 * until the view has a size), and restarts playback. While playing and visible, onDraw draws the
 * frame for the current time in the loop and reschedules itself. Otherwise it only blits
 * cachedFrame. The visibility callbacks set the flag that gates playback.
 */
package app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.aliyun.wuying.sdlog.Log;

import java.io.InputStream;

/**
 * 支持 GIF 动画的专用 View，基于 Android 原生 Movie API 。
 * <p>
 * 提供按资源 ID 加载及可见性管理。
 * 播放进度基于 GIF 总时长循环计算，按填满方式居中缩放绘制。
 *
 */
public class GifView2 extends View {

    public Movie movie;
    /**
     * Uptime in milliseconds when looping began; 0 means not started yet, and setImageResource
     * resets it.
     */
    public long startTime;
    public boolean visible = true;
    public boolean playing = true;
    /**
     * Rendered at the view size when built and rebuilt only by drawMovieToBitmap.
     */
    public Bitmap cachedFrame;

    public GifView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Movie is drawn through a software layer rather than a hardware-accelerated canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public final void drawMovieToBitmap() {
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is zero, so no bitmap is made; setImageResource posts a retry for
        // that case.
        if (width <= 0 || height <= 0 || movie == null) return;
        cachedFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cachedFrame);
        int movieW = movie.width();
        int movieH = movie.height();

        // 计算填满缩放比例与居中偏移量
        float scale = Math.max((float) width / movieW, (float) height / movieH);
        float dx = (width - movieW * scale) / 2f;
        float dy = (height - movieH * scale) / 2f;

        // 应用变换并绘制最后一帧
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        movie.setTime(movie.duration());
        movie.draw(canvas, 0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 检查动画图片是否加载
        if (movie == null) return;

        if (playing && visible) {
            // 播放：按总时长循环绘制当前帧
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) startTime = now;
            int dur = movie.duration();
            // A zero duration would make the modulo below divide by zero, so 1000 ms is used
            // instead.
            if (dur == 0) dur = 1000;
            // Worked example: 2500 ms after startTime with a 1000 ms duration gives relTime 500.
            int relTime = (int) ((now - startTime) % dur);
            movie.setTime(relTime);

            int width = getWidth();
            int height = getHeight();
            int movieW = movie.width();
            int movieH = movie.height();

            // 计算填满 View 大小的缩放比例
            float scale = Math.max((float) width / movieW, (float) height / movieH);
            float dx = (width - movieW * scale) / 2f;
            float dy = (height - movieH * scale) / 2f;

            // 应用变换并绘制
            canvas.save();
            canvas.translate(dx, dy);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();

            // Roughly 30 frames a second; only this branch reposts, so the loop stops once playing
            // or visible turns false.
            postInvalidateDelayed(33);
        } else {
            // 未播放或不可见：绘制缓存的最后一帧
            if (cachedFrame != null) {
                // Drawn at the origin without scaling because it was already rendered at the view
                // size.
                canvas.drawBitmap(cachedFrame, 0, 0, null);
            }
        }
    }

    /**
     * 监控可见性变化，不可见时停止动画刷新。
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Shares the flag with onWindowVisibilityChanged, so whichever callback fires last
        // decides.
        visible = (visibility == VISIBLE);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = (visibility == VISIBLE);
    }

    public void setImageResource(int resId) {
        try (InputStream is = getResources().openRawResource(resId)) {
            movie = Movie.decodeStream(is);
            if (movie != null) {
                if (getWidth() > 0 && getHeight() > 0) {
                    drawMovieToBitmap();
                } else {
                    // Runs after pending layout work; if the size is still zero then,
                    // drawMovieToBitmap returns and no frame is cached.
                    post(this::drawMovieToBitmap);
                }
            }
        } catch (Exception e) {
            // A missing or unreadable resource lands here and leaves movie unchanged.
            Log.e("GifViewMovie", "Failed to load GIF: " + e.getMessage());
        }
        // Runs even after a failure, so the previous movie restarts from its first frame.
        startTime = 0;
        playing = true;
        postInvalidate();
    }

}
