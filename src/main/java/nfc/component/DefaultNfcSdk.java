package nfc.component;

import app.dose.ByteArrayException;
import app.dose.RalneNex;
import app.dose.RalneNexSession;
import app.novo.RalneNexException;
import app.novo.RalneNexListener;
import app.novo.RalneNexManager.ManagerEvent;
import app.novo.RalneNexManager.ScanState;
import app.novo.RalneNexScanner;
import app.novo.ScanFilter;
import app.novo.ThreadUtil;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Default, Android NFC (ISO-DEP / APDU) implementation of the public {@link RalneNexScanner} contract.
 *
 * <p>This class is the “wiring” layer that turns raw NFC tag discoveries into SDK-level results:
 * it coordinates NFC Reader Mode, an {@link IsoDep} APDU session, repository storage,
 * and state/event delivery to listeners through {@link StateStore}.</p>
 *
 * <h2>Responsibilities</h2>
 * <ul>
 *   <li><b>Reader Mode control</b> – enables/disables {@link NfcAdapter} reader mode and listens for discovered tags (see {@link #startNfcReader(Activity, ScanFilter, Bundle, long)}).</li>
 *   <li><b>Session lifecycle</b> – converts a discovered {@link Tag} into an {@link IsoDep} transceiver and drives a {@link RalneNexSession} connection.</li>
 *   <li><b>Storage</b> – loads registered pens from local storage ({@link RalneNexRepository}) and saves updated pens when appropriate.</li>
 *   <li><b>State + errors</b> – publishes state transitions and error events into {@link StateStore}, which delivers them to registered {@link RalneNexListener}s.</li>
 * </ul>
 *
 * <h2>Threading & callbacks</h2>
 * <ul>
 *   <li><b>Public callbacks</b> – state/error callbacks are delivered via {@link StateStore} on the listener's executor (the main thread).</li>
 *   <li><b>Background work</b> – storage access is dispatched through the SDK's {@link SdkExecutor.StateDispatcher}; log output is posted via {@link ThreadUtil}.</li>
 * </ul>
 *
 * <h2>Error handling</h2>
 * <ul>
 *   <li>NFC exceptions (connect/disconnect/APDU) are published as {@link RalneNexException} via {@link StateStore}.</li>
 *   <li>If no {@link RalneNexListener} is attached, the last error is kept and delivered to the next listener that is added.</li>
 * </ul>
 *
 * @see NfcSdkProvider
 * @see StateStore
 * @see RalneNexRepository
 */
class DefaultNfcSdk implements RalneNexScanner {

    /**
     * Logcat tag for debug logs in this class.
     */
    private static final String TAG = "d0";

    /**
     * Central state holder used to publish SDK state and errors to listeners.
     */
    private final StateStore storage;

    /**
     * Repository used to read/write registered NovoPens from local storage.
     */
    private final RalneNexRepository<app.novo.RalneNex> ralneNexRepository;

    /**
     * Creates a new RalneNex SDK instance with default {@link StateStore} and {@link RalneNexRepository}.
     */
    DefaultNfcSdk() {
        // Both are process-wide singletons, so every instance shares one state store and one
        // repository.
        this(StateStore.INSTANCE, RalneNexRepository.INSTANCE);
    }

    /**
     * Creates a SDK instance with explicit {@link StateStore} and {@link RalneNexRepository} dependencies
     * and starts loading the registered pens.
     *
     * @param storage           non-null storage holder ({@link StateStore})
     * @param ralneNexRepository non-null repository of registered NovoPens
     */
    DefaultNfcSdk(StateStore storage,
                  RalneNexRepository<app.novo.RalneNex> ralneNexRepository) {
        this.storage = storage;
        this.ralneNexRepository = ralneNexRepository;
        // Loading starts at once on the dispatcher thread. Until it finishes, isNovoPensNotLoaded
        // is true, and stop, removePen and tag handling publish REGISTERED_NOVO_PENS_NOT_LOADED.
        // ComponentManager must already be initialized, because dispatchState reads its executor.
        dispatchState(ManagerEvent.REGISTERED_NOVO_PENS_LOADED, null);
    }

    /**
     * Registers the currently discovered (unregistered) pen by saving it to local storage.
     *
     * <p>Publishes an error if the registered pens are not loaded yet or if a pen with the same
     * system id is already registered.</p>
     */
    @Override
    public void stop() {
        // The duplicate check below only makes sense against a loaded list, so unloaded pens abort
        // with an error.
        if (isNovoPensNotLoaded()) {
            ThreadUtil.runOnMainThread(DefaultNfcSdk::logSdkUnavailable);
            storage.publishError(new RalneNexException("Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens",
                    RalneNexException.ErrorCode.REGISTERED_NOVO_PENS_NOT_LOADED));
            return;
        }
        RalneNex newRalneNex = storage.getState().getActivePen();
        // With no discovered pen there is nothing to register; this returns silently and publishes
        // no error.
        if (newRalneNex == null) {
            return;
        }
        // Registration is keyed by system id only. A discovered pen whose id is already in the
        // loaded list is rejected, whatever its other fields hold.
        app.novo.RalneNex sameIdRalneNex = storage.getState().getPenById(newRalneNex.getSystemId());
        if (sameIdRalneNex == null) {
            // onRalneNexCreated runs only after the save succeeds; it clears the discovered pen and
            // reloads the list.
            saveRalneNexAsync(newRalneNex, this::onRalneNexCreated);
        } else {
            storage.publishError(new RalneNexException("Unregistered device already registered", RalneNexException.ErrorCode.ALREADY_REGISTERED));
        }
    }

    /**
     * Deletes the local storage of registered pens in the background and reloads the state afterward.
     */
    @Override
    public void start() {
        // Deletion runs on the dispatcher thread, and the reload it triggers is queued behind it
        // there.
        ComponentManager.getSdkExecutor().stop().dispatch(ManagerEvent.DELETING_LOCAL_STORAGE, () -> deleteStorage());
    }

    /**
     * Starts a scan using Android NFC Reader Mode with the provided {@link ScanFilter}.
     *
     * @param activity     the Activity to enable reader mode for
     * @param scanFilter2  filter controlling whether unregistered Pens are surfaced and whether DoseLog is transferred
     * @param startTimeRef time reference passed to the pen clock
     */
    @Override
    public void startScan(
            Activity activity,
            ScanFilter scanFilter2,
            long startTimeRef
    ) {
        // This entry point passes no extras to reader mode.
        startNfcReader(activity, scanFilter2, null, startTimeRef);
    }

    /**
     * Unbinds the SDK from the given Activity by disabling Reader Mode.
     *
     * @param activity the Activity currently handling NFC Reader Mode callbacks
     */
    @Override
    public void bindActivity(Activity activity) {
        NfcAdapter nfcAdapter = ComponentManager.getNfcAdapter();
        if (nfcAdapter == null) {
            return;
        }
        ThreadUtil.runOnMainThread(DefaultNfcSdk::logNfcReaderDisabled);
        // Reader mode is disabled on the given Activity and the scan state goes to IDLE. With no
        // adapter, neither happens.
        nfcAdapter.disableReaderMode(activity);
        storage.setConnectionStateAsync(ScanState.IDLE);
    }

    /**
     * Enables Android NFC Reader Mode on the given Activity and starts listening for NFC-A
     * tags that are handled according to the supplied {@link ScanFilter}.
     *
     * <p>The method does nothing when {@link NfcAdapter} is not available (for example, on emulators
     * or devices without NFC).</p>
     *
     * @param activity     Activity required for reader mode
     * @param scanFilter2  filter controlling result visibility and doseLog transfer
     * @param extras       optional extras passed to reader mode (may be {@code null})
     * @param startTimeRef time reference passed to the pen clock
     */
    public void startNfcReader(Activity activity,
                               ScanFilter scanFilter2,
                               Bundle extras,
                               long startTimeRef) {
        NfcAdapter nfcAdapter = ComponentManager.getNfcAdapter();
        if (nfcAdapter == null) {
            return;
        }
        // The filter and time reference are captured once and used for every tag until reader mode
        // is enabled again.
        NfcAdapter.ReaderCallback callback = tag -> onTag(scanFilter2, startTimeRef, tag);
        ThreadUtil.runOnMainThread(DefaultNfcSdk::logNfcReaderEnabled);
        // Only NFC-A tags are polled, and the platform skips its NDEF check, so the tag reaches
        // the callback without that extra read.
        nfcAdapter.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, extras);
        storage.setConnectionStateAsync(ScanState.LISTENING);
    }

    /**
     * Adds a public listener for SDK events (state updates and errors).
     *
     * <p>The listener is stored in {@link StateStore} and invoked on the main thread.</p>
     *
     * @param listener the listener to register
     */
    @Override
    public void addListener(RalneNexListener listener) {
        // Callbacks for this listener always go through the main executor.
        storage.subscribe(listener, ComponentManager.getSdkExecutor().mainExecutor());
    }

    /**
     * Deletes a registered RalneNex locally by system id.
     *
     * <p>On success, this dispatches a {@link ManagerEvent#REGISTERED_NOVO_PEN_DELETED} state update.
     * Errors are published via {@link StateStore#publishError(RalneNexException)}.</p>
     *
     * @param systemId pen system id
     */
    @Override
    public void removePen(long systemId) {
        if (isNovoPensNotLoaded()) {
            ThreadUtil.runOnMainThread(DefaultNfcSdk::logSdkNotInitialized);
            storage.publishError(new RalneNexException("Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens",
                    RalneNexException.ErrorCode.REGISTERED_NOVO_PENS_NOT_LOADED));
            return;
        }
        // The loaded check happens on the caller's thread. The deletion, and the reload after it,
        // run later on the dispatcher thread.
        ComponentManager.getSdkExecutor().stop().dispatch(ManagerEvent.DELETING_REGISTERED_NOVO_PEN, () -> deleteRegisteredRalneNex(systemId));
    }

    /**
     * Clears the currently discovered RalneNex (without deleting it from local storage).
     */
    @Override
    public void clearPens() {
        // Only the discovered pen is cleared; the stored list and the selection stay. If no pen is
        // set, nothing is published.
        storage.setCurrentRalneNexAsync(null, ManagerEvent.UNREGISTERED_NOVO_PEN_DISCARDED);
    }

    /**
     * Returns {@code true} when registered pens are not loaded.
     *
     * @return whether the registered pens are not loaded
     */
    private boolean isNovoPensNotLoaded() {
        return !storage.getState().isNovoPensLoaded();
    }

    /**
     * Dispatches loading of the registered pens under {@link ManagerEvent#LOADING_REGISTERED_NOVO_PENS}
     * and possibly sets the selected pen.
     *
     * @param event   explains the reason for loading pens
     * @param newPen  pen to select after loading
     */
    private void dispatchState(ManagerEvent event, app.novo.RalneNex newPen) {
        // The load task runs after any work already queued on the dispatcher, so a reload
        // requested after a save or delete sees its result.
        ComponentManager.getSdkExecutor().stop().dispatch(ManagerEvent.LOADING_REGISTERED_NOVO_PENS, () -> loadNovoPens(event, newPen));
    }

    /**
     * Loads registered NovoPens from local storage and publishes the resulting state.
     *
     * @param event   event that caused the load
     * @param newPen  pen to select after loading
     */
    private void loadNovoPens(ManagerEvent event, app.novo.RalneNex newPen) {
        try {
            // On success the whole list is replaced and marked loaded, and the given pen is
            // located in it by system id.
            List<RalneNex> novoPens = ralneNexRepository.load();
            storage.setNovoPensAsync(novoPens, event, newPen);
        } catch (NfcException e) {
            ThreadUtil.runOnMainThread(() -> logLoadNovoPensError(e));
            // A failed load clears the list and marks it not loaded, so later operations keep
            // failing until a load succeeds.
            storage.reportLoadFailure(e, event);
        }
    }

    /**
     * Reader Mode callback for a discovered {@link Tag}.
     *
     * @param scanFilter2 filter controlling visibility of unregistered/registered results and doseLog transfer
     * @param clock       time clock
     * @param tag         discovered tag (may be null)
     */
    private void onTag(ScanFilter scanFilter2,
                       long clock,
                       Tag tag) {
        handleTag(tag, scanFilter2, clock);
    }

    /**
     * Internal processing for a discovered {@link Tag} (executed as part of {@link #onTag(ScanFilter, long, Tag)}).
     *
     * <p>This is the main “tag-to-result” pipeline:</p>
     * <ul>
     *   <li>Updates {@link ScanState} to {@link ScanState#CONNECTED}</li>
     *   <li>Opens the {@link RalneNexSession} and reads the pen</li>
     *   <li>Applies {@link ScanFilter} rules (registered vs unregistered)</li>
     *   <li>Optionally transfers the dose log</li>
     *   <li>Saves a registered pen and publishes {@link ManagerEvent#REGISTERED_NOVO_PEN_UPDATED}, or publishes
     *       {@link ManagerEvent#UNREGISTERED_NOVO_PEN_DISCOVERED}</li>
     *   <li>Failures are published as {@link RalneNexException} errors</li>
     *   <li>Closes the session and restores {@link ScanState#LISTENING} even on failure</li>
     * </ul>
     *
     * @param tag         discovered tag (may be null)
     * @param scanFilter2 filter controlling visibility and doseLog transfer
     * @param clock       time clock
     */
    private void handleTag(Tag tag,
                           ScanFilter scanFilter2,
                           long clock) {
        RalneNexClock ralneNexClock = new RalneNexClock(clock);
        ThreadUtil.runOnMainThread(() -> logTagDiscovered(scanFilter2));

        // A null tag is only logged; no error reaches listeners.
        if (tag == null) {
            ThreadUtil.runOnMainThread(DefaultNfcSdk::logTagNull);
            return;
        }
        // Returns taken before the try leave the scan state untouched, so none of them needs a
        // LISTENING reset.
        if (isNovoPensNotLoaded()) {
            ThreadUtil.runOnMainThread(DefaultNfcSdk::logNfcSdkNotReady);
            storage.publishError(new RalneNexException("Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens",
                    RalneNexException.ErrorCode.REGISTERED_NOVO_PENS_NOT_LOADED));
            return;
        }
        IsoDep isoDep = ComponentManager.getIsoDep(tag);
        // Tags without ISO-DEP are dropped silently, before the state goes to CONNECTED.
        if (isoDep == null) {
            return;
        }
        storage.setConnectionStateAsync(ScanState.CONNECTED);
        RalneNexSession connection = ComponentManager.createConnection(isoDep);

        try {
            // Timing starts before connect, so the logged time covers connect, open and the
            // optional dose log transfer, but not the asynchronous save. Example: 1000 and 1350
            // give 350 ms.
            long startTime = System.currentTimeMillis();
            connection.connect();
            RalneNex newPen = connection.openSession(ralneNexClock);
            reportRalneNexFound(newPen);
            // A pen counts as registered when its system id is in the loaded list.
            app.novo.RalneNex oldPen = storage.getState().getPenById(newPen.getSystemId());
            boolean isOldPen = oldPen != null;
            // A filter mismatch returns from inside the try, so the finally block still
            // disconnects and restores LISTENING.
            if (!scanFilter2.matches(newPen.getSystemId(), isOldPen)) {
                storage.publishError(new RalneNexException("Novo Pen found but is not included in the filter", RalneNexException.ErrorCode.FILTER_DOES_NOT_MATCH));
                return;
            }

            // Add new doseLog
            if (scanFilter2.includeDoseLog) {
                // oldPen is null for an unregistered pen. The returned pen replaces the one from
                // openSession for everything below.
                newPen = connection.transferTrigSegments(oldPen, ralneNexClock);
                reportRalneNexFound(newPen);
            }

            long endTime = System.currentTimeMillis();
            ThreadUtil.runOnMainThread(() -> logDownloadTime(endTime, startTime));
            if (isOldPen) {
                // newPen is reassigned above, so the lambda needs this effectively final copy.
                final RalneNex finalNewPen = newPen;
                // A registered pen is saved and then reloaded as the selected pen. An unregistered
                // one is only shown as discovered and is not stored until stop() is called.
                saveRalneNexAsync(newPen, () -> onRalneNexUpdated(finalNewPen));
            } else {
                storage.setCurrentRalneNexAsync(newPen, ManagerEvent.UNREGISTERED_NOVO_PEN_DISCOVERED);
            }
        } catch (TagLostException e) {
            // TagLostException is an IOException, so this catch must stay ahead of the catch-all
            // below to keep its own error code.
            storage.publishError(new RalneNexException("TAG lost try again", RalneNexException.ErrorCode.TAG_LOST));
        } catch (RalneNexException e) {
            storage.publishError(e);
        } catch (ByteArrayException e) {
            storage.publishError(new RalneNexException("APDU exception", e));
        } catch (Exception e) {
            // Anything not matched above is logged and published as UNKNOWN, so no exception
            // escapes to the reader callback.
            ThreadUtil.runOnMainThread(() -> logUnexpectedNfcError(e));
            storage.publishError(new RalneNexException("Unknown error", e, RalneNexException.ErrorCode.UNKNOWN));
        } finally {
            try {
                // Runs on every path through the try, including the filter return.
                connection.disconnect();
            } catch (IOException e) {
                // A close failure is only logged, so the LISTENING reset below always runs.
                ThreadUtil.runOnMainThread(() -> logCloseConnectionError(e));
            }
            storage.setConnectionStateAsync(ScanState.LISTENING);
        }
    }

    /**
     * Posts a log entry for a pen read from a tag.
     *
     * @param ralneNex the pen that was read
     */
    private void reportRalneNexFound(app.novo.RalneNex ralneNex) {
        ThreadUtil.runOnMainThread(() -> logRalneNexFound(ralneNex));
    }

    /**
     * Dispatches saving of a RalneNex under {@link ManagerEvent#SAVING_NOVO_PEN}.
     *
     * @param ralneNex pen to store
     * @param onSaved callback executed after the pen is saved (e.g., notify success)
     */
    private void saveRalneNexAsync(
            RalneNex ralneNex,
            Runnable onSaved
    ) {
        // Saves share the dispatcher thread with loads and deletes, so they run one at a time in
        // submission order.
        ComponentManager.getSdkExecutor().stop().dispatch(ManagerEvent.SAVING_NOVO_PEN, () -> saveRalneNex(ralneNex, onSaved));
    }

    /**
     * Saves the provided {@link RalneNex} and runs the provided continuation.
     *
     * @param onSaved callback after the pen is saved successfully
     */
    private void saveRalneNex(
            RalneNex ralneNex,
            Runnable onSaved
    ) {
        try {
            ralneNexRepository.save(ralneNex);
            // Runs only when save returned normally. A failed save publishes
            // SAVING_NOVO_PEN_FAILED and skips it.
            onSaved.run();
        } catch (NfcException e) {
            ThreadUtil.runOnMainThread(() -> logSaveRalneNexError(e));
            storage.publishError(new RalneNexException("FAILED saving RalneNex", e, RalneNexException.ErrorCode.SAVING_NOVO_PEN_FAILED));
        }
    }

    /**
     * Deletes all locally stored registered NovoPens, then reloads and publishes the new state.
     * A failure is published as an error.
     */
    private void deleteStorage() {
        try {
            ralneNexRepository.clear();
            // The reload runs only after clear returned. On failure no reload happens, and the
            // loaded list stays as it was.
            dispatchState(ManagerEvent.STORAGE_DELETED, null);
        } catch (NfcException e) {
            ThreadUtil.runOnMainThread(() -> logStorageDeletionError(e));
            storage.publishError(new RalneNexException("FATAL error. If it continuous then reinstall might be the only solution.", e, RalneNexException.ErrorCode.FAILED_DELETING_STORAGE));
        }
    }

    /**
     * Deletes one registered RalneNex by id, then reloads and publishes the new state.
     * A failure is published as an error.
     *
     * @param systemId pen system id
     */
    private void deleteRegisteredRalneNex(long systemId) {
        try {
            ralneNexRepository.delete(systemId);
            // As with clear, the reload follows only a delete that returned normally.
            dispatchState(ManagerEvent.REGISTERED_NOVO_PEN_DELETED, null);
        } catch (NfcException e) {
            ThreadUtil.runOnMainThread(() -> logRalneNexDeletionError(e));
            storage.publishError(new RalneNexException("FAILED deleting registered NovoPens", e, RalneNexException.ErrorCode.DELETING_NOVO_PEN_FAILED));
        }
    }

    /**
     * Called after a registered RalneNex read from a tag has been saved.
     *
     * <p>Reloads the pens and publishes {@link ManagerEvent#REGISTERED_NOVO_PEN_UPDATED}.</p>
     *
     * @param ralneNex the updated pen
     */
    private void onRalneNexUpdated(RalneNex ralneNex) {
        dispatchState(ManagerEvent.REGISTERED_NOVO_PEN_UPDATED, ralneNex);
    }

    /**
     * Called after a discovered RalneNex has been persisted for the first time.
     *
     * <p>Clears the “current discovered” pen from state and publishes {@link ManagerEvent#REGISTERED_NOVO_PEN_CREATED}.</p>
     */
    private void onRalneNexCreated(){
        // Clearing is queued first, so the snapshot carrying REGISTERED_NOVO_PEN_CREATED no longer
        // shows the saved pen as discovered.
        clearPens();
        dispatchState(ManagerEvent.REGISTERED_NOVO_PEN_CREATED, null);
    }

    // region: Logging helpers (invoked via ThreadUtil)

    /**
     * Logs a missing-tag callback.
     */
    private static void logTagNull() {
        Log.d(TAG, "tag is null");
    }

    /**
     * Logs when enabling Android NFC Reader Mode.
     */
    private static void logNfcReaderEnabled() {
        Log.d(TAG, "Enable NFC Reader");
    }

    /**
     * Logs when disabling Android NFC Reader Mode.
     */
    private static void logNfcReaderDisabled() {
        Log.d(TAG, "Disable NFC Reader");
    }

    /**
     * Logs the currently active {@link ScanFilter} for troubleshooting filter behavior.
     *
     * @param scanFilter2 the active filter
     */
    private static void logTagDiscovered(ScanFilter scanFilter2) {
        Log.d(TAG, "onTagDiscovered: " + scanFilter2);
    }

    /**
     * Logs when a pen cannot be removed because the registered pens are not loaded.
     */
    private static void logSdkNotInitialized() {
        Log.d(TAG, "Sdk not initialized");
    }

    /**
     * Logs when the SDK is not ready (registered pens not loaded).
     */
    private static void logNfcSdkNotReady() {
        Log.d(TAG, "Sdk not initialized");
    }

    /**
     * Logs when a pen cannot be registered because the registered pens are not loaded.
     */
    private static void logSdkUnavailable() {
        Log.d(TAG, "Sdk not initialized");
    }

    /**
     * Logs time-to-read diagnostic info.
     */
    private static void logDownloadTime(long endTime, long startTime) {
        Log.d(TAG, "Download time: " + (endTime - startTime));
    }

    /**
     * Logs a RalneNex returned by {@link RalneNexSession#openSession(RalneNexClock)} or updated by doseLog transfer.
     */
    private static void logRalneNexFound(app.novo.RalneNex ralneNex) {
        Log.d(TAG, "RalneNex: " + ralneNex);
    }

    /**
     * Logs unexpected NFC/runtime exceptions not mapped to SDK errors.
     */
    private static void logUnexpectedNfcError(Exception e) {
        Log.e(TAG, "Unexpected NCF error", e);
    }

    /**
     * Logs storage loading failures.
     */
    private static void logLoadNovoPensError(NfcException e) {
        Log.e(TAG, "Error loading NovoPens", e);
    }

    /**
     * Logs errors closing the underlying {@link IsoDep} connection.
     */
    private static void logCloseConnectionError(IOException e) {
        Log.e(TAG, "Error closing connection", e);
    }

    /**
     * Logs RalneNex persistence failures.
     */
    private static void logSaveRalneNexError(NfcException e) {
        Log.e(TAG, "Error saving RalneNex", e);
    }

    /**
     * Logs local storage deletion failures.
     */
    private static void logStorageDeletionError(NfcException e) {
        Log.e(TAG, "Error deleting storage", e);
    }

    /**
     * Logs local RalneNex deletion failures.
     */
    private static void logRalneNexDeletionError(NfcException e) {
        Log.e(TAG, "Error deleting RalneNex", e);
    }

    // endregion
}
