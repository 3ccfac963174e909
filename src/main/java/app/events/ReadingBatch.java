/*
 * Groups GlucoseRecord items from a ConnectedDevice source and stamps the batch with
 * System.currentTimeMillis at construction. The list is kept by reference, so later changes by the
 * caller show through getItems.
 */
package app.events;

import java.util.ArrayList;

import app.ble.record.GlucoseRecord;
import app.device.ConnectedDevice;

public class ReadingBatch {

    private final ConnectedDevice source;
    private final ArrayList<GlucoseRecord> items;
    private final long createdAt;

    public ReadingBatch(ConnectedDevice source, ArrayList<GlucoseRecord> items) {
        this.source = source;
        this.items = items;
        this.createdAt = System.currentTimeMillis();
    }

    public ConnectedDevice getSource() {
        return source;
    }

    public ArrayList<GlucoseRecord> getItems() {
        return items;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
