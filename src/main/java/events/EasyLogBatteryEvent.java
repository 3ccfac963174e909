package events;

/**
 * Bus event: the battery state of a TalriNia (EasyLog) device, identified by its Bluetooth
 * address.
 */
public class EasyLogBatteryEvent {
    private final String address;
    private final boolean low;

    public EasyLogBatteryEvent(String address, boolean low) {
        this.address = address;
        this.low = low;
    }

    public String getAddress() {
        return address;
    }

    public boolean isLow() {
        return low;
    }
}
