/*
 * Measures frame rate over windows of at least one second: each tick counts a frame, and once a
 * second has passed since the window start the rate is computed, logged, and a new window begins
 * at the current tick.
 */
package app.engine.util;

import android.os.SystemClock;

public class FpsCounter {
    public long startTime = 0;         // 开始计时的时间戳

    public long lastFrameTime = 0;     // 上一次帧的时间戳

    public int frameCount = 0;         // 帧计数器

    public float fps = 0.0f;           // 当前帧率

    public String tag;                 // 日志标签

    /**
     * 创建帧率统计器
     * @param tag 日志标签
     */
    public FpsCounter(String tag) {
        this.tag = tag;
        reset();
    }

    /**
     * 统计一帧
     * @return 当前帧率（FPS）
     */
    public float tick() {
        long currentTime = SystemClock.uptimeMillis();

        // 如果是第一次调用，初始化起始时间
        if (startTime == 0) {
            startTime = currentTime;
            lastFrameTime = currentTime;
            frameCount = 1;
            fps = 0.0f;
            return 0.0f; // 第一次调用，还无法计算FPS
        }

        frameCount++;
        lastFrameTime = currentTime;

        // 计算从开始到现在的时间（毫秒）
        long elapsedTime = currentTime - startTime;

        // 每秒计算一次FPS
        if (elapsedTime >= 1000) {
            // 计算FPS
            fps = (float)frameCount * 1000.0f / elapsedTime;

            // 打印FPS信息
            Logger.logInfo("FpsCounter", tag + " FPS: " + String.format("%.2f", fps) +
                    " (frames: " + frameCount + ", elapsed: " + elapsedTime + "ms)");

            // 重置计数器
            float measuredFps = fps;
            // reset clears fps, so the measured value is saved and restored; between windows tick
            // keeps returning it.
            reset();
            fps = measuredFps;
            // 重新设置起始时间并计算第一帧
            startTime = currentTime;
            // The current frame opens the next window; e.g. 61 frames over 1016 ms gives
            // 61*1000/1016 ≈ 60.04 FPS.
            frameCount = 1;
        }

        return fps;
    }

    /**
     * 重置统计器
     */
    public void reset() {
        startTime = 0;
        lastFrameTime = 0;
        frameCount = 0;
        fps = 0.0f;
    }
}
