package app.events;

/**
 * Bus event: SyncService stored the expected HbA1c.
 */
public class ExpectedHba1cLoadedEvent {
}
