/*
 * Read-only accessors for a device's model, maker, firmware version and battery level.
 */
package app.novo;

public interface DeviceInfo {
    String getModelName();

    String getManufacturer();

    String getFirmwareVersion();

    Integer getBatteryLevel();
}
