/*
 * Stores one BluetoothDevice given at construction; the class offers no accessor for it.
 */
package app.events;

import android.bluetooth.BluetoothDevice;

public class DeviceBinding {
    private final BluetoothDevice device;

    public DeviceBinding(BluetoothDevice device) {
        this.device = device;
    }
}
