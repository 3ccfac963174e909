// Bridge: the app's name for androidx.core.view.ViewGroupCompat, used by the unused copy
// support/fragment/ViewTransitionImpl.
package views;

import android.view.ViewGroup;

import androidx.core.view.ViewGroupCompat;

public final class ViewGroupHelper {

    private ViewGroupHelper() {
    }

    public static boolean isTransitionGroup(ViewGroup group) {
        return ViewGroupCompat.isTransitionGroup(group);
    }
}
