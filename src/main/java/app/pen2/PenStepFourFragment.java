/*
 * Pen setup step 3, which scans for Bluetooth LE devices through ScanDeviceFragment and accepts a
 * device by its advertised name alone.
 */
package app.pen2;

import android.bluetooth.le.ScanRecord;

import com.prirorio.esysta.R;

import app.analytics.EsystaBtPenHandler;
import app.ble.gatt.BaseGattCallback;
import app.bluetooth.DetailedDeviceListener;
import app.step.ScanDeviceFragment;

public class PenStepFourFragment extends ScanDeviceFragment {

    @Override
    public int getStepTitleResId() {
        return R.string.esysta_bt_pen_step_four;
    }

    @Override
    public int getStepId() {
        return 3;
    }

    @Override
    protected BaseGattCallback createDeviceHelper() {
        DetailedDeviceListener handlerListener;
        handlerListener = new DetailedDeviceListener();

        return new EsystaBtPenHandler(handlerListener, -1);
    }

    @Override
    protected boolean matchesScanResult(String name, ScanRecord record, int rssi) {
        // The scan record and signal strength are ignored, so EsystaBtPenHandler.matchesName alone
        // decides.
        return EsystaBtPenHandler.matchesName(name);
    }
}
