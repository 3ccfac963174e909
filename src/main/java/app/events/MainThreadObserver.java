package app.events;

import android.os.Handler;
import android.os.Looper;

import eventbus.BaseObserver;
import eventbus.Subscriber;

public class MainThreadObserver extends BaseObserver {

    private final Handler handler;

    public MainThreadObserver(final Subscriber subscriber) {
        super(subscriber);

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void dispatchValue(final Object b) {
        // On the main thread, values are delivered synchronously. Otherwise the post defers
        // delivery, and the re-entrant call then takes this branch.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            super.dispatchValue(b);
        }
        else {
            // re-dispatch on the main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchValue(b);
                }
            });
        }
    }
}
