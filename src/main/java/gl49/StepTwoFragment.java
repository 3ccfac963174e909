package gl49;

import android.bluetooth.le.ScanRecord;

import app.analytics.BeurerGl49Handler;
import app.ble.gatt.BaseGattCallback;
import app.bluetooth.LoggingDeviceListener;
import app.step.ScanDeviceFragment;

/**
 * Beurer GL49 set-up, step with id 1: lists the advertisers that BeurerGl49Handler accepts and
 * connects the chosen one with it. The records it reads reach the stepper as a ReadingBatch.
 */
public class StepTwoFragment extends ScanDeviceFragment {

    @Override
    public int getStepId() {
        return 1;
    }

    @Override
    protected BaseGattCallback createDeviceHelper() {
        // A new meter has no last sequence number, so -1 asks for every stored record.
        return new BeurerGl49Handler(new LoggingDeviceListener(), -1);
    }

    @Override
    protected boolean matchesScanResult(String name, ScanRecord record, int rssi) {
        return BeurerGl49Handler.matchesName(name);
    }
}
