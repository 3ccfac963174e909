// Bridge: the app's name for com.squareup.otto.Bus (Otto 1.3.8) with its obfuscated members.
// dispatchValue = Otto's post; post and i route through dispatchValue, so a subclass overriding
// dispatchValue (app.events.MainThreadObserver) sees every post under any name.
// j = register, l = unregister, registerListener/unregisterListener = register/unregister.
package eventbus;

public class BaseObserver extends EventBus {

    public BaseObserver(Subscriber subscriber) {
        super(subscriber);
    }

    public void dispatchValue(Object event) {
        super.post(event);
    }

    @Override
    public void post(Object event) {
        dispatchValue(event);
    }

    public void i(Object event) {
        dispatchValue(event);
    }

    public void j(Object object) {
        register(object);
    }

    public void l(Object object) {
        unregister(object);
    }

    public void registerListener(Object object) {
        register(object);
    }

    public void unregisterListener(Object object) {
        unregister(object);
    }
}
