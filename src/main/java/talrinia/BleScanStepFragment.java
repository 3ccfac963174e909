/*
 * Scan step that, for each advertisement the handler recognises, keeps the one with the strongest
 * signal and stores its service data as a hex serial number, then refreshes the list.
 * createDeviceHelper builds the handler with whatever serial is stored at the moment it is called,
 * so it needs to run after a match.
 */
package talrinia;

import android.bluetooth.le.ScanRecord;

import com.prirorio.esysta.R;

import app.analytics.SanofiTalriNiaHandler;
import app.ble.gatt.BaseGattCallback;
import app.bluetooth.DetailedDeviceListener;
import app.step.ScanDeviceFragment;

/**
 * Keeps the serial number of the strongest TalriNia advertisement seen since the last
 * resetBestRssi.
 */
public class BleScanStepFragment extends ScanDeviceFragment {

    private String serialNumber;
    /**
     * Floor for the strongest RSSI. A recognised advertisement must beat it strictly, so with
     * readings of -80 then -90 only the first is kept, and resetBestRssi restores this floor.
     */
    private int bestRssi = -127;

    @Override
    public int getStepTitleResId() {
        return R.string.talrinia_step_five;
    }

    @Override
    public int getStepId() {
        return 4;
    }

    @Override
    protected BaseGattCallback createDeviceHelper() {
        return new SanofiTalriNiaHandler(
                new DetailedDeviceListener(),
                -1,
                -1,
                -1,
                serialNumber, false);
    }

    @Override
    public boolean canProceed() {
        return true;
    }

    @Override
    protected boolean matchesScanResult(String deviceAddress, ScanRecord record, int rssi) {
        // A later reading that is weaker or equal returns false and leaves the stored serial
        // untouched.
        if (SanofiTalriNiaHandler.isSanofiAdvertisement(record) && rssi > bestRssi) {
            bestRssi = rssi;
            byte[] serviceData = SanofiTalriNiaHandler.extractServiceData(record);
            serialNumber = BaseGattCallback.toHex(serviceData);
            refreshList();
            return true;
        }
        return false;
    }

    public void resetBestRssi() { bestRssi = -127; }
}
