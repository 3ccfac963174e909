package nfc;

import app.device.ConnectedDevice;

/**
 * The NFC pen (RalneNex) whose dose log is imported, described like a connected device. The pen
 * has no Bluetooth address: its NFC system id (decimal) stands in as address and device id, the
 * serial number is the id printed on the pen, and the pen model doubles as its name.
 */
public class InsulinRecordBatch extends ConnectedDevice {

    private String systemId;

    public InsulinRecordBatch() {
    }

    /** The pen's system id as a decimal string; it is also the pen's address. */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
        setAddress(systemId);
    }

    public String getDeviceId() {
        return systemId;
    }

    public void setDeviceModel(String model) {
        setModel(model);
    }

    /** The pen model, e.g. "RalneNex", which selects how the sync matches doses. */
    public String getPenModel() {
        return getModel();
    }

    public void setFirmwareVersion(String firmwareVersion) {
        setFirmwareRevision(firmwareVersion);
    }

    /** The name the pen was given, else its model. */
    @Override
    public String getName() {
        return super.getName() != null ? super.getName() : getModel();
    }
}
