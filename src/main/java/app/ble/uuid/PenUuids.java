package app.ble.uuid;

import java.util.UUID;

/**
 * The pen service read by TemperatureProfile (the app's own BT pen and generic pens). The service is
 * the vendor service c2f00c01-1466-4478-b6dc-88c865226d5f that EsystaBtPenHandler also
 * opens (it holds the transfer-done characteristic c2f00c0a); GenericPenHandler matches it in the
 * advertisement and leaves out "BT Pen" names, which advertise it too. The measurement and context
 * characteristics are numbered in the same vendor base (0c02, 0c03); the code does not name them.
 */
public final class PenUuids {

    public static final UUID SERVICE = UUID.fromString("c2f00c01-1466-4478-b6dc-88c865226d5f");
    /** Dose measurement, notified; same layout as a glucose measurement (flags, sequence, time). */
    public static final UUID MEASUREMENT = UUID.fromString("c2f00c02-1466-4478-b6dc-88c865226d5f");
    /** Dose context (temperature and status), notified after the measurement of the same sequence. */
    public static final UUID CONTEXT = UUID.fromString("c2f00c03-1466-4478-b6dc-88c865226d5f");

    private PenUuids() {
    }
}
