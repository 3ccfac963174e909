/*
 * Wraps one BluetoothDevice, fixed at construction and returned unchanged by getDevice.
 */
package app.events;

import android.bluetooth.BluetoothDevice;

public class PeerDevice {
    private final BluetoothDevice device;

    public PeerDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
