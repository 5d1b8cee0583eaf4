/*
 * Draws a stroked arc starting at twelve o'clock and sweeping clockwise; setProgress stores the
 * value and invalidates, and onDraw recomputes the bounds from the current size.
 */
package com.aliyun.wuying.mobilecore.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.aliyun.wuying.enterprise.R;

/**
 * Ring around the float view's battery icon: the arc covers progress percent of the circle.
 */
public class CircularProgressView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public int progress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is 4dp, converted to pixels by the display density.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.sv_float_progress));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the whole stroke inside the view; otherwise its outer
        // half would be clipped.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Progress is not clamped: 50 sweeps 180 degrees, and 150 gives 540, which drawArc draws
        // as a full circle.
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, paint);
    }
}
