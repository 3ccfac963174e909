/*
 * Holds one InsulinRecordBatch, set at construction and returned by getState.
 */
package app.events;

import nfc.InsulinRecordBatch;

public class StatusHolder {
    private final InsulinRecordBatch state;

    public StatusHolder(InsulinRecordBatch state) {
        this.state = state;
    }

    public InsulinRecordBatch getState() {
        return state;
    }
}
