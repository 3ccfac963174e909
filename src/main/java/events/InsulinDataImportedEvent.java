package events;

/**
 * Bus event: SanofiSyncService imported insulin records from a device.
 */
public class InsulinDataImportedEvent {
}
