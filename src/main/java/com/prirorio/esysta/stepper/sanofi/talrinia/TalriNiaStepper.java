/*
 * Runs the setup wizard for a TalriNia device. onCreate registers six steps; the preparation step
 * reports insulin settings through navigateToStep, and those settings decide whether Next is
 * enabled and are copied onto the inherited device. A refresh resets the scan step's best RSSI.
 * When a device connects, saveDevice replaces any stored row with the same serial number, writes
 * the new row through the superclass, then links and stores the TalriNia record. On destroy, a
 * known Bluetooth device and its GATT connection are posted to the repository as a GattSession.
 */
package com.prirorio.esysta.stepper.sanofi.talrinia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import talrinia.BleScanStepFragment;
import talrinia.TalriNiaFinalStepFragment;
import talrinia.TalriNiaPreparationFragment;
import talrinia.TalriNiaStepFourFragment;
import talrinia.TalriNiaStepThreeFragment;
import talrinia.TalriNiaStepTwoFragment;

import app.events.GattSession;
import app.log.AppContext;
import app.log.AppPreferences;
import app.step.StepHost;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.SanofiTalriNiaDevice;
import com.prirorio.esysta.stepper.LinearStepper;
import com.prirorio.esysta.ui.TalriNiaHelpActivity;

import app.device.ConnectedDevice;

import java.util.HashMap;

/**
 * Setup wizard for a TalriNia device with six steps: preparation, three instruction steps, a BLE
 * scan at index 4 and a final step at index 5. As StepHost it also receives callbacks from those
 * steps.
 */
public class TalriNiaStepper extends LinearStepper implements StepHost {
    /**
     * Takes the settings map from the preparation step and enables Next only when the map is
     * usable. A null or empty map, or an empty "preparation" entry, disables Next and returns
     * before any setter runs, so the device keeps its earlier values.
     */
    private void applyInsulinSettings(HashMap insulinSettings) {
        if (insulinSettings == null || insulinSettings.isEmpty()) {
            setNextEnabled(false);
            return;
        }
        Integer colorIndex = (Integer) insulinSettings.get("color");
        Integer typeIndex = (Integer) insulinSettings.get("type");
        CharSequence preparation = (CharSequence) insulinSettings.get("preparation");
        Float dosePerIncrement = (Float) insulinSettings.get("dose_per_increment");
        if (TextUtils.isEmpty(preparation)) {
            setNextEnabled(false);
            return;
        }
        // "color" and "type" are ordinals into the enums, so a "color" of 2 selects
        // Insulin.Color.values()[2]. The "dose_per_increment" Float is stored as it is.
        this.device.setInsulinColor(Insulin.Color.values()[colorIndex.intValue()]);
        this.device.setInsulinType(Insulin.Type.values()[typeIndex.intValue()]);
        this.device.setInsulinPreparation(preparation.toString());
        this.device.setInsulinDosePerIncrement(dosePerIncrement);
        setNextEnabled(true);
    }

    /**
     * The cast requires the current step to be the BleScanStepFragment added at index 4.
     */
    private void refreshCurrentStep() {
        ((BleScanStepFragment) getStep(this.steps.getCurrent())).resetBestRssi();
    }

    // Replaces a previously stored TalriNia entry with the same unique identifier.
    private void saveTalriNiaDevice(SanofiTalriNiaDevice sanofiTalriNiaDevice) {
        ContentResolver contentResolver = getContentResolver();
        Uri uri = EsystaContract.DevicesTalriniaContract.CONTENT_URI;
        Cursor query = contentResolver.query(uri, new String[0], "unique_identifier = ?", new String[]{sanofiTalriNiaDevice.getUniqueIdentifier()}, null);
        // The old row is deleted only when the lookup finds at least one match. The insert below
        // runs in every case, even when the cursor is null.
        if (query != null) {
            if (query.moveToFirst()) {
                contentResolver.delete(uri, "unique_identifier = ?", new String[]{sanofiTalriNiaDevice.getUniqueIdentifier()});
            }
            query.close();
        }
        contentResolver.insert(uri, SanofiTalriNiaDevice.toContentValues(sanofiTalriNiaDevice));
    }

    @Override
    public void onUnsupported() {
        super.navigateAway();
    }

