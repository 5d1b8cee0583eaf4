/*
 * A ConstraintLayout whose onTouchEvent returns true for every event, so touches that no child
 * handles stop here and do not reach the parent or the views beneath.
 */
package com.aliyun.wuying.filetransfer.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class WyMyConstraintLayout extends ConstraintLayout {

    public WyMyConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
