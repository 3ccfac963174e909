/*
 * Third step, id 2, of the pen setup flow: a device-scan screen that uses GenericPenHandler both
 * to build the connection callback and to decide which scan results count as a pen.
 */
package app.pen;

import android.bluetooth.le.ScanRecord;

import com.prirorio.esysta.R;

import app.analytics.GenericPenHandler;
import app.ble.gatt.BaseGattCallback;
import app.bluetooth.DetailedDeviceListener;
import app.step.ScanDeviceFragment;

public class PenStepThreeFragment extends ScanDeviceFragment {
	@Override
	public int getStepTitleResId() {
		return R.string.generic_pen_step_three;
	}

	@Override
	public int getStepId() {
		return 2;
	}

	@Override
	protected BaseGattCallback createDeviceHelper() {
		return new GenericPenHandler(new DetailedDeviceListener(), -1);
	}

	@Override
	protected boolean matchesScanResult(String address, ScanRecord scanRecord, int rssi) {
		// rssi is not consulted, so matching depends only on the address and the scan record.
		return GenericPenHandler.matchesScanRecord(address, scanRecord);
	}
}
