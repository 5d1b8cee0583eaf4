/*
 * Draws a pill-shaped on/off switch: a rounded track filled with the on or off color, and a
 * circular thumb at the right end when on and at the left end when off. The colors, the initial
 * state and the enabled flag come from styled attributes, with resource colors as fallbacks.
 * onSizeChanged derives the track rectangle and corner radius that onDraw uses, so drawing relies
 * on a size having been set first. The view is its own click listener: a click toggles the state
 * only while enabled and then notifies the registered OnSwitchListener, whereas setSwitchStatus
 * and setEnable change the state without notifying it.
 */
package com.aliyun.wuying.mobilecore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.ids.ColorRes;
import app.ids.Styleable;

/**
 * SwitchButtonView can be triggered by clicks to turn on/off.
 */
public class SwitchButtonView extends View implements View.OnClickListener {
    public Context context;
    public final Paint paint;
    public int onColor;
    public int offColor;
    public int thumbColor;
    public RectF bounds;
    public boolean switchStatus;
    public boolean enabled;
    public int radius;
    public OnSwitchListener switchListener;
    public int viewWidth;

    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The TypedArray is recycled right after the four attributes are read, so every attribute
        // must be read before the recycle call.
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleable.SwitchButtonView);
        onColor = ta.getColor(Styleable.SwitchButtonView_onColor, ContextCompat.getColor(context, ColorRes.switchOn));
        offColor = ta.getColor(Styleable.SwitchButtonView_offColor, ContextCompat.getColor(context, ColorRes.switchOff));
        switchStatus = ta.getBoolean(Styleable.SwitchButtonView_switchStatus, false);
        enabled = ta.getBoolean(Styleable.SwitchButtonView_enable, true);
        ta.recycle();
        // The thumb color follows the enabled flag; setEnable repeats the same choice so
        // construction and later toggling agree.
        if (enabled) {
            thumbColor = ContextCompat.getColor(context, ColorRes.thumbEnabled);
        } else {
            thumbColor = ContextCompat.getColor(context, ColorRes.thumbDisabled);
        }
        // One paint draws both the track and the thumb, so onDraw sets its color before each shape
        // rather than relying on this initial color.
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(offColor);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);
        paint.setDither(true);

        setOnClickListener(this);
    }

    public boolean getSwitchStatus() {
        return switchStatus;
    }

    @Override
    public void onClick(View v) {
        // A disabled switch ignores clicks entirely, leaving the state, the drawing and the
        // listener untouched.
        if (!enabled) {
            return;
        }
        switchStatus = !switchStatus;
        invalidate();
        if (switchListener != null) {
            switchListener.onSwitch(switchStatus);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (switchStatus) {
            paint.setColor(onColor);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setColor(thumbColor);
            // The thumb center sits radius pixels from the right edge, and the thumb is 8 px
            // smaller than the half-height. Example: width 100 and height 40 give radius 20, so
            // the thumb is centered at (80, 20) with radius 12; when off it is centered at (20,
            // 20).
            canvas.drawCircle(viewWidth - radius, radius, radius - 8, paint);
        } else {
            paint.setColor(offColor);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setColor(thumbColor);
            canvas.drawCircle(radius, radius, radius - 8, paint);
        }

    }


    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        viewWidth = w;
        bounds = new RectF(0, 0, viewWidth, h);
        // Half of the smaller side, using integer division: 101x41 gives 20, so the track ends
        // become semicircles when the height is the smaller side.
        radius = Math.min(viewWidth, h) / 2;
    }

    public void setEnable(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            thumbColor = ContextCompat.getColor(context, ColorRes.thumbEnabled);
        } else {
            // Disabling also forces the switch off, without calling the listener.
            this.switchStatus = false;
            thumbColor = ContextCompat.getColor(context, ColorRes.thumbDisabled);
        }
        invalidate();
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.switchListener = listener;
    }

    /**
     * Sets the state even while disabled and does not notify the listener; only clicks notify it.
     */
    public void setSwitchStatus(boolean isOn) {
        this.switchStatus = isOn;
        invalidate();
    }

    public interface OnSwitchListener {
        void onSwitch(boolean isOn);
    }
}
