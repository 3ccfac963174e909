package app.events;

import java.util.ArrayList;

import device.GlucoseRecord;
import device.SourceDevice;

public class ReadingBatch {

    private final SourceDevice source;
    private final ArrayList<GlucoseRecord> items;
    private final long createdAt;

    public ReadingBatch(SourceDevice source, ArrayList<GlucoseRecord> items) {
        this.source = source;
        // This is the caller's list, not a copy, so later changes to it show here.
        this.items = items;
        // Set when the batch is built, in epoch milliseconds.
        this.createdAt = System.currentTimeMillis();
    }

    public SourceDevice getSource() {
        return source;
    }

    public ArrayList<GlucoseRecord> getItems() {
        return items;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
