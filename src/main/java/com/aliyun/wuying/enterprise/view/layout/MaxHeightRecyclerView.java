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
     * The incoming height spec is discarded: the list wraps its content but never exceeds
     * maxHeight pixels, whatever the parent allows.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Custom height specification with AT_MOST mode
        heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec);
    }
}
