/*
 * Drives a glucose meter matched by a name substring through GlucoseProfile plus one vendor
 * characteristic, looked up in buildOperationQueue. After initialization it stops the scan, posts
 * an InitializedEvent and requests records past a stored sequence number. On the record-access
 * response it writes a fixed eight-byte command, waits one second, disconnects and delivers the
 * records. From that command on, connection failures are reported as connected.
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

public class BeurerGl49Handler extends GlucoseProfile {

    private static final String TAG = "e";
    private static final UUID SERVICE_UUID = UUID.fromString("00001523-1212-EFDE-1523-785FEABCD123");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("00001524-1212-EFDE-1523-785FEABCD123");
    private final int retryCount;
    /**
     * Set true just before the closing command is written; it is never reset on this instance.
     */
    private boolean commandSent;
    private BluetoothGattCharacteristic characteristic;

    public BeurerGl49Handler(DeviceListener<GlucoseRecord> listener, int retryCount) {
        super(listener);
        this.retryCount = retryCount;
        Logger.info(TAG, "Using Beurer GL49 as Handler");
    }

    public static boolean matchesName(String name) {
        return name != null && name.contains("GL49");
    }

    @Override
    protected void onRacpResponse() {
        commandSent = true;
        // Needs characteristic from buildOperationQueue; it stays null when the vendor service is
        // missing.
        characteristic.setValue(new byte[]{(byte) 0x51, (byte) 0x50, 0x00, 0x00, 0x00, 0x00, (byte) 0xa3, (byte) 0x44});
        BaseGattCallback.writeCharacteristicSafe(gatt, characteristic);
        try {
            // Blocks the calling thread for one second between the write and the disconnect.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        disconnect();
        if (listener != null) {
            deviceInfo.setManufacturer("Beurer");
            listener.onDevicesListed(deviceInfo, records);
        }
    }

    @Override
    protected float toMgPerDl(int value) {
        // Divides by 18 and truncates to one decimal instead of rounding: 100 gives 5.555…, times
        // 10 is 55.55…, the int cast makes 55, so the result is 5.5.
        return (int) (value / 18.0F * 10.0F) / 10.0F;
    }

    @Override
    protected void notifyConnectionFailed(BluetoothDevice device) {
        // Failures after the closing command go to onDeviceConnected; earlier ones to
        // onDeviceDisconnected.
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
        requestRecordsFromSequence(retryCount + 1);
    }

    @Override
    protected LinkedList<BaseGattCallback.GattOperation> buildOperationQueue(BluetoothGatt gatt) {
        LinkedList<BaseGattCallback.GattOperation> operations = super.buildOperationQueue(gatt);
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        // The base queue is returned unchanged; this override only captures the vendor
        // characteristic.
        if (service != null) characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
        return operations;
    }
}
