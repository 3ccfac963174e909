// Bridge: the app's name for androidx.core.view.OneShotPreDrawListener (used only by the dead ViewTransitionImpl).
package support.fragment;

import android.view.View;

import androidx.core.view.OneShotPreDrawListener;

class PreDrawTask {

    static OneShotPreDrawListener schedule(View view, Runnable runnable) {
        return OneShotPreDrawListener.add(view, runnable);
    }
}
