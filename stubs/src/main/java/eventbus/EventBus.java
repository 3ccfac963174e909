// Bridge: the app's name for com.squareup.otto.Bus (Otto 1.3.8); a supertype of app.events.MainThreadObserver.
package eventbus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class EventBus extends Bus {

    public EventBus(ThreadEnforcer enforcer) {
        super(enforcer);
    }
}
