package gl50evo;

import android.bluetooth.le.ScanRecord;

import app.analytics.BeurerGl50EvoHandler;
import app.ble.gatt.BaseGattCallback;
import app.bluetooth.LoggingDeviceListener;
import app.step.ScanDeviceFragment;

/**
 * Beurer GL50 evo set-up, step with id 1: lists the advertisers that BeurerGl50EvoHandler accepts
 * and connects the chosen one with it. The records it reads reach the stepper as a ReadingBatch.
 */
public class StepTwoFragment extends ScanDeviceFragment {

    @Override
    public int getStepId() {
        return 1;
    }

    @Override
    protected BaseGattCallback createDeviceHelper() {
        // This meter is asked by time: a new meter has no last connection, so 0 (1970) asks for
        // every stored record.
        return new BeurerGl50EvoHandler(new LoggingDeviceListener(), 0L);
    }

    @Override
    protected boolean matchesScanResult(String name, ScanRecord record, int rssi) {
        return BeurerGl50EvoHandler.matchesName(name);
    }
}
