/*
 * Query contract for a device manager: the active, discovered and selected pens, lookup by id or
 * as a full list, and the current scan state and most recent event.
 */
package app.novo;

import java.util.List;

public interface RalneNexManager {
    RalneNex getActivePen();

    ScanState getScanState();

    ManagerEvent getLastEvent();

    RalneNex getPenById(long id);

    List<RalneNex> getAllPens();

    RalneNex getDiscoveredPen();

    RalneNex getSelectedPen();

    enum WorkState {
        IDLE,
        WORKING
    }

    enum ScanState {
        IDLE,
        LISTENING,
        CONNECTED
    }

    enum ManagerEvent {
        LOADING_REGISTERED_NOVO_PENS,
        DELETING_REGISTERED_NOVO_PEN,
        PURGING_REGISTERED_RALNENEX,
        SAVING_NOVO_PEN,
        DELETING_LOCAL_STORAGE,
        REGISTERED_NOVO_PENS_LOADED,
        REGISTERED_NOVO_PEN_DELETED,
        REGISTERED_NOVO_PEN_CREATED,
        REGISTERED_NOVO_PEN_UPDATED,
        UNREGISTERED_NOVO_PEN_DISCOVERED,
        NOVO_PEN_DISCOVERED,
        NFC_STATE_CHANGED,
        UNREGISTERED_NOVO_PEN_DISCARDED,
        STORAGE_DELETED
    }
}
