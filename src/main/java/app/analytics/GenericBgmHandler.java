/*
 * Acts as the general glucose meter handler over GlucoseProfile, chosen by either of two name
 * substrings or by the standard glucose service UUID in the advertisement. The scan-record match
 * skips names claimed by the two dedicated glucose handlers, so those meters stay with them.
 * normalizeModel turns numeric model codes into display names. The transfer is plain:
 * initialization requests records past a stored sequence number, and the record-access response
 * disconnects and delivers them.
 */
package app.analytics;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import app.ble.gatt.GlucoseProfile;
import app.ble.uuid.GlucoseUuids;
import app.bluetooth.DeviceListener;
import app.log.Logger;
import com.prirorio.esysta.Application;
import com.prirorio.esysta.entity.Device;
import app.events.InitializedEvent;
import app.ble.record.GlucoseRecord;

import java.util.Arrays;
import java.util.List;

public class GenericBgmHandler extends GlucoseProfile {

    private static final String TAG = "h";
    private static final String[] MODELS_925_929 = {"925", "929"};
    private static final String[] MODELS_BGM_502_500 = {"502", "483", "497", "498", "499", "500"};
    private final int retryCount;

    public GenericBgmHandler(DeviceListener<GlucoseRecord> listener, int retryCount) {
        super(listener);
        this.retryCount = retryCount;
        Logger.info(TAG, "Using generic BGM as Handler");
    }

    public static boolean matchesName(String name) {
        return name != null && name.contains("Accu-Chek");
    }

    public static boolean matchesMeterPlus(String name) {
        return name != null && name.contains("meter+");
    }

    public static boolean matchesScanRecord(String name, ScanRecord scanRecord) {
        List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
        // Rejects a null name, either excluded name, or an advertisement without service UUIDs
        // before scanning the list; scanRecord itself must be non-null.
        if (name == null || name.contains("Beurer GL50EVO") || name.contains("GL49") || serviceUuids == null) return false;
        for (ParcelUuid serviceUuid : serviceUuids) {
            // Compared as strings, so the advertised UUID must match the glucose service UUID
            // exactly in string form.
            if (serviceUuid.toString().equals(GlucoseUuids.SERVICE.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The model must be non-null, since equalsIgnoreCase is called on it. The three single codes
     * ignore case, but list lookups need an exact match; e.g. "500" hits the six-entry list, while
     * a code in no branch, such as "930", is left unchanged.
     */
    public static void normalizeModel(Device device) {
        if (device.getModel().equalsIgnoreCase("921")) {
            device.setModel("Accu-Chek Guide mg/dL");
        } else if (device.getModel().equalsIgnoreCase("922")) {
            device.setModel("Accu-Chek Guide mmol/L");
        } else if (device.getModel().equalsIgnoreCase("484")) {
            device.setModel("Accu-Chek Aviva Connect mmol/L");
        } else if (Arrays.asList(MODELS_BGM_502_500).contains(device.getModel())) {
            device.setModel("Accu-Chek Aviva");
        } else if (Arrays.asList(MODELS_925_929).contains(device.getModel())) {
            device.setModel("Accu-Chek Guide");
        }
    }

    @Override
    protected void onRacpResponse() {
        // Disconnects before handing the records to the listener.
        disconnect();
        if (listener != null) listener.onDevicesListed(deviceInfo, records);
    }

    @Override
    protected void notifyInitialized() {
        if (listener != null) listener.onScanStopped();
        Application.getInstance().getRepository().post(new InitializedEvent());
        // A stored 3 requests records from sequence 4 onward.
        requestRecordsFromSequence(retryCount + 1);
    }
}
