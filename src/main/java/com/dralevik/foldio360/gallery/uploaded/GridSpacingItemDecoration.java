/*
 * Computes per-cell insets for a RecyclerView grid so that each gap between cells, and with
 * includeEdge the outer border, is spacing px wide. Column, span width and row come from the
 * grid's own layout params and span lookup when a GridLayoutManager is in use, and otherwise from
 * the position alone.
 */
package com.dralevik.foldio360.gallery.uploaded;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal gaps of spacing px between grid cells; with includeEdge also around the grid. Rows that
 * span several columns (the profile and loading rows) get the gaps of the columns they cover.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpanCount;
    private final int mSpacing;
    private final boolean mIncludeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        mSpanCount = spanCount;
        mSpacing = spacing;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views that are being removed or are not yet bound have no adapter position, so their
        // rect is left as given.
        if (position == RecyclerView.NO_POSITION) return;

        int column = position % mSpanCount;
        int spanSize = 1;
        int row = position / mSpanCount;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (lp instanceof GridLayoutManager.LayoutParams && manager instanceof GridLayoutManager) {
            column = ((GridLayoutManager.LayoutParams) lp).getSpanIndex();
            spanSize = ((GridLayoutManager.LayoutParams) lp).getSpanSize();
            // The span group index counts a full-width row as one row, so only the real first row
            // gets the top edge.
            row = ((GridLayoutManager) manager).getSpanSizeLookup().getSpanGroupIndex(position, mSpanCount);
        }

        if (mIncludeEdge) {
            // With 3 spans and 12 px, columns 0, 1 and 2 get left insets of 12, 8 and 4 and right
            // insets of 4, 8 and 12. Neighbouring insets add up to 12, and both outer edges are
            // 12. A row spanning all 3 columns gets 12 on each side.
            outRect.left = mSpacing - column * mSpacing / mSpanCount;
            outRect.right = (column + spanSize) * mSpacing / mSpanCount;
            if (row == 0) {
                outRect.top = mSpacing;
            }
            outRect.bottom = mSpacing;
        } else {
            // With the same 3 spans and 12 px, columns get left insets of 0, 4 and 8 and right
            // insets of 8, 4 and 0. The outer edges get nothing, while inner gaps still add up to
            // 12.
            outRect.left = column * mSpacing / mSpanCount;
            outRect.right = mSpacing - (column + spanSize) * mSpacing / mSpanCount;
            if (row > 0) {
                outRect.top = mSpacing;
            }
        }
    }
}
