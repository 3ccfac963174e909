package app.events;

/**
 * Bus event: a device handler finished initialising the connected device (BLE meter or pen, or the
 * NFC pen).
 */
public class InitializedEvent {
}
