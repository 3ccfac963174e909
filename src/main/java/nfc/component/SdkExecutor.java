package nfc.component;

import app.novo.RalneNexManager.ManagerEvent;

import java.util.concurrent.Executor;

/**
 * Executor provider for the SDK’s background work and for delivering public callbacks.
 *
 * <p>{@link SdkExecutor} is a small “thread policy” abstraction that the SDK uses to separate:</p>
 * <ul>
 *   <li><b>Background work</b> – state updates, storage load/save, etc.</li>
 *   <li><b>Main-thread callbacks</b> – public listener callbacks</li>
 * </ul>
 *
 * <h2>Implementation guidance</h2>
 * <ul>
 *   <li>{@link #mainExecutor()} must execute submitted tasks on the Android main thread.</li>
 *   <li>{@link #start()} should run tasks off the UI thread.</li>
 *   <li>{@link #stop()} returns a {@link StateDispatcher} which sets intermediate state and then enqueues work.</li>
 * </ul>
 *
 */
public interface SdkExecutor {

    /**
     * Returns an executor that runs submitted runnables on the Android main thread.
     *
     * <p>This is used for public callbacks so the host app’s listeners can safely update UI.</p>
     *
     * @return executor that dispatches to the main thread
     */
    Executor mainExecutor();

    /**
     * Returns an executor used for ongoing SDK work such as state updates.
     *
     * <p>This executor must not block the UI thread.</p>
     *
     * @return background executor for SDK work
     */
    Executor start();

    /**
     * Returns a dispatcher that coordinates “set state then run work” transitions.
     *
     * @return dispatcher that posts state and runs paired work
     */
    StateDispatcher stop();

    /**
     * Dispatcher for operations that represent a state transition before performing work.
     *
     * <p>Example: publish {@link ManagerEvent#LOADING_REGISTERED_NOVO_PENS} and then load pens from storage.</p>
     */
    interface StateDispatcher {

        /**
         * Sets intermediate state and enqueues work to run in a background worker.
         *
         * @param nextState the {@link ManagerEvent} signalling the current work
         * @param work      runnable to execute in the background
         */
        void dispatch(ManagerEvent nextState, Runnable work);
    }
}
