/*
 * Event object carrying the BluetoothDevice it was created with, returned unchanged by getDevice.
 */
package app.events;

import android.bluetooth.BluetoothDevice;

public class DeviceConnectedEvent {
    private final BluetoothDevice device;

    public DeviceConnectedEvent(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
