/*
 * A RecyclerView whose height never exceeds a configured maximum. The constructor reads that
 * maximum from a styled attribute. onMeasure rewrites the height spec to AT_MOST with the smaller
 * of that maximum and the parent's size, so short content shrinks to fit while longer content
 * scrolls.
 */
package com.aliyun.wuying.enterprise.streamview.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.common.lib.base.Styleable;

public class MaxHeightRecyclerView extends RecyclerView {

    public int maxHeight;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, Styleable.MaxHeightRecyclerView);
        // Index 0 is the first attribute in Styleable.MaxHeightRecyclerView; 300 pixels is used
        // when the layout does not set it.
        maxHeight = array.getLayoutDimension(0, 300);
        array.recycle();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // The parent's height spec mode is replaced by AT_MOST, capped by the parent's size when it has one.
        int limit = maxHeight;
        if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED) {
            // With maxHeight 300 and a parent spec of EXACTLY 200, the limit is 200; with an
            // UNSPECIFIED spec it stays 300.
            limit = Math.min(limit, View.MeasureSpec.getSize(heightSpec));
        }
        heightSpec = View.MeasureSpec.makeMeasureSpec(limit, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec);
    }
}
