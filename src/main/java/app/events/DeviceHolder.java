/*
 * Holds a single BluetoothDevice, fixed at construction and returned as is by getDevice.
 */
package app.events;

import android.bluetooth.BluetoothDevice;

public class DeviceHolder {
    private final BluetoothDevice device;

    public DeviceHolder(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
