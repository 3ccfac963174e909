package nfc.component;

import app.dose.RalneNex;
import app.novo.RalneNexException;
import app.novo.RalneNexListener;
import app.novo.RalneNexManager;
import app.novo.RalneNexManager.ManagerEvent;
import app.novo.RalneNexManager.ScanState;
import app.novo.RalneNexManager.WorkState;
import app.novo.ThreadUtil;

import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * In-memory store that owns the SDK’s state machine and is the only place that publishes
 * callbacks to public {@link RalneNexListener}s.
 *
 * <p>The {@link RalneNexManager} published to {@link RalneNexListener#accept(RalneNexManager)} is derived
 * only from the internal {@code state} maintained here.</p>
 *
 * <h2>What it stores</h2>
 * <ul>
 *   <li><b>Snapshot state</b>: registered pens loaded from storage, current discovered pen,
 *   selected pen, and whether the pens are loaded.</li>
 *   <li><b>Work state</b>: whether the SDK is idle or working, plus the last {@link ManagerEvent}.</li>
 *   <li><b>Connection/scan state</b>: {@link ScanState} (idle/listening/connected).</li>
 * </ul>
 *
 * <h2>Threading model</h2>
 * <ul>
 *   <li><b>State mutations run on the SDK background executor</b> (see {@link #runOnBackground(Runnable)}).</li>
 *   <li><b>Delivery to listeners runs on each subscriber's executor</b> (the SDK passes {@link SdkExecutor#mainExecutor()}).</li>
 * </ul>
 *
 * <h2>Error delivery semantics</h2>
 * <p>If an error occurs while no listener is subscribed, it is stored in {@link #pendingError}. Once a listener
 * subscribes, the pending error is delivered to it and cleared.</p>
 */
class StateStore {
    /**
     * Logcat tag for debugging logs.
     */
    private static final String TAG = "u0";

    /**
     * Process-wide singleton instance of the store.
     */
    static final StateStore INSTANCE = new StateStore();

    /**
     * Registered public listeners.
     */
    private final Set<Subscriber> subscribers = new HashSet<>();

    /**
     * Last error observed while no subscriber was present.
     */
    private RalneNexException pendingError = null;

    /**
     * Current internal state snapshot.
     */
    private ReaderState state = new ReaderState();

    /**
     * Creates a new store with empty subscribers and the default initial {@link ReaderState}.
     */
    private StateStore() {
        // No-op: state initialized in field declaration.
    }

    // region: Entry points used by other components

    /**
     * Runs the provided runnable on the SDK background executor.
     *
     * @param command runnable to execute in background
     */
    private void runOnBackground(Runnable command) {
        // Every state change goes through this single-thread executor, so updates apply one after
        // another in submission order.
        ComponentManager.getSdkExecutor().start().execute(command);
    }

    /**
     * Handles a storage loading failure on the SDK background executor: clears the registered pens
     * and publishes an error.
     *
     * @param cause     storage load failure cause
     * @param lastEvent manager event responsible for the load attempt
     */
    void reportLoadFailure(Throwable cause, ManagerEvent lastEvent) {
        runOnBackground(() -> onLoadFailed(lastEvent, cause));
    }

    /**
     * Resets the work state to {@link WorkState#IDLE} on the SDK background thread.
     */
    void resetWorkStateNow() {
        // Queued behind anything already on the executor, so it runs after any WORKING change
        // requested earlier.
        runOnBackground(this::resetWorkState);
    }

    /**
     * Marks the SDK as busy and records the responsible event.
     *
     * @param event event describing the busy period
     */
    void setWorkingState(ManagerEvent event) {
        runOnBackground(() -> setWorkState(event));
    }

    /**
     * Publishes a new {@link ScanState} from the background thread with a
     * {@link ManagerEvent#NFC_STATE_CHANGED} transition.
     *
     * @param state new scanner state
     */
    void setConnectionStateAsync(ScanState state) {
        runOnBackground(() -> setConnectionState(state));
    }

    /**
     * Updates the currently discovered pen in the snapshot and publishes to listeners
     * from the background thread.
     *
     * @param ralneNex  newly discovered pen, or {@code null} to reset discovered pen
     * @param lastAction manager event for state snapshot attribution
     */
    void setCurrentRalneNexAsync(RalneNex ralneNex, ManagerEvent lastAction) {
        runOnBackground(() -> setCurrentRalneNex(ralneNex, lastAction));
    }

    /**
     * Replaces the persisted NovoPens list and optionally updates the selected pen in the snapshot.
     *
     * @param novoPens    persisted pens
     * @param lastAction  event signalling the load reason
     * @param selectedPen pen to select
     */
    void setNovoPensAsync(List<RalneNex> novoPens, ManagerEvent lastAction, app.novo.RalneNex selectedPen) {
        runOnBackground(() -> setNovoPens(novoPens, selectedPen, lastAction));
    }

    /**
     * Subscribes a listener to state-update callbacks.
     *
     * <p>The subscription is performed on the background executor. If a pending error exists, it is
     * delivered to the new subscriber.</p>
     *
     * @param listener non-null
     * @param executor non-null
     */
    void subscribe(RalneNexListener listener, Executor executor) {
        runOnBackground(() -> addSubscriber(listener, executor));
    }

    /**
     * Returns the current {@link ReaderState} snapshot.
     */
    ReaderState getState() {
        return state;
    }

    /**
     * Delivers an error to all subscribers, or keeps it for the next subscriber if there are none.
     *
     * @param error        non-null
     */
    void publishError(RalneNexException error) {
        // Like the other entry points, this runs on the background executor.
        runOnBackground(() -> {
        if (subscribers.size() == 0) {
            // Store the last error so a late-subscribing UI can still display it.
            ThreadUtil.runOnMainThread(StateStore::logNoSubscribers);
            // Only the most recent error is kept, and an earlier pending one is overwritten.
            // Nothing is stored while at least one subscriber exists.
            pendingError = error;
        }
        for (Subscriber subscriber : subscribers) {
            notifySubscriber(error, subscriber);
        }
        });
    }
    // endregion

    // region: Internal work initiated by the methods above is executed in the background thread described by SdkExecutor#start

    /**
     * Delivers a state update directly to a specific subscriber.
     *
     * @param state      state snapshot to deliver
     * @param subscriber target subscriber
     */
    private void deliverStateTo(RalneNexManager state, Subscriber subscriber) {
        // The same snapshot instance goes to every subscriber; the with methods never change it.
        subscriber.executor.execute(() -> deliverState(subscriber, state));
    }

    /**
     * Adds a subscriber and immediately delivers:
     * <ol>
     *   <li>the current state snapshot</li>
     *   <li>any pending error</li>
     * </ol>
     */
    private void addSubscriber(RalneNexListener subscriber, Executor executor) {
        ThreadUtil.runOnMainThread(StateStore::logSubscribe);
        Subscriber newSubscriber = new Subscriber(subscriber, executor);
        // Subscriber equality uses the listener only. Re-adding a listener keeps its first
        // executor in the set, while this one call still delivers through the new executor.
        subscribers.add(newSubscriber);

        // Deliver the current snapshot immediately
        deliverStateTo(state, newSubscriber);

        // Deliver the last pending error to the new subscriber
        if (pendingError != null) {
            ThreadUtil.runOnMainThread(StateStore::logUnhandledError);
            // Posted after the snapshot on the same executor, so the listener gets the state
            // before the error. Only this first subscriber gets the pending error.
            notifySubscriber(pendingError, newSubscriber);
            this.pendingError = null;
        }
    }

    /**
     * Sets the persisted NovoPens list and optionally updates the selected pen.
     */
    private void setNovoPens(List<RalneNex> novoPens, app.novo.RalneNex selectedPen, ManagerEvent lastAction) {
        ReaderState newState = this.state.withNovoPens(novoPens, selectedPen, lastAction);
        publishState(newState);
    }

    /**
     * Updates the discovered pen if it changed.
     */
    private void setCurrentRalneNex(RalneNex ralneNex, ManagerEvent lastAction) {
        // Reference comparison: a different object with equal content is still published, and
        // clearing an already empty pen does nothing.
        if (state.getActivePen() == ralneNex) {
            return;
        }
        ReaderState newState = state.withCurrentRalneNex(ralneNex, lastAction);
        publishState(newState);
    }

    /**
     * Updates the {@link ScanState} if it changed.
     *
     */
    private void setConnectionState(ScanState connectionState) {
        // Repeated requests for the same scan state publish nothing.
        if (state.getScanState() != connectionState) {
            ReaderState newState = state.withConnectionState(connectionState, ManagerEvent.NFC_STATE_CHANGED);
            publishState(newState);
        }
    }

    /**
     * Transitions to a “working” state and records the responsible event.
     *
     */
    private void setWorkState(ManagerEvent working) {
        // Published even when already WORKING, so each dispatch reports its own event.
        ReaderState newState = state.withWorkState(WorkState.WORKING, working);
        publishState(newState);
    }

    /**
     * Clears the “busy” state back to idle and publishes without altering other fields.
     */
    private void resetWorkState() {
        // The last event is kept, so IDLE is published under the event of the latest change.
        ReaderState newState = state.withWorkState(WorkState.IDLE, state.getLastEvent());
        publishState(newState);
    }

    /**
     * Handles a RalneNex registry loading failure.
     *
     * <p>This method clears the registered snapshot and publishes an error.</p>
     */
    private void onLoadFailed(ManagerEvent lastAction, Throwable error) {
        ReaderState newState = state.withNovoPensCleared(lastAction);
        // The state is published before the error, so listeners see the emptied, unloaded list
        // before onError.
        publishState(newState);
        publishError(new RalneNexException("FAILED loading registered NovoPens", error, RalneNexException.ErrorCode.FAILED_LOADING_REGISTERED_NOVO_PENS));
    }
    // endregion

    // region: Publishing and helper methods

    /**
     * Publishes the given {@link ReaderState} to all subscribers and stores it as the current snapshot.
     *
     */
    private void publishState(ReaderState state) {
        // Delivered before the field is written. Both happen on the background thread, so no other
        // state change runs in between.
        for (Subscriber subscriber : subscribers) {
            deliverStateTo(state, subscriber);
        }
        this.state = state;
    }

    /**
     * Dispatches an error callback to a specific subscriber on its configured executor.
     *
     * @param error      error to deliver
     * @param subscriber target subscriber
     */
    private void notifySubscriber(RalneNexException error, Subscriber subscriber) {
        subscriber.executor.execute(() -> deliverError(subscriber, error));
    }

    /**
     * Delivers a state snapshot to a subscriber callback.
     */
    private static void deliverState(Subscriber subscriber, RalneNexManager state) {
        subscriber.listener.accept(state);
    }

    /**
     * Delivers an error callback to a subscriber.
     */
    private static void deliverError(Subscriber subscriber, RalneNexException error) {
        subscriber.listener.onError(error);
    }
    // endregion

    // region: Small logging helpers (invoked via ThreadUtil)

    /**
     * Logs when a listener is being subscribed.
     */
    private static void logSubscribe() {
        Log.d(TAG, "SUBSCRIBE");
    }

    /**
     * Logs when a pending error is about to be delivered to a new subscriber.
     */
    private static void logUnhandledError() {
        Log.d(TAG, "WE have unhandled error");
    }

    /**
     * Logs when an error is published but no subscribers exist yet.
     */
    private static void logNoSubscribers() {
        Log.d(TAG, "No subscribers");
    }
    // endregion

    /**
     * Internal record representing a registered public listener and the executor used to deliver callbacks.
     *
     * <p>Note: equality/hash are based on {@link RalneNexListener} only.</p>
     */
    private static class Subscriber {

        final RalneNexListener listener;
        final Executor executor;

        private Subscriber(RalneNexListener listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Subscriber that = (Subscriber) o;
            // Only the listener decides equality and hash; the executor is ignored.
            return Objects.equals(listener, that.listener);
        }

        @Override
        public int hashCode() {
            return Objects.hash(listener);
        }
    }
}
