/*
 * Paints a translucent white pill shape behind its children: a half-circle at the top, a
 * half-circle at the bottom and a rectangle between them when the view is taller than it is wide.
 */
package com.aliyun.wuying.enterprise.streamview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.aliyun.wuying.sdlog.Log;

public class SmartButtonBgView extends LinearLayout {

    public final String logTag = "SmartButtonBgView";

    public SmartButtonBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, and clearing this flag lets the custom background
        // paint.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // The shape assumes the height is at least the width; a wider view is only logged and
        // still drawn.
        if (h < w) {
            Log.e(logTag, "onDraw: invalid size!!");
        }
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha is round(255 × 0.3) = 77.
        circlePaint.setColor(Color.argb(Math.round(255 * 0.3f), 255, 255, 255));
        circlePaint.setStyle(Paint.Style.FILL);
        //画上面半圆
        canvas.drawArc(new RectF(0, 0, w, w), 180, 180, true, circlePaint);
        // Example w=100, h=300: the top arc fills y 0–50, the rectangle covers y 50–250 and the
        // bottom arc fills y 250–300.
        if (h > w) {
            //画中间矩形
            canvas.drawRect(0, w / 2, w, h - w / 2, circlePaint);
        }
        //画下面半圆
        canvas.drawArc(new RectF(0, h - w, w, h), 0, 180, true, circlePaint);
    }
}
