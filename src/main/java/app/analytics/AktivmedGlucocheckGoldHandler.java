/*
 * Handles a glucose meter picked by a name substring, on top of GlucoseMeterClient. When the base
 * class reports that sync is complete, it ends the batch, marks itself authenticated, waits one
 * second, disconnects and then passes the collected records, with manufacturer and model set, to
 * the listener. The authenticated flag decides how a later connection failure is reported.
 */
package app.analytics;

import android.bluetooth.BluetoothDevice;

import app.ble.gatt.GlucoseMeterClient;
import app.bluetooth.DeviceListener;
import app.log.Logger;
import app.ble.record.GlucoseRecord;

public class AktivmedGlucocheckGoldHandler extends GlucoseMeterClient {

    private static final String TAG = "a";

    private boolean authenticated;

    public AktivmedGlucocheckGoldHandler(DeviceListener<GlucoseRecord> listener, int retryCount) {
        super(listener);
        Logger.info(TAG, "Using AktivmedGlucocheckGold as Handler");
    }

    public static boolean matchesName(String name) {
        return name != null && name.contains("GlucoCheck Gold");
    }

    @Override
    protected void onSyncComplete() {
        requestBatchEnd();
        authenticated = true;
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        disconnect();
        if (listener != null) {
            deviceInfo.setManufacturer("aktivmed GmbH");
            deviceInfo.setModel("GlucoCheck Gold");
            listener.onDevicesListed(deviceInfo, records);
        }
    }

    @Override
    protected void notifyConnectionFailed(BluetoothDevice device) {
        // After sync completion a failure is reported through onDeviceConnected; before it,
        // through onDeviceDisconnected.
        if (authenticated) {
            if (listener != null) listener.onDeviceConnected(device);
        } else {
            if (listener != null) listener.onDeviceDisconnected(device);
        }
    }
}
