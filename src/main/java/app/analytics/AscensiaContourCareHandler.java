/*
 * Drives a glucose meter whose advertised name contains a fixed model code, using the
 * GlucoseProfile base. On initialization it stops the scan, posts an InitializedEvent and asks for
 * records after a stored sequence number. Each received record and the final record-access
 * response hand the listener a copy of the buffered records and then clear the buffer, so each
 * delivery holds only records since the previous one. Only the final response clears busy.
 */
package app.analytics;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.ble.gatt.GlucoseProfile;
import app.bluetooth.DeviceListener;
import app.log.Logger;
import com.prirorio.esysta.Application;
import app.events.InitializedEvent;
import app.ble.record.GlucoseRecord;

import java.util.ArrayList;
import java.util.List;

public class AscensiaContourCareHandler extends GlucoseProfile {

    private static final String TAG = "b";
    /**
     * Passed plus one as the first sequence number to request.
     */
    private final int retryCount;

    public AscensiaContourCareHandler(DeviceListener<GlucoseRecord> listener, int retryCount) {
        super(listener);
        this.retryCount = retryCount;
        Logger.info(TAG, "Using Ascensia Contour care as Handler");
    }

    public static boolean matchesName(String name) {
        return name != null && name.contains("Contour7951H");
    }

    @Override
    protected void onRacpResponse() {
        Log.d(TAG, "importRecordsFinished");
        if (listener != null) {
            deviceInfo.setManufacturer("Ascensia Diabetes Care");
            deviceInfo.setModel("Contour care");
            // A copy is passed because records is cleared right after; the listener's list stays
            // intact.
            ArrayList<GlucoseRecord> list = new ArrayList<>(records);
            listener.onDevicesListed(deviceInfo, list);
        }
        records.clear();
        // busy is reset only here, on the final response, never on single records.
        busy = false;
    }

    @Override
    protected void notifyRecordReceived() {
        Log.d(TAG, "newRecordReceived");
        if (listener != null) {
            deviceInfo.setManufacturer("Ascensia Diabetes Care");
            deviceInfo.setModel("Contour care");
            ArrayList<GlucoseRecord> list = new ArrayList<>(records);
            listener.onDevicesListed(deviceInfo, list);
        }
        records.clear();
    }

    @Override
    protected void notifyConnectionFailed(BluetoothDevice device) {
        if (listener != null) listener.onDeviceDisconnected(device);
    }

    @Override
    protected void notifyInitialized() {
        if (listener != null) listener.onScanStopped();
        Application.getInstance().getRepository().post(new InitializedEvent());
        // With a stored value of 41, records are requested from sequence 42 onward.
        requestRecordsFromSequence(retryCount + 1);
    }
}
