package contournext;

import android.bluetooth.le.ScanRecord;

import app.analytics.AscensiaContourNextHandler;
import app.ble.gatt.BaseGattCallback;
import app.bluetooth.LoggingDeviceListener;
import app.step.ScanDeviceFragment;

/**
 * Ascensia Contour Next set-up, step with id 1: lists the advertisers that
 * AscensiaContourNextHandler accepts and connects the chosen one with it. The records it reads
 * reach the stepper as a ReadingBatch.
 */
public class StepTwoFragment extends ScanDeviceFragment {

    @Override
    public int getStepId() {
        return 1;
    }

    @Override
    protected BaseGattCallback createDeviceHelper() {
        // A new meter has no last sequence number, so -1 asks for every stored record.
        return new AscensiaContourNextHandler(new LoggingDeviceListener(), -1);
    }

    @Override
    protected boolean matchesScanResult(String name, ScanRecord record, int rssi) {
        return AscensiaContourNextHandler.matchesName(name);
    }
}
