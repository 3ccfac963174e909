package genericbgm;

import android.bluetooth.le.ScanRecord;

import app.analytics.GenericBgmHandler;
import app.ble.gatt.BaseGattCallback;
import app.bluetooth.LoggingDeviceListener;
import app.step.ScanDeviceFragment;

/**
 * Generic blood glucose meter set-up, step with id 1: lists the advertisers that GenericBgmHandler
 * accepts and connects the chosen one with it. The records it reads reach the stepper as a
 * ReadingBatch.
 */
public class StepTwoFragment extends ScanDeviceFragment {

    @Override
    public int getStepId() {
        return 1;
    }

    @Override
    protected BaseGattCallback createDeviceHelper() {
        // A new meter has no last sequence number, so -1 asks for every stored record.
        return new GenericBgmHandler(new LoggingDeviceListener(), -1);
    }

    @Override
    protected boolean matchesScanResult(String name, ScanRecord record, int rssi) {
        // Accu-Chek and meter+ meters by name, any other meter (but a Beurer one) by the Glucose
        // service in its advertisement.
        return GenericBgmHandler.matchesName(name) || GenericBgmHandler.matchesMeterPlus(name)
                || (record != null && GenericBgmHandler.matchesScanRecord(name, record));
    }
}
