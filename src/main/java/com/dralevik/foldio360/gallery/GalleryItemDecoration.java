/*
 * Adds spacing between the cells of a grid RecyclerView, based on each child's adapter position
 * and a fixed span count. Every cell gets space below it, and only cells in the middle columns get
 * space on their left and right.
 */
package com.dralevik.foldio360.gallery;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GalleryItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int spanCount;

    public GalleryItemDecoration(int space, int spanCount) {
        this.space = space;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Row and column come from the adapter position. With spanCount 3, position 4 gives row 1
        // and column 1, which is a middle column, so it gets space on both sides.
        int row = parent.getChildAdapterPosition(view) / spanCount;
        int col = parent.getChildAdapterPosition(view) % spanCount;

        boolean isFirstRow = row == 0;
        boolean isFirstColumn = col == 0;
        boolean isLastColumn = col == spanCount-1;

        Log.d("dev.user", "get " + parent.getChildAdapterPosition(view) + ", isFirstRow : " + isFirstRow);

        if (isFirstRow) {
            outRect.top = 0;
            outRect.bottom = space;
        } else {
            outRect.bottom = space;
        }

        if (isFirstColumn || isLastColumn) {
            outRect.right = 0;
            outRect.left = 0;
        } else {
            outRect.left = space;
            outRect.right = space;
        }
    }
}
