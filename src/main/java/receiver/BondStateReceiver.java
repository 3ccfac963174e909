package receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirorio.esysta.Application;

import app.events.BondStateEvent;

/**
 * Registered for BluetoothDevice.ACTION_BOND_STATE_CHANGED while a device pairs during setup
 * (LinearStepper); passes each change to the bus as a BondStateEvent, on which BaseGattCallback
 * starts the service discovery once the bond is made.
 */
public class BondStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
        Application.getInstance().getRepository().post(new BondStateEvent(device, bondState, previousState));
    }
}
