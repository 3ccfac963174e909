/*
 * Dispatches process lifecycle events to ApplicationLifecycleObserver: ON_CREATE, ON_STOP and
 * ON_START each call one observer method, and every other event is ignored.
 */
package com.prirorio.esysta;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Adapter for a {@link Application.ApplicationLifecycleObserver}.
 */
public class Application_ApplicationLifecycleObserver_LifecycleAdapter implements GeneratedAdapter {

    final Application.ApplicationLifecycleObserver mReceiver;

    Application_ApplicationLifecycleObserver_LifecycleAdapter(Application.ApplicationLifecycleObserver receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The observer has no ON_ANY handler, so catch-all dispatches return without calling
        // anything.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            // With a logger present, the method runs only if the logger approves it, which keeps
            // it from being called twice for the same event; without one it always runs.
            if (!hasLogger || logger.approveCall("onCreate", 1)) {
                mReceiver.onCreate();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                mReceiver.onAppBackgrounded();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                mReceiver.onAppForegrounded();
            }
            return;
        }
    }
}
