package com.aliyun.wuying.filetransfer.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import app.client.common.filetransfer.Attrs;

/**
 * RecyclerView whose height onMeasure caps at maxHeight.
 */
public class WyMaxHeightRecyclerView extends RecyclerView {

    public int maxHeight;
    public final boolean maxHeightEnabled;
    public boolean disallowSent;

    @SuppressLint("CustomViewStyleable")
    public WyMaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Attrs.MAX_HEIGHT_RECYCLER_VIEW);

        // Defaults to 300 px when the attribute is absent.
        maxHeight = typedArray.getLayoutDimension(Attrs.MAX_HEIGHT, 300);
        maxHeightEnabled = typedArray.getBoolean(Attrs.MAX_HEIGHT_ENABLED, false);

        typedArray.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // When enabled, the parent is asked not to intercept on DOWN and again on the first MOVE,
        // so drags stay with this list. Interception from its children is left to the base logic.
        if (maxHeightEnabled) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
                disallowSent = false;
            } else if (e.getAction() == MotionEvent.ACTION_MOVE && !disallowSent) {
                disallowSent = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return super.onInterceptTouchEvent(e);
        } else {
            return super.onInterceptTouchEvent(e);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // The height is at most maxHeight, and at most the parent's size when it has one.
        int limit = maxHeight;
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            limit = Math.min(limit, MeasureSpec.getSize(heightSpec));
        }
        heightSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Update the View max height
     *
     * @param height max height in px
     */
    public void setMaxHeight(int height) {
        // Takes effect on the next measure pass. No layout is requested here.
        maxHeight = height;
    }
}
