package app.ble.uuid;

import java.util.UUID;

import app.ble.GattUuids;

/**
 * The Record Access Control Point (0x2A52) through which stored records are requested.
 */
public final class RacpUuids {

    public static final UUID RACP = GattUuids.fromShort(0x2A52);

    private RacpUuids() {
    }
}
