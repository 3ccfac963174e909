/*
 * Acts as the general pen handler over TemperatureProfile, chosen when the advertisement carries
 * the pen service UUID and the name lacks the substring matched by the dedicated pen handler.
 * After initialization it stops the scan, posts an InitializedEvent and requests records from one
 * past a stored sequence number. When record access completes it disconnects and delivers the
 * records.
 */
package app.analytics;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import app.ble.gatt.TemperatureProfile;
import app.bluetooth.DeviceListener;
import app.log.Logger;
import com.prirorio.esysta.Application;
import app.events.InitializedEvent;
import app.ble.record.DeviceRecord;
import app.ble.uuid.PenUuids;

import java.util.List;

public class GenericPenHandler extends TemperatureProfile {

    private static final String TAG = "i";
    private final int retryCount;

    public GenericPenHandler(DeviceListener<DeviceRecord> listener, int retryCount) {
        super(listener);
        this.retryCount = retryCount;
        Logger.info(TAG, "Using Generic Pen as Handler");
    }

    public static boolean matchesScanRecord(String name, ScanRecord scanRecord) {
        List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
        // Rejects null names, names that EsystaBtPenHandler matches, and advertisements without
        // service UUIDs.
        if (name == null || name.contains("BT Pen") || serviceUuids == null) return false;
        for (ParcelUuid serviceUuid : serviceUuids) {
            if (serviceUuid.toString().equals(PenUuids.SERVICE.toString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onRecordAccessComplete() {
        disconnect();
        if (listener != null) listener.onDevicesListed(deviceInfo, records);
    }

    @Override
    protected void notifyInitialized() {
        if (listener != null) listener.onScanStopped();
        Application.getInstance().getRepository().post(new InitializedEvent());
        // For example, a stored 20 requests from 21.
        requestRecordsFromSequence(retryCount + 1);
    }
}
