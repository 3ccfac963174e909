/*
 * Reads records from a pen over the TemperatureProfile base, plus one vendor characteristic
 * located in buildOperationQueue. After initialization it stops the scan, posts an
 * InitializedEvent and requests records from one past a stored sequence number. When record access
 * completes it writes a single byte to the vendor characteristic and disconnects only if that
 * write is refused; the records go to the listener in either case.
 */
package app.analytics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.ble.gatt.BaseGattCallback;
import app.ble.gatt.TemperatureProfile;
import app.bluetooth.DeviceListener;
import app.log.Logger;
import com.prirorio.esysta.Application;
import app.events.InitializedEvent;
import app.ble.record.DeviceRecord;

import java.util.LinkedList;
import java.util.UUID;

public class EsystaBtPenHandler extends TemperatureProfile {

    private static final String TAG = "g";
    private static final UUID SERVICE_UUID = UUID.fromString("c2f00c01-1466-4478-b6dc-88c865226d5f");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("c2f00C0a-1466-4478-b6dc-88c865226d5f");
    /**
     * Last sequence number already held; requests start at the next one.
     */
    private final int retryCount;
    private BluetoothGattCharacteristic characteristic;

    public EsystaBtPenHandler(DeviceListener<DeviceRecord> listener, int retryCount) {
        super(listener);
        this.retryCount = retryCount;
        Logger.info(TAG, "Using EsystaBTPen as Handler");
    }

    public static boolean matchesName(String name) {
        return name != null && name.contains("BT Pen");
    }

    @Override
    protected void onRecordAccessComplete() {
        byte[] data = {0x01};
        // characteristic must have been found by buildOperationQueue; a missing vendor service
        // leaves it null.
        characteristic.setValue(data);
        // A successful write keeps the link open; this handler disconnects only on failure.
        if (!BaseGattCallback.writeCharacteristicSafe(gatt, characteristic)) {
            disconnect();
        }
        if (listener != null) listener.onDevicesListed(deviceInfo, records);
    }

    @Override
    protected void notifyInitialized() {
        if (listener != null) listener.onScanStopped();
        Application.getInstance().getRepository().post(new InitializedEvent());
        // For example, 9 stored gives a request starting at 10.
        requestRecordsFromSequence(retryCount + 1);
    }

    @Override
    protected LinkedList<BaseGattCallback.GattOperation> buildOperationQueue(BluetoothGatt gatt) {
        LinkedList<BaseGattCallback.GattOperation> operations = super.buildOperationQueue(gatt);
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service != null) characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
        return operations;
    }
}
