/*
 * Draws a translucent white capsule as this layout's background: a half circle on top, a rectangle
 * between, and a half circle at the bottom, each as wide as the view.
 */
package com.aliyun.wuying.mobilecore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.aliyun.wuying.sdlog.Log;

/**
 * 代替背景图的绘制
 */
public class SmartButtonBgView extends LinearLayout {
    public final RectF topArcBounds;
    public final RectF bottomArcBounds;
    public final Paint paint;

    public SmartButtonBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        topArcBounds = new RectF();
        bottomArcBounds = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * 高度要大于等于宽度，否则报错
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (height < width) {
            Log.e("SmartButtonBgView", "onDraw: invalid size!!");
        }
        // White at about 30% opacity, alpha round(76.5) = 77.
        paint.setColor(Color.argb(Math.round(255f * 0.3f), 255, 255, 255));
        paint.setStyle(Paint.Style.FILL);
        topArcBounds.set(0, 0, width, width);
        canvas.drawArc(topArcBounds, 180, 180, true, paint);

        if (height > width) {
            // Example: width 100 and height 300 draw the arcs in the boxes spanning 0–100 and
            // 200–300 and the rectangle from 50 to 250. When height is below width the error is
            // logged but drawing still happens, with the arcs overlapping.
            canvas.drawRect(0, width / 2f, width, height - width / 2f, paint);
        }

        bottomArcBounds.set(0, height - width, width, height);
        canvas.drawArc(bottomArcBounds, 0, 180, true, paint);
    }
}
