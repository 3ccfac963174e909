package app.events;

/**
 * Bus event: SyncService stored a batch of day evaluations. days is the number of evaluations
 * received, timestamp the date of the latest valid one (0 when none is valid).
 */
public class MoreEntriesLoadedEvent {
    private final int days;
    private final long timestamp;

    public MoreEntriesLoadedEvent(int days, long timestamp) {
        this.days = days;
        this.timestamp = timestamp;
    }

    public int getDays() {
        return days;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
