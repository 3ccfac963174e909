package app.device;

import com.prirorio.esysta.entity.SanofiTalriNiaDevice;

/**
 * The meter or pen a connection reads: what the BLE connection learns (Bluetooth address and name,
 * the Device Information and GAP characteristics, battery level, serial number) and, for a Sanofi
 * TalriNia pen, its registration data. It travels with the records in ReadingBatch and
 * ReadingSnapshot and fills the devices row.
 */
public class ConnectedDevice {

    private static final String PRODUCT_TALRINIA = "TALRINIA";

    private String address;
    private String name;
    private String deviceName;
    private String appearance;
    private String ppcp;
    private String manufacturer;
    private String model;
    private String serialNumber;
    private String firmwareRevision;
    private String hardwareRevision;
    private Integer batteryLevel;
    private SanofiTalriNiaDevice talriNiaDevice;

    public ConnectedDevice() {
    }

    /** Bluetooth address of the device. */
    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /** Name the device advertises. */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** GAP Device Name characteristic. */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /** GAP Appearance characteristic, as read. */
    public void setAppearance(String appearance) {
        this.appearance = appearance;
    }

    /** GAP Peripheral Preferred Connection Parameters, as read. */
    public void setPpcp(String ppcp) {
        this.ppcp = ppcp;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * The serial number the device reported; a device that reports none is known by its Bluetooth
     * address, which then keys its devices row.
     */
    public String getSerialNumber() {
        return serialNumber != null ? serialNumber : address;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    /** Battery level in percent, null until read. */
    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Integer getBatteryValue() {
        return batteryLevel;
    }

    /** The battery level of this connection, stored as the device's last battery value. */
    public Integer getLastBatteryValue() {
        return batteryLevel;
    }

    /** Registration data of a Sanofi TalriNia pen; null for every other device. */
    public void setTalriNiaDevice(SanofiTalriNiaDevice talriNiaDevice) {
        this.talriNiaDevice = talriNiaDevice;
    }

    public SanofiTalriNiaDevice getTalriNiaDevice() {
        return talriNiaDevice;
    }

    public SanofiTalriNiaDevice getSanofiDevice() {
        return talriNiaDevice;
    }

    /** The device-specific record logged with the device: the TalriNia data, if any. */
    public SanofiTalriNiaDevice getDeviceRecord() {
        return talriNiaDevice;
    }

    /**
     * "TALRINIA" (the Device.Product name) when TalriNia data is attached; the connection knows
     * no other product, which the stepper that saves the device sets, so it gives "" then.
     */
    public String getProduct() {
        return talriNiaDevice != null ? PRODUCT_TALRINIA : "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{address=" + address
                + ", name=" + name
                + ", deviceName=" + deviceName
                + ", appearance=" + appearance
                + ", ppcp=" + ppcp
                + ", manufacturer=" + manufacturer
                + ", model=" + model
                + ", serialNumber=" + getSerialNumber()
                + ", firmware=" + firmwareRevision
                + ", hardware=" + hardwareRevision
                + ", battery=" + batteryLevel
                + ", talriNia=" + (talriNiaDevice != null) + '}';
    }
}
