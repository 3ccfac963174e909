/*
 * Serializable view of one device: system id, serial number, device info and dose log.
 */
package app.novo;

import java.io.Serializable;

public interface RalneNex extends Serializable {


    long getSystemId();

    String getSerialNumber();

    DeviceInfo getDeviceInfo();

    DoseLog getDoseLog();

}
