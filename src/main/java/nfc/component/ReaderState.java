package nfc.component;

import app.dose.RalneNex;
import app.novo.RalneNexManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Internal, immutable implementation of {@link RalneNexManager} used by the SDK’s core state store.
 *
 * <p>{@link ReaderState} represents the snapshot delivered to listeners. It contains:</p>
 * <ul>
 *   <li><b>Work state</b>: {@link WorkState#IDLE} or {@link WorkState#WORKING} plus the last {@link ManagerEvent}</li>
 *   <li><b>Registered NovoPens</b>: {@link #novoPens} loaded from local storage</li>
 *   <li><b>Current discovered RalneNex</b>: {@link #currentRalneNex} (most recently processed scan result)</li>
 *   <li><b>Selected RalneNex</b>: {@link #selectedRalneNex} (optional)</li>
 *   <li><b>Scan state</b>: {@link ScanState} (idle/listening/connected)</li>
 * </ul>
 *
 * <h2>Immutability and copy-on-write</h2>
 * <p>All "with" style methods on this class perform copy-on-write semantics: they return a new
 * instance with updated fields, leaving the original instance untouched.</p>
 *
 * <h2>Selection semantics note</h2>
 * <p>{@link #withNovoPens(List, Pen, ManagerEvent)} preserves the selection across pen list
 * refreshes by re-locating the previously selected pen by system id.</p>
 */
class ReaderState implements RalneNexManager {
    /**
     * Pen most recently read from a tag (or {@code null}).
     */
    private final RalneNex currentRalneNex;

    /**
     * Selected pen, located in the loaded list by system id.
     */
    private final app.novo.RalneNex selectedRalneNex;

    /**
     * Stored as passed. Every with method hands in a fresh copy, so later changes to a caller's
     * list never reach a snapshot.
     */
    private final List<RalneNex> novoPens;
    private final WorkState workState;
    /**
     * False until a load succeeds, and false again after a load failure. Operations that need the
     * list check this first.
     */
    private final boolean novoPensLoaded;
    private final ScanState connectionState;
    private final ManagerEvent lastAction;

    /**
     * Creates an initial empty state snapshot.
     *
     * <p>Default values:</p>
     * <ul>
     *   <li>no current/selected pen</li>
     *   <li>empty {@link #novoPens}</li>
     *   <li>{@link WorkState#IDLE}</li>
     *   <li>{@code novoPensLoaded = false}</li>
     *   <li>{@link ScanState#IDLE}</li>
     *   <li>no last action</li>
     * </ul>
     */
    ReaderState() {
        // A fresh list per instance, so no two initial states share one.
        this(null, null, new ArrayList<>(), WorkState.IDLE, false, ScanState.IDLE, null);
    }

    /**
     * Creates a new immutable state snapshot.
     *
     * @param currentRalneNex the most recently discovered pen (may be null)
     * @param selectedRalneNex the currently selected pen (may be null)
     * @param novoPens list of registered pens loaded from storage
     * @param workState whether the SDK is idle or working
     * @param novoPensLoaded whether {@link #novoPens} currently represents a loaded snapshot
     * @param connectionState internal connection state
     * @param lastAction last manager event responsible for this snapshot
     */
    private ReaderState(RalneNex currentRalneNex,
                        app.novo.RalneNex selectedRalneNex,
                        List<RalneNex> novoPens,
                        WorkState workState,
                        boolean novoPensLoaded,
                        ScanState connectionState,
                        ManagerEvent lastAction) {
        this.currentRalneNex = currentRalneNex;
        this.selectedRalneNex = selectedRalneNex;
        this.novoPens = novoPens;
        this.workState = workState;
        this.novoPensLoaded = novoPensLoaded;
        this.connectionState = connectionState;
        this.lastAction = lastAction;
    }

    /**
     * Returns the last {@link ManagerEvent} that triggered this state snapshot.
     *
     * @return last action, or {@code null} for the initial state
     */
    @Override
    public ManagerEvent getLastEvent() {
        return lastAction;
    }

    /**
     * Finds a registered RalneNex by system id.
     *
     * @param systemId pen system id
     * @return matching pen, or {@code null} if not found
     */
    @Override
    public app.novo.RalneNex getPenById(long systemId) {
        return findRalneNex(systemId);
    }

    /**
     * Returns an unmodifiable view of the registered NovoPens currently loaded from storage.
     *
     * @return unmodifiable list of registered pens
     */
    @Override
    public List<app.novo.RalneNex> getAllPens() {
        // A read-only view over this snapshot's own copy.
        return Collections.unmodifiableList(novoPens);
    }

    /**
     * Returns the most recently discovered pen, if any.
     *
     * @return current discovered pen, or {@code null}
     */
    @Override
    public app.novo.RalneNex getDiscoveredPen() {
        return currentRalneNex;
    }

    /**
     * Returns the selected pen.
     *
     * @return selected pen from the loaded list, or {@code null}
     */
    @Override
    public app.novo.RalneNex getSelectedPen() {
        return selectedRalneNex;
    }

    /**
     * Returns the current internal connection state.
     *
     * @return scan/connection state
     */
    @Override
    public ScanState getScanState() {
        return connectionState;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Equality is based on:</p>
     * <ul>
     *   <li>{@link #currentRalneNex}</li>
     *   <li>{@link #novoPens}</li>
     *   <li>{@link #workState}</li>
     *   <li>{@link #novoPensLoaded}</li>
     * </ul>
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReaderState that = (ReaderState) o;
        // The selected pen, scan state and last event are left out, so two snapshots that differ
        // only there compare equal.
        return novoPensLoaded == that.novoPensLoaded
                && Objects.equals(currentRalneNex, that.currentRalneNex)
                && Objects.equals(novoPens, that.novoPens)
                && workState == that.workState;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Hash is computed from the same fields as {@link #equals(Object)}.</p>
     */
    @Override
    public int hashCode() {
        return Objects.hash(currentRalneNex, novoPens, workState, novoPensLoaded);
    }

    // region: Copy-on-write "with" transitions (used by StateStore during state updates)

    /**
     * Returns a new state with updated scan/connection state and event attribution.
     *
     * @param connectionState new scan state
     * @param lastAction last manager event for attribution
     * @return updated immutable snapshot
     */
    ReaderState withConnectionState(ScanState connectionState, ManagerEvent lastAction) {
        // Every transition copies the list, so no two snapshots share one.
        return new ReaderState(this.currentRalneNex, this.selectedRalneNex, new ArrayList<>(this.novoPens),
                this.workState, this.novoPensLoaded, connectionState, lastAction);
    }

    /**
     * Returns a new state with updated work state and event attribution.
     *
     * @param workState whether the SDK is working or idle
     * @param lastAction last manager event for attribution
     * @return updated immutable snapshot
     */
    ReaderState withWorkState(WorkState workState, ManagerEvent lastAction) {
        return new ReaderState(this.currentRalneNex, this.selectedRalneNex, new ArrayList<>(this.novoPens),
                workState, this.novoPensLoaded, this.connectionState, lastAction);
    }

    /**
     * Returns a new state with an updated list of registered NovoPens, marked as loaded.
     *
     * <p>If {@code newRalneNex} is null, the method attempts to preserve the previous selection by looking
     * for a matching {@link RalneNex} in the new list using {@link #matchesRalneNex(Pen, RalneNex)}.</p>
     *
     * @param novoPens new list of registered pens
     * @param newRalneNex pen to select, located in the new list by system id
     * @param lastAction last manager event for attribution
     * @return updated immutable snapshot
     */
    ReaderState withNovoPens(List<RalneNex> novoPens, app.novo.RalneNex newRalneNex, ManagerEvent lastAction) {
        // An explicit pen wins; otherwise the previous selection is kept. Either way it is located
        // again by system id in the new list, and becomes null when absent. Example: with the
        // selection at id 7 and a new list holding ids 3 and 5, the result has no selection.
        app.novo.RalneNex fetchNewRalneNex = Optional.ofNullable(newRalneNex).orElse(this.selectedRalneNex);
        app.novo.RalneNex nextSelectedRalneNex = null;
        if (fetchNewRalneNex != null) {
            // If the list holds the same id twice, the first match wins.
            nextSelectedRalneNex = novoPens.stream().filter(ralneNex -> this.matchesRalneNex(fetchNewRalneNex, ralneNex)).findFirst().orElse(null);
        }
        // Replacing the list always marks it loaded, even when the new list is empty.
        return new ReaderState(this.currentRalneNex, nextSelectedRalneNex, new ArrayList<>(novoPens),
                this.workState, true, this.connectionState, lastAction);
    }

    /**
     * Returns a new state with an updated current discovered RalneNex.
     *
     * @param ralneNex updated discovered pen
     * @param lastAction last manager event for attribution
     * @return updated immutable snapshot
     */
    ReaderState withCurrentRalneNex(RalneNex ralneNex, ManagerEvent lastAction) {
        return new ReaderState(ralneNex, this.selectedRalneNex, new ArrayList<>(this.novoPens),
                this.workState, this.novoPensLoaded, this.connectionState, lastAction);
    }

    /**
     * Finds a RalneNex in the registered list by system id.
     *
     * @param systemId RalneNex system id
     * @return matching pen or {@code null} if not registered
     */
    RalneNex findRalneNex(long systemId) {
        // Returns the first pen with the id, or null. An unloaded or cleared list always gives
        // null.
        return this.novoPens.stream().filter(ralneNex -> this.matchesId(systemId, ralneNex)).findFirst().orElse(null);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Returns the current discovered pen.</p>
     */
    @Override
    public RalneNex getActivePen() {
        return this.currentRalneNex;
    }

    /**
     * Returns a new state with cleared registered pens, marked as not loaded.
     *
     * @param lastAction event attribution for the failure/reset
     * @return updated immutable snapshot
     */
    ReaderState withNovoPensCleared(ManagerEvent lastAction) {
        // The discovered and selected pens survive the clear; only the list and the loaded flag
        // change.
        return new ReaderState(this.currentRalneNex, this.selectedRalneNex, new ArrayList<>(), this.workState, false, this.connectionState, lastAction);
    }

    // endregion

    // region: Helpers

    /**
     * Compares two NovoPens for same identity (system id).
     *
     * @param oldPen previous pen (expected match)
     * @param newPen candidate pen from freshly loaded list
     * @return true if both represent the same system id
     */
    private static boolean matchesRalneNex(app.novo.RalneNex oldPen, RalneNex newPen) {
        // Identity is the system id alone; other fields are ignored.
        return newPen.getSystemId() == oldPen.getSystemId();
    }

    /**
     * Checks whether the provided id matches a pen’s system id.
     *
     * @param registeredPenId expected system id
     * @param registeredPen pen to check
     * @return true if equal
     */
    private static boolean matchesId(long registeredPenId, RalneNex registeredPen) {
        return registeredPenId == registeredPen.getSystemId();
    }

    /**
     * Returns whether {@link #novoPens} currently represents a loaded snapshot from persistence.
     *
     * @return true when loaded
     */
    public boolean isNovoPensLoaded() {
        return novoPensLoaded;
    }
    // endregion
}
