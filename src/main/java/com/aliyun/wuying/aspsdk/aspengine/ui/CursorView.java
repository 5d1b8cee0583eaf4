/*
 * Draws a remote cursor image as a small view whose position tracks the cursor's hotspot. setImage
 * builds the bitmap from raw pixel bytes, scales it and stores the hotspot and scale. setPosition
 * uses that same hotspot and scale to place the view, so setImage should run first; before it,
 * scale is 0 and no offset is applied.
 */
package com.aliyun.wuying.aspsdk.aspengine.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

public class CursorView extends View {
    private Paint paint;
    private Bitmap bitmap;

    private float scale;

    private int hotX;
    private int hotY;

    /**
     * The scaled hotspot is subtracted so the hotspot pixel, not the view's top-left corner, lands
     * on (x, y): with hotspot (4, 6) and scale 2, position (100, 100) puts the view at (92, 88).
     */
    public void setPosition(int x, int y) {
        setX(x - hotX * scale);
        setY(y - hotY * scale);
    }

    public CursorView(Context context) {
        super(context);
        initPaint();
    }

    public CursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setImage(int hotX, int hotY, int width, int height, byte[] byteArray, float scale) {
        // byteArray is read as ARGB_8888, so it needs at least width * height * 4 bytes, or
        // copyPixelsFromBuffer throws.
        Bitmap srcB = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.scale = scale;
        this.hotX = hotX;
        this.hotY = hotY;
        srcB.copyPixelsFromBuffer(ByteBuffer.wrap(byteArray));
        // Casting to int truncates the scaled size, so width 15 at scale 1.5 gives 22 pixels.
        bitmap = Bitmap.createScaledBitmap(srcB, (int) (width * scale), (int) (height * scale), true);
        // The unscaled source is only an intermediate and is freed at once; only the scaled copy
        // is kept for drawing.
        srcB.recycle();
        // postInvalidate, rather than invalidate, lets this be called from a thread other than the
        // UI thread.
        postInvalidate();
    }

    /**
     * A bitmap cursor holds no GL surface, so resuming only redraws it and pausing keeps it.
     */
    public void onResume() {
        postInvalidate();
    }

    public void onPause() {
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // The bitmap is already scaled, so it is drawn unscaled at the view's origin; nothing
            // is drawn before the first setImage.
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }
}
