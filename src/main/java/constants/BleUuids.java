package constants;

import java.util.UUID;

/**
 * UUIDs of advertisements the auto-connect scan filters on.
 */
public final class BleUuids {

    /**
     * 16-bit service-data UUID 0xEFD3 of the Sanofi TalriNia advertisement (the scan checks that the
     * service-data UUID contains "efd3"); its data is the pen's resolvable identifier.
     */
    public static final UUID SANOFI_TALRINIA_ADVERTISEMENT_UUID =
            UUID.fromString("0000efd3-0000-1000-8000-00805f9b34fb");

    private BleUuids() {
    }
}
