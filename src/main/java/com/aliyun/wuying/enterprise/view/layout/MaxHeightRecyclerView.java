package com.aliyun.wuying.enterprise.view.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import common.base.app.core.Styleable;

/**
 * @ClassName MaxHeightRecyclerView
 * @Description 设定最大高度
 */
public class MaxHeightRecyclerView extends RecyclerView {
    public int maxHeight;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray rm = context.obtainStyledAttributes(attrs, Styleable.MaxHeightRecyclerView);
        // Without the attribute, the height cap defaults to 300 pixels.
        maxHeight = rm.getLayoutDimension(0, 300);
        rm.recycle();
    }

    /**
     * The list wraps its content but never exceeds maxHeight pixels, nor the parent's size when
     * it has one.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Custom height specification with AT_MOST mode
        int limit = maxHeight;
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            limit = Math.min(limit, MeasureSpec.getSize(heightSpec));
        }
        heightSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec);
    }
}
