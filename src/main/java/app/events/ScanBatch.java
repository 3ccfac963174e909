/*
 * Holds DeviceRecord items with the InsulinRecordBatch they came with and the
 * System.currentTimeMillis value at construction. The caller's list is stored by reference, not
 * copied, so later changes to it appear through getItems.
 */
package app.events;

import java.util.ArrayList;

import app.ble.record.DeviceRecord;
import nfc.InsulinRecordBatch;

public class ScanBatch {

    private final InsulinRecordBatch source;
    private final ArrayList<DeviceRecord> items;
    private final long createdAt;

    public ScanBatch(InsulinRecordBatch source, ArrayList<DeviceRecord> items) {
        this.source = source;
        this.items = items;
        this.createdAt = System.currentTimeMillis();
    }

    public InsulinRecordBatch getSource() {
        return source;
    }

    public ArrayList<DeviceRecord> getItems() {
        return items;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
