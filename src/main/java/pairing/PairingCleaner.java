package pairing;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Removes pairings that the app started but that never completed. Connecting to an unbonded meter
 * or pen starts createBond(); when the connection fails or is given up while the bond is still
 * BOND_BONDING, the half-made bond would make the next attempt fail, so the cleaner watches the
 * bond changes and removes the bonds left in that state.
 *
 * <p>{@link #start(Context)} begins watching, {@link #clean(Context)} removes the pending bonds and
 * keeps watching, {@link #clean()} removes them, and {@link #stop()} and {@link #clearAll()} remove
 * them and stop watching.</p>
 */
public final class PairingCleaner {

    private static final String TAG = "PairingCleaner";

    /** Devices whose bonding started while watching and has neither completed nor failed. */
    private static final Map<String, BluetoothDevice> pendingBonds = new LinkedHashMap<>();

    private static Context watchContext;
    private static BroadcastReceiver receiver;

    private PairingCleaner() {
    }

    /** Begins watching bond changes (idempotent); the receiver is held on the application context. */
    public static synchronized void start(Context context) {
        if (receiver != null) {
            return;
        }
        watchContext = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if (device != null) {
                    onBondStateChanged(device, state);
                }
            }
        };
        watchContext.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /** Removes the pending bonds and keeps (or begins) watching with the given context. */
    public static synchronized void clean(Context context) {
        clean();
        start(context);
    }

    /** Removes every bond that started while watching and is still being made. */
    public static synchronized void clean() {
        for (BluetoothDevice device : pendingBonds.values()) {
            removeBond(device);
        }
        pendingBonds.clear();
    }

    /** Removes the pending bonds and stops watching. */
    public static synchronized void stop() {
        clean();
        if (receiver != null) {
            watchContext.unregisterReceiver(receiver);
            receiver = null;
            watchContext = null;
        }
    }

    /** Same as {@link #stop()}: used when every connection is closed at once. */
    public static synchronized void clearAll() {
        stop();
    }

    static synchronized void onBondStateChanged(BluetoothDevice device, int state) {
        if (state == BluetoothDevice.BOND_BONDING) {
            pendingBonds.put(device.getAddress(), device);
        } else {
            // BOND_BONDED completed the pairing, BOND_NONE ended it: nothing is left to remove.
            pendingBonds.remove(device.getAddress());
        }
    }

    /**
     * BluetoothDevice.removeBond() is hidden from the SDK, so it is called by reflection; it also
     * cancels a bonding in progress.
     */
    private static void removeBond(BluetoothDevice device) {
        try {
            if (device.getBondState() != BluetoothDevice.BOND_NONE) {
                device.getClass().getMethod("removeBond").invoke(device);
            }
        } catch (SecurityException e) {
            Log.i(TAG, "Bluetooth permissions are not allowed");
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "removeBond failed for " + device.getAddress(), e);
        }
    }
}
