/*
 * Handles a glucose meter matched by a name substring, using GlucoseProfile and one vendor
 * characteristic found in buildOperationQueue. Initialization stops the scan, posts an
 * InitializedEvent and requests records since a point given by retryDelay. When the record-access
 * response arrives, it writes an eight-byte command to the vendor characteristic, sets
 * commandSent, waits one second, disconnects and delivers the records. commandSent then decides
 * whether a connection failure is reported as connected or disconnected.
 */
package app.analytics;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.ble.gatt.BaseGattCallback;
import app.ble.gatt.GlucoseProfile;
import app.bluetooth.DeviceListener;
import app.log.Logger;
import com.prirorio.esysta.Application;
import app.events.InitializedEvent;
import app.ble.record.GlucoseRecord;

import java.util.LinkedList;
import java.util.UUID;

public class BeurerGl50EvoHandler extends GlucoseProfile {

    private static final String TAG = "f";
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    /**
     * Passed unchanged to requestRecordsSinceTime as the start of the requested range.
     */
    private final long retryDelay;
    private boolean commandSent;
    private BluetoothGattCharacteristic characteristic;

    public BeurerGl50EvoHandler(DeviceListener<GlucoseRecord> listener, long retryDelay) {
        super(listener);
        this.retryDelay = retryDelay;
        Logger.info(TAG, "Using BeurerGL50evo as Handler");
    }

    public static boolean matchesName(String name) {
        return name != null && name.contains("Beurer GL50EVO");
    }

    @Override
    protected void onRacpResponse() {
        // characteristic is null unless buildOperationQueue found the vendor service, so that must
        // run first.
        characteristic.setValue(new byte[]{0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        BaseGattCallback.writeCharacteristicSafe(gatt, characteristic);
        // Set after the write call returns, whatever its result.
        commandSent = true;
        try {
            // Holds the calling thread for one second before disconnecting.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        disconnect();
        if (listener != null) listener.onDevicesListed(deviceInfo, records);
    }

    @Override
    protected void notifyConnectionFailed(BluetoothDevice device) {
        // Once the command has gone out, a failure is reported through onDeviceConnected; before
        // that through onDeviceDisconnected.
        if (commandSent) {
            if (listener != null) listener.onDeviceConnected(device);
        } else {
            if (listener != null) listener.onDeviceDisconnected(device);
        }
    }

    @Override
    protected void notifyInitialized() {
        if (listener != null) listener.onScanStopped();
        Application.getInstance().getRepository().post(new InitializedEvent());
        requestRecordsSinceTime(retryDelay);
    }

    @Override
    protected LinkedList<BaseGattCallback.GattOperation> buildOperationQueue(BluetoothGatt gatt) {
        LinkedList<BaseGattCallback.GattOperation> operations = super.buildOperationQueue(gatt);
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        // Only a side effect on characteristic; the base operations are returned as they are.
        if (service != null) characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
        return operations;
    }
}
