package app.ble;

import java.util.UUID;

/**
 * Standard Bluetooth SIG UUIDs that BaseGattCallback reads on every device before the
 * profile-specific work: the CCCD descriptor, the Service Changed indication of the Generic
 * Attribute service, and the device details and battery level.
 */
public final class GattUuids {

    /** Client Characteristic Configuration descriptor (0x2902), written to enable notify/indicate. */
    public static final UUID DESCRIPTOR_CCCD = fromShort(0x2902);

    /** Generic Attribute service (0x1801), whose Service Changed characteristic is indicated first. */
    public static final UUID SERVICE_INDICATION = fromShort(0x1801);
    /** Service Changed (0x2A05). */
    public static final UUID CHAR_INDICATION = fromShort(0x2A05);

    /**
     * Device Information service (0x180A). Manufacturer and model are read from it; the model
     * number string is what GenericBgmHandler.normalizeModel maps (e.g. "921").
     */
    public static final UUID SERVICE_MAIN = fromShort(0x180A);
    /** Device Name (0x2A00). */
    public static final UUID CHAR_DEVICE_NAME = fromShort(0x2A00);
    /** Appearance (0x2A01). */
    public static final UUID CHAR_APPEARANCE = fromShort(0x2A01);
    /** Peripheral Preferred Connection Parameters (0x2A04). */
    public static final UUID CHAR_PPCP = fromShort(0x2A04);
    /** Manufacturer Name String (0x2A29). */
    public static final UUID CHAR_MANUFACTURER = fromShort(0x2A29);
    /** Model Number String (0x2A24). */
    public static final UUID CHAR_MODEL = fromShort(0x2A24);

    /** Battery service (0x180F). */
    public static final UUID SERVICE_BATTERY = fromShort(0x180F);
    /** Battery Level (0x2A19), one unsigned byte in percent. */
    public static final UUID CHAR_BATTERY_LEVEL = fromShort(0x2A19);

    private GattUuids() {
    }

    /**
     * Expands a 16-bit SIG number on the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB.
     */
    public static UUID fromShort(int shortUuid) {
        return new UUID(((long) (shortUuid & 0xFFFF) << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
