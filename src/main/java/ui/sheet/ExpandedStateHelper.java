/*
 * Tracks whether an expandable widget is expanded and which component id it holds as a hint.
 * saveState and restoreState carry both values through a Bundle, and a restore in the expanded
 * state tells an enclosing CoordinatorLayout so that dependent views update.
 */
package ui.sheet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import com.google.android.material.expandable.ExpandableWidget;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandedStateHelper {
    private boolean expanded = false;
    private int expandedComponentId = 0;
    private final View view;

    /**
     * The component must also be a View, or this cast throws ClassCastException.
     */
    public ExpandedStateHelper(ExpandableWidget component) {
        this.view = (View) component;
    }

    private void notifyCoordinatorLayout() {
        ViewParent parent = view.getParent();
        // Only a direct CoordinatorLayout parent is notified; any other parent is ignored.
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(view);
        }
    }

    public int getExpandedComponentId() {
        return expandedComponentId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void restoreState(Bundle bundle) {
        // Missing keys fall back to not expanded and id 0.
        expanded = bundle.getBoolean("expanded", false);
        expandedComponentId = bundle.getInt("expandedComponentIdHint", 0);
        // Dependents are notified only when the restored state is expanded.
        if (expanded) {
            notifyCoordinatorLayout();
        }
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", expanded);
        bundle.putInt("expandedComponentIdHint", expandedComponentId);
        return bundle;
    }

    public void setExpandedComponentId(int id) {
        expandedComponentId = id;
    }
}
