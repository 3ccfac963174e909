/*
 * Otto Bus subclass that makes every post reach subscribers on the Android main thread:
 * main-thread posts go straight to the superclass, and posts from other threads are queued to a
 * main-looper Handler and posted again from there.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class MainThreadObserver extends Bus {

    private final Handler handler;

    public MainThreadObserver(final ThreadEnforcer enforcer) {
        super(enforcer);

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void post(final Object event) {
        // Comparing loopers detects the main thread; a thread without a looper gets null from
        // myLooper and so takes the queued path.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            super.post(event);
        }
        else {
            // re-dispatch on the main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Calls this overriding post again, which now sees the main looper and
                    // forwards to super.post; the event is delivered after work already queued on
                    // the main thread.
                    post(event);
                }
            });
        }
    }
}
