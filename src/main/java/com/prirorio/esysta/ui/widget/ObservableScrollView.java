package com.prirorio.esysta.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Extends the default ScrollView with scroll change observation functionality
 *
 */
public class ObservableScrollView extends ScrollView {
    /**
     * Holds at most one listener. A new one replaces it, and null removes it.
     */
    private ScrollCallbacks callbacks;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            // Called after the base class with the new vertical offset only. Horizontal scrolling
            // is not reported.
            callbacks.onScrolled(t);
        }
    }

    public void setCallbacks(ScrollCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Implement in order to listen to Scroll events of an ScrollView
     */
    public interface ScrollCallbacks {
        void onScrolled(int top);
    }
}
