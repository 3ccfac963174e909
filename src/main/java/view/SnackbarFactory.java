package view;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Creates the app's snackbars, not yet shown. The steppers give a string resource, the navigation
 * screens a text; the duration is one of the Snackbar LENGTH_ constants or a time in ms.
 */
public final class SnackbarFactory {

    private SnackbarFactory() {
    }

    public static Snackbar make(View view, int textResId, int duration) {
        return Snackbar.make(view, textResId, duration);
    }

    public static Snackbar create(View view, String text, int duration) {
        return Snackbar.make(view, text, duration);
    }
}
