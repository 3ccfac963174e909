package app.events;

import android.bluetooth.BluetoothDevice;

/**
 * Bus event: the bond state of a Bluetooth device changed
 * (BluetoothDevice.ACTION_BOND_STATE_CHANGED with its EXTRA_DEVICE, EXTRA_BOND_STATE and
 * EXTRA_PREVIOUS_BOND_STATE).
 */
public class BondStateEvent {
    private final BluetoothDevice device;
    private final int bondState;
    private final int previousState;

    public BondStateEvent(BluetoothDevice device, int bondState, int previousState) {
        this.device = device;
        this.bondState = bondState;
        this.previousState = previousState;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getBondState() {
        return bondState;
    }

    public int getPreviousState() {
        return previousState;
    }
}
