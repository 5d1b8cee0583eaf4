/*
 * RecyclerView asks getItemOffsets for each child. The decoration splits horizontalSpacing across
 * each row's cells, so every gap between columns totals exactly horizontalSpacing. Every cell is
 * assumed to take one span.
 */
package app.input;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a grid list: horizontalSpacing between columns, verticalSpacing
 * between rows, none at the outer edges.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spanCount;
    public final int horizontalSpacing;
    public final int verticalSpacing;

    public GridSpacingDecoration(int spanCount, int horizontalSpacing, int verticalSpacing) {
        this.spanCount = spanCount;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position, such as one being removed, gets no offsets set here.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int column = position % spanCount;
        // Example with spanCount 3 and spacing 12: column 0 gets 0/8, column 1 4/4, column 2 8/0,
        // so each cell loses 8 and adjacent gaps are 8+4 and 4+8, both 12.
        outRect.left = column * horizontalSpacing / spanCount;
        outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount;
        // Only the first spanCount positions, the first row, get no top gap; every later row gets
        // verticalSpacing above it.
        outRect.top = position >= spanCount ? verticalSpacing : 0;
    }
}
