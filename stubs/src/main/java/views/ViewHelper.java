// Bridge: the app's name for androidx.core.view.ViewCompat (transition names), used by the unused copy
// support/fragment/ViewTransitionImpl.
package views;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewHelper {

    private ViewHelper() {
    }

    public static String getTransitionName(View view) {
        return ViewCompat.getTransitionName(view);
    }

    public static void setTransitionName(View view, String transitionName) {
        ViewCompat.setTransitionName(view, transitionName);
    }
}
