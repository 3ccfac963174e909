/*
 * A GridLayoutManager that, in horizontal orientation, gives every item one seventh of the
 * manager's width; vertical grids keep the default sizes.
 */
package com.prirorio.esysta.ui.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TableGridLayoutManager extends GridLayoutManager {
    public TableGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    private RecyclerView.LayoutParams adjustItemWidth(RecyclerView.LayoutParams layoutParams) {
        if(getOrientation() == RecyclerView.HORIZONTAL) {
            // Integer division is used, e.g. a width of 700 or 703 gives 100. The width is read
            // when the params are created.
            layoutParams.width = getWidth() / 7;
        }
        return layoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return adjustItemWidth(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return adjustItemWidth(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return adjustItemWidth(super.generateLayoutParams(lp));
    }

    /**
     * These two only defer to GridLayoutManager.
     */
    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return super.checkLayoutParams(lp);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }
}
