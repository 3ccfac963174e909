package app.ble.uuid;

import java.util.UUID;

import app.ble.GattUuids;

/**
 * The Bluetooth SIG Glucose profile: the Glucose service and the characteristics GlucoseProfile
 * subscribes to.
 */
public final class GlucoseUuids {

    /** Glucose service (0x1808); GenericBgmHandler also matches it in the advertisement. */
    public static final UUID SERVICE = GattUuids.fromShort(0x1808);
    /** Glucose Measurement (0x2A18), notified. */
    public static final UUID MEASUREMENT = GattUuids.fromShort(0x2A18);
    /** Glucose Measurement Context (0x2A34), notified. */
    public static final UUID MEASUREMENT_CONTEXT = GattUuids.fromShort(0x2A34);
    /** Record Access Control Point (0x2A52), written and indicated. */
    public static final UUID RACP = RacpUuids.RACP;

    private GlucoseUuids() {
    }
}
