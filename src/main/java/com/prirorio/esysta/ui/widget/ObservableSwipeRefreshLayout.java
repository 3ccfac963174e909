/*
 * A SwipeRefreshLayout whose performClick runs the superclass's handling and then always reports
 * the click as handled.
 */
package com.prirorio.esysta.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ObservableSwipeRefreshLayout extends SwipeRefreshLayout {
    public ObservableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
