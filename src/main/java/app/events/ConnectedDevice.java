/*
 * Wraps one BluetoothDevice, set at construction and returned as is by getDevice; null is not
 * rejected.
 */
package app.events;

import android.bluetooth.BluetoothDevice;

public class ConnectedDevice {
    private final BluetoothDevice device;

    public ConnectedDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