    @Override
    public void navigateToStep(int i, HashMap hashMap) {
        // Only index 0 is handled, and only while it is the current step. Settings reported for
        // any other index or step are ignored.
        if (this.steps.getCurrent() == i && i == 0) {
            applyInsulinSettings(hashMap);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // All six steps are added before super.onCreate runs.
        addStep(0, new TalriNiaPreparationFragment());
        addStep(1, new TalriNiaStepTwoFragment());
        addStep(2, new TalriNiaStepThreeFragment());
        addStep(3, new TalriNiaStepFourFragment());
        addStep(4, new BleScanStepFragment());
        // Without the extra, parentActivity keeps the value it already had, and the final step
        // receives that value.
        if (getIntent().hasExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY")) {
            this.parentActivity = getIntent().getStringExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY");
        }
        Bundle bundle2 = new Bundle();
        bundle2.putString("com.prirorio.esysta.extra.PARENT_ACTIVITY", this.parentActivity);
        TalriNiaFinalStepFragment talriNiaFinalStepFragment = new TalriNiaFinalStepFragment();
        talriNiaFinalStepFragment.setArguments(bundle2);
        addStep(5, talriNiaFinalStepFragment);
        super.onCreate(bundle);
        // Visibility 0 makes the help button visible on this wizard.
        this.helpButton.setVisibility(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BluetoothDevice bluetoothDevice = this.bluetoothDevice;
        // The session is handed on only for a device that AppContext recognises by its address.
        if (bluetoothDevice != null && AppContext.isKnownDevice(this, bluetoothDevice.getAddress())) {
            Application.getInstance().getRepository().post(new GattSession(this.bluetoothDevice, this.gatt));
        }
    }

    @Override
    public void onHelpClick() {
        startActivity(new Intent(this, TalriNiaHelpActivity.class));
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Runs after the base refresh, so each refresh also resets the scan step's best RSSI. This
        // needs the scan step to be current.
        refreshCurrentStep();
    }

    @Override
    public void saveDevice(ConnectedDevice connectedDevice, long j) {
        ContentResolver contentResolver = getContentResolver();
        String[] strArr = {"_id", "address"};
        String serialNumber = connectedDevice.getSerialNumber();
        String[] strArr2 = {serialNumber};
        Uri uri = EsystaContract.DevicesContract.CONTENT_URI;
        // Remove an existing device with the same serial number before storing it again.
        Cursor query = contentResolver.query(uri, strArr, "serial_number = ?", strArr2, null);
        if (query != null) {
            if (query.moveToFirst()) {
                // Once moveToFirst succeeds, the count is at least 1. Only the first row's address
                // is used for unbonding and for the preference removal.
                int count = query.getCount();
                String addressFromCursor = Device.getAddressFromCursor(query);
                BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addressFromCursor);
                if (count > 0) {
                    // Deleting by serial number removes every matching row. The bond and the
                    // no-connection preference are cleared for the first row's address only.
                    contentResolver.delete(uri, "serial_number = ?", strArr2);
                    if (remoteDevice != null) {
                        AppContext.removeBond(remoteDevice);
                    }
                    AppPreferences.removeNoConnectionTalriniaDevice(this, addressFromCursor);
                }
            }
            query.close();
        }
        super.saveDevice(connectedDevice, j);
        SanofiTalriNiaDevice sanofiTalriNiaDevice = connectedDevice.getTalriNiaDevice();
        if (sanofiTalriNiaDevice != null) {
            // This second query must run after super.saveDevice, because it reads the id of the
            // row just written. That id links the TalriNia record to it.
            Cursor query2 = contentResolver.query(uri, strArr, "serial_number = ?", strArr2, null);
            if (query2 != null) {
                if (query2.moveToFirst()) {
                    // If no row is found, the TalriNia record keeps the device id it already had
                    // when it is saved.
                    sanofiTalriNiaDevice.setDeviceId(Device.getIdFromCursor(query2));
                }
                query2.close();
            }
            saveTalriNiaDevice(sanofiTalriNiaDevice);
        }
        // This flag is set even when the connected device has no TalriNia record.
        AppPreferences.setTalriniaFound(this, true);
    }
}
