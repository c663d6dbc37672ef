/*
 * Spaces a three-column grid: rows after the first get 6 px above, and each column boundary totals
 * 6 px, split 4 plus 2.
 */
package com.dralevik.foldio360.gallery.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GallerySpacingItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int ITEM_SPAN_COUNT = 3;
        // Example: position 7 is row 2, column 1, so top 6 and 2 px each side; the fixed 3 must
        // match the grid's span count.
        int COLUMN_POSITION = position % ITEM_SPAN_COUNT;
        int ROW_POSITION = position / ITEM_SPAN_COUNT;

        int TOP = 6;
        int LEFT_RIGHT = 2;
        int RIGHT = 4;

        if (ROW_POSITION != 0) {
            outRect.top = TOP;
        }

        if (COLUMN_POSITION == 0) {
            outRect.right = RIGHT;
        } else if (COLUMN_POSITION == 1) {
            outRect.left = LEFT_RIGHT;
            outRect.right = LEFT_RIGHT;
        } else {
            outRect.left = RIGHT;
        }
    }

}
