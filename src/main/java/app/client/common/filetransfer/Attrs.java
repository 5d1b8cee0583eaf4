/*
 * Republishes the generated styleable arrays and attribute indexes of two custom views under short
 * names for attribute reading in view constructors.
 */
package app.client.common.filetransfer;

import com.aliyun.wuying.enterprise.R;

/**
 * Styleables of the file-transfer custom layouts (res/values/attrs_transfer.xml).
 */
public final class Attrs {
    /**
     * Each index constant is a position inside its own array and is only meaningful with that
     * array.
     */
    public static final int[] MAX_HEIGHT_RECYCLER_VIEW = R.styleable.WyMaxHeightRecyclerView;
    public static final int MAX_HEIGHT = R.styleable.WyMaxHeightRecyclerView_wyMaxHeight;
    public static final int MAX_HEIGHT_ENABLED = R.styleable.WyMaxHeightRecyclerView_wyMaxHeightEnabled;
    public static final int[] MOVABLE_LINEAR_LAYOUT = R.styleable.WyMovableLinearLayout;
    public static final int INTERCEPT_ENABLED = R.styleable.WyMovableLinearLayout_wyInterceptEnabled;
}
