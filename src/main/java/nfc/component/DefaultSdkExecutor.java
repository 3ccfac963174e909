package nfc.component;

import app.novo.RalneNexManager.ManagerEvent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Default implementation of {@link SdkExecutor} used by the SDK.
 *
 * <ul>
 *   <li><b>Main-thread callbacks</b>: runnables given to {@link #mainExecutor()} are posted to the
 *       Android main looper.</li>
 *   <li><b>Single-threaded background work</b>: SDK work runs on single-thread executors so tasks of
 *       the same executor run in order.</li>
 *   <li><b>Intermediate state dispatch</b>: Before starting work, the SDK sets an intermediate
 *       work state and publishes it to listeners via {@link StateStore}. Once the work has been queued,
 *       it requests the work state to be reset back to {@code IDLE}.</li>
 * </ul>
 */
class DefaultSdkExecutor implements SdkExecutor {
    /**
     * Singleton instance used by the SDK.
     */
    static final SdkExecutor INSTANCE = new DefaultSdkExecutor();

    /**
     * Executor that posts runnables to the Android main thread.
     */
    private final Executor mainExecutor = new MainThreadExecutor();

    /**
     * Single-thread background executor used for SDK work.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Dispatcher used to set intermediate work state and enqueue background work.
     */
    private final StateDispatcher stateDispatcher = new BackgroundStateDispatcher();

    /**
     * Private constructor to enforce singleton usage.
     */
    private DefaultSdkExecutor() {
        // No-op.
    }

    /**
     * {@inheritDoc}
     *
     * <p>Runnables passed to this executor run on the Android main thread.</p>
     */
    @Override
    public Executor mainExecutor() {
        return mainExecutor;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Runnables passed to this executor run on a single-thread background worker.</p>
     */
    @Override
    public Executor start() {
        return backgroundExecutor;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The returned dispatcher will set intermediate state and then execute the provided work
     * on its own background executor.</p>
     */
    @Override
    public StateDispatcher stop() {
        return stateDispatcher;
    }

    /**
     * Executor implementation that posts work to the Android main looper.
     *
     * <p>This is implemented via a {@link Handler} bound to {@link Looper#getMainLooper()}.</p>
     */
    private static class MainThreadExecutor implements Executor {
        /**
         * Handler bound to the Android main looper.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * {@inheritDoc}
         *
         * <p>Ignores null commands and posts all others to the main thread.</p>
         */
        @Override
        public void execute(Runnable command) {
            if (command != null) {
                // Posting never runs the command inline, even on the main thread. Null commands
                // are dropped without error.
                handler.post(command);
            }
        }
    }

    /**
     * State dispatcher that:
     * <ol>
     *   <li>Publishes an intermediate work state via {@link StateStore#setWorkingState}</li>
     *   <li>Queues the work on a single-thread executor</li>
     *   <li>Requests the work state reset to {@code IDLE} once the work has been queued</li>
     * </ol>
     */
    private static class BackgroundStateDispatcher implements StateDispatcher {
        /**
         * Single-thread executor for background work.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        /**
         * State store used to publish intermediate work state to subscribers.
         */
        private final StateStore storeState = StateStore.INSTANCE;

        /**
         * {@inheritDoc}
         *
         * <p>Ignores null work runnables. Requests the work state reset to {@code IDLE}
         * after the work has been handed to the executor, even if that fails.</p>
         */
        @Override
        public void dispatch(ManagerEvent nextState, Runnable work) {
            // Null work changes no state at all.
            if (work != null) {
                // Both state changes go to the start() executor and run there in this order, so
                // listeners see WORKING before IDLE. The work runs on this class's own thread and
                // may still be running when IDLE is published.
                storeState.setWorkingState(nextState);
                try {
                    // A single thread runs dispatched work one task at a time, in submission
                    // order.
                    executor.execute(work);
                } finally {
                    // Always request IDLE after scheduling the work.
                    storeState.resetWorkStateNow();
                }
            }
        }
    }
}
