// Bridge: obfuscated name for com.squareup.otto.ThreadEnforcer (Otto 1.3.8); a = ThreadEnforcer.ANY.
package r4;

import com.squareup.otto.ThreadEnforcer;

import eventbus.Subscriber;

public interface i_2 extends Subscriber {
    i_2 a = ThreadEnforcer.ANY::enforce;
}
