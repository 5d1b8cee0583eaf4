/*
 * Two-state toggle drawn as a rounded track with a round thumb, switched by clicking. The initial
 * state and the on and off colours come from styled attributes. A click flips the state, redraws
 * and notifies the listener, while setSwitchStatus changes the state without notifying.
 */
package com.aliyun.wuying.enterprise.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.aliyun.wuying.enterprise.R;

import framework.base.app.core.Styleable;

public class SwitchButtonView extends View implements View.OnClickListener {

    /**
     * Gap in pixels between the thumb's edge and the track's edge.
     */
    private static final int DEFAULT_PADDING = 8;
    public boolean on;
    public Paint paint;
    public int radius;
    public int colorOn;
    public OnSwitchListener onSwitchListener;
    public int viewHeight;
    public int viewWidth;
    public RectF bounds;
    public int padding;
    public int colorThumb;
    public int colorOff;

    public interface OnSwitchListener {
        void onSwitch(boolean on);
    }

    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.padding = DEFAULT_PADDING;
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleable.SwitchButtonView);
        // Attribute indices: 0 initial state, 1 off color, 2 on color
        colorOn = ta.getColor(2,
                c.h.e.a.b(context, R.color.switch_on));
        colorOff = ta.getColor(1,
                c.h.e.a.b(context, R.color.switch_off));

        on = ta.getBoolean(0, false);
        ta.recycle();

        colorThumb = c.h.e.a.b(context, R.color.white);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorOff);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);
        paint.setDither(true);
        setOnClickListener(this);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        bounds = new RectF(0, 0,
                viewWidth,
                viewHeight);
        // Half the shorter side, which fully rounds the track ends. Example: a 120x60 view gives
        // radius 30 and a thumb radius of 22.
        radius = Math.min(viewWidth, viewHeight) / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSwitch(canvas);
    }

    /**
     * The thumb centre sits radius from the left when off and radius from the right when on. Its
     * centre y equals radius, which is the vertical middle when the height is the shorter side.
     */
    public final void drawSwitch(Canvas canvas) {
        if (on) {
            paint.setColor(colorOn);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setColor(colorThumb);
            canvas.drawCircle(viewWidth - radius, radius, radius - padding, paint);
        } else {
            paint.setColor(colorOff);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setColor(colorThumb);
            canvas.drawCircle(radius, radius, radius - padding, paint);
        }
    }

    public boolean getSwitchStatus() {
        return on;
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        onSwitchListener = listener;
    }

    /**
     * Only redraws; the switch listener is not called on this path.
     */
    public void setSwitchStatus(boolean on) {
        this.on = on;
        invalidate();
    }

    @Override
    public void onClick(View view) {
        // The state is flipped before the listener runs, so the listener receives the new value.
        on = !on;
        invalidate();
        if (onSwitchListener != null) {
            onSwitchListener.onSwitch(on);
        }
    }
}
