package app.events;

import android.bluetooth.BluetoothDevice;

/**
 * Holds one Bluetooth device reference as given; null is passed through unchecked.
 */
public class ScanResult2 {
    private final BluetoothDevice device;

    public ScanResult2(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
