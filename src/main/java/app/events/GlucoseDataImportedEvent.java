package app.events;

/**
 * Bus event: SanofiSyncService imported glucose readings from a device.
 */
public class GlucoseDataImportedEvent {
}
