/*
 * Pairs a BluetoothDevice with a BluetoothGatt handle so both travel together; neither is
 * null-checked, and the holder neither opens nor closes the GATT connection.
 */
package app.events;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class GattSession {

    private final BluetoothDevice device;
    private final BluetoothGatt gatt;

    public GattSession(BluetoothDevice device, BluetoothGatt gatt) {
        this.device = device;
        this.gatt = gatt;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }
}
