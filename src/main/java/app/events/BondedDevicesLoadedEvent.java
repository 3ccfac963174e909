package app.events;

/**
 * Bus event: SyncService stored the bonded devices from GET /app/devices/.
 */
public class BondedDevicesLoadedEvent {
}
