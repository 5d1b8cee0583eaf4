/*
 * Draws a toggle switch as a rounded track with a white circular thumb at the left (off) or right
 * (on) end. Clicking flips the checked flag, redraws and notifies the optional OnSwitchListener,
 * while setSwitchStatus changes the state silently. Track bounds and radius come from
 * onSizeChanged, so drawing relies on a size having been assigned first.
 */
package com.aliyun.wuying.enterprise.streamview.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.aliyun.wuying.enterprise.R;

import shared.base.app.core.Styleables;

public class SwitchButtonView extends View implements View.OnClickListener {

    /**
     * track color when switched on
     */
    public int onColor;

    /**
     * track color when switched off
     */
    public int offColor;

    /**
     * thumb color
     */
    public int thumbColor;

    /**
     * view width
     */
    public int viewWidth;

    /**
     * view height
     */
    public int viewHeight;

    /**
     * gap between the thumb and the track edge
     */
    public int inset = 8;

    /**
     * paint
     */
    public Paint paint;

    /**
     * track bounds
     */
    public RectF bounds;

    /**
     * corner radius
     */
    public int radius;

    /**
     * whether selected or not
     */
    public boolean checked;

    /**
     * switch open or close listener
     */
    public OnSwitchListener switchListener;


    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute index 0 is the initial checked state, 1 the off colour and 2 the on colour,
        // each falling back to an app colour resource.
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.switchButtonViewAttrs);
        onColor = array.getColor(2,
                ContextCompat.getColor(context , R.color.btn_highlight));

        offColor = array.getColor(1,
                ContextCompat.getColor(context, R.color.switch_off));

        checked = array.getBoolean(0, false);

        array.recycle();

        thumbColor = ContextCompat.getColor(context, R.color.white);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(offColor);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);//抗锯齿
        paint.setDither(true);//防抖动
        setOnClickListener(this);
    }

    /**
     * The track colour swaps with the state, and the thumb is repainted over it in thumbColor.
     */
    public final void drawSwitch(Canvas canvas) {

        //set soild paint
        if (checked) {
            paint.setColor(onColor);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setColor(thumbColor);
            // The thumb centre sits one radius in from the right edge and vertically centred, so
            // it lies inside the semicircular end.
            canvas.drawCircle(viewWidth - radius, radius, radius - inset, paint);
        } else {
            paint.setColor(offColor);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setColor(thumbColor);
            // When off, the thumb sits one radius in from the left edge.
            canvas.drawCircle(radius, radius, radius - inset, paint);
        }
    }


    public void setOnSwitchListener(OnSwitchListener mListener) {
        this.switchListener = mListener;
    }

    public boolean getSwitchStatus() {
        return checked;
    }

    /**
     * Redraws without calling the listener, unlike a click.
     */
    public void setSwitchStatus(boolean status) {
        this.checked = status;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        checked = !checked;
        invalidate();
        // The listener receives the new value after the flip.
        if (switchListener != null)
            switchListener.onSwitch(checked);
    }

    public interface OnSwitchListener {
        void onSwitch(boolean checked);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        bounds = new RectF(0, 0, viewWidth, viewHeight);
        // Half the shorter side; for a 120x60 view that is 30, which makes the track ends full
        // semicircles.
        radius = Math.min(viewWidth, viewHeight)/2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSwitch(canvas);
    }
}
