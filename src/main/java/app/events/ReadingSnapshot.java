/*
 * Captures DeviceRecord items from a ConnectedDevice together with the wall-clock milliseconds at
 * construction.
 */
package app.events;

import java.util.ArrayList;

import app.ble.record.DeviceRecord;
import app.device.ConnectedDevice;

public class ReadingSnapshot {

    private final ConnectedDevice source;
    private final ArrayList<DeviceRecord> items;
    private final long createdAt;

    public ReadingSnapshot(ConnectedDevice source, ArrayList<DeviceRecord> items) {
        this.source = source;
        // The list is copied, so later adds or removes on the caller's list leave this snapshot
        // alone, though the records themselves are shared; a null list throws at items.size().
        this.items = new ArrayList<>(items.size());
        this.items.addAll(items);
        this.createdAt = System.currentTimeMillis();
    }

    public ConnectedDevice getSource() {
        return source;
    }

    public ArrayList<DeviceRecord> getItems() {
        return items;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
