// Bridge: the app's name for com.squareup.otto.ThreadEnforcer (Otto 1.3.8).
package eventbus;

import com.squareup.otto.ThreadEnforcer;

public interface Subscriber extends ThreadEnforcer {
}
