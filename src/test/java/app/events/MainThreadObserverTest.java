/*
 * Checks that the bus the Application returns from getRepository hands events posted on a
 * background thread to a subscriber on the main looper, and in posting order. Listener records
 * each event and whether every call ran on the main looper. The test posts three events from a
 * thread, joins it, idles the main looper and only then expects the events.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prirorio.esysta.Application;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application's bus: posts from a background thread reach a subscriber on the main looper,
 * in order.
 */
@RunWith(RobolectricTestRunner.class)
public class MainThreadObserverTest {

    static class Event {
    }

    static class Listener {
        final List<Object> events = new ArrayList<>();
        boolean allOnMain = true;

        @Subscribe
        public void onEvent(Event event) {
            // The &= keeps false once any call has run off the main looper, so one stray delivery
            // fails the final check.
            allOnMain &= Looper.myLooper() == Looper.getMainLooper();
            events.add(event);
        }
    }

    @Test
    public void backgroundPostsReachSubscriberOnMainLooper() throws Exception {
        MainThreadObserver bus = Application.getInstance().getRepository();
        Listener listener = new Listener();
        bus.register(listener);
        Event viaPost = new Event(), viaI = new Event(), viaDispatch = new Event();

        Thread thread = new Thread(() -> {
            bus.post(viaPost);
            bus.post(viaI);
            bus.post(viaDispatch);
        });
        thread.start();
        thread.join();
        // The posting thread has finished, yet nothing has arrived, so delivery waits in the main
        // looper's queue.
        assertTrue(listener.events.isEmpty());

        // Robolectric runs queued main-looper tasks only when idled; this runs the three
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, listener.events.size());
        assertSame(viaPost, listener.events.get(0));
        assertSame(viaI, listener.events.get(1));
        assertSame(viaDispatch, listener.events.get(2));
        assertTrue(listener.allOnMain);
        bus.unregister(listener);
    }
}
