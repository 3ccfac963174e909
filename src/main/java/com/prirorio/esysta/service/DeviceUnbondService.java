package com.prirorio.esysta.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.ui.PermissionActivity;

import app.log.AppContext;
import app.log.AppPreferences;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This Service records stored BLE devices that are no longer bonded and listens for unbond events.
 */

public class DeviceUnbondService extends Service {
    public static final String TAG = DeviceUnbondService.class.getSimpleName();

    /**
     * Registered once in onCreate and unregistered in onDestroy.
     */
    BondStateReceiver bondStateReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");
        // If the process is killed, the service is restarted and onCreate runs the stale-address
        // scan again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();
        // This runs on every creation of the service. It is empty without permissions or with the
        // adapter off, so nothing is added then.
        ArrayList<String> unbondDeviceAddressArrayList = getStaleBleAddresses();
        AppPreferences.addUnbondedDevices(this, unbondDeviceAddressArrayList);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The null check keeps the receiver from being registered twice on the same instance.
        if (bondStateReceiver == null) {
            bondStateReceiver = new BondStateReceiver();
            registerReceiver(bondStateReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        if (bondStateReceiver != null) {
            unregisterReceiver(bondStateReceiver);
        }
    }

    /**
     * Receiver receives the event of bond state change of bluetooth device.
     */
    public class BondStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "onReceive action " + intent.getAction());
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Assumes the bond-state broadcast always carries a device.
                String deviceAddress = device.getAddress();

                // A missing extra gives -1, which matches no bond state, so nothing is recorded.
                int mBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                int mPreBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

                // Only a transition from bonded to none counts. A pairing attempt that fails goes
                // from bonding to none and is ignored.
                if (mPreBondState == BluetoothDevice.BOND_BONDED && mBondState == BluetoothDevice.BOND_NONE &&
                        hasStoredBleDevice(DeviceUnbondService.this, deviceAddress)) {
                    ArrayList<String> unbondDevice = new ArrayList<>(Arrays.asList(deviceAddress));
                    AppPreferences.addUnbondedDevices(context, unbondDevice);
                }
            }
        }
    }

    /**
     * Compares the bonded devices of the bluetooth adapter with the addresses of the stored BLE devices.
     * Each stored device that is not in the bonded devices list is added to the returned list.
     * Without bluetooth permissions or with the adapter turned off the list stays empty.
     *
     * @return ArrayList<String> returns arraylist of stored devices that aren't bonded.
     */
    private ArrayList<String> getStaleBleAddresses() {
        ArrayList<String> retBondedDeviceList = new ArrayList<>();

        // Without permission the bonded list cannot be read, so no device is reported as unbonded.
        if (!PermissionActivity.hasBluetoothPermissions(this)) return retBondedDeviceList;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter reports no bonded devices while it is off. Returning early keeps every
        // stored device from counting as unbonded.
        if (!bluetoothAdapter.isEnabled()) return retBondedDeviceList;

        ArrayList<String> bondedBleDevAddresses = new ArrayList<>();

        for (BluetoothDevice bondedDevice: AppContext.getBondedDevices(bluetoothAdapter)) {
            bondedBleDevAddresses.add(bondedDevice.getAddress());
        }

        Cursor deviceCursor = getContentResolver().query(
                EsystaContract.DevicesContract.CONTENT_URI,
                new String[]{"address"},
                "rest_method != ? AND type = ?",
                new String[]{
                        Device.RestMethod.DELETE.name(),
                        Device.Type.BLE.name()
                },
                null
        );

        while (deviceCursor.moveToNext()) {
            String deviceAddress = deviceCursor.getString(deviceCursor.getColumnIndexOrThrow("address"));
            // Addresses are compared as exact strings, so the stored address must use the same
            // form the adapter reports.
            if (!bondedBleDevAddresses.contains(deviceAddress)) retBondedDeviceList.add(deviceAddress);
        }
        deviceCursor.close();

        return retBondedDeviceList;
    }

    /**
     * Checks whether the device address belongs to a stored BLE device in the device table of the database.
     *
     * @param deviceAddress of bonded device in string.
     * @return boolean value to check the device is stored or not.
     */
    private boolean isStoredBleAddress(String deviceAddress) {
        ArrayList<String> storedDeviceList = new ArrayList<>();

        Cursor localDeviceCursor = getContentResolver().query(
                EsystaContract.DevicesContract.CONTENT_URI,
                new String[]{"address"},
                "rest_method != ? AND type = ?",
                new String[]{
                        Device.RestMethod.DELETE.name(),
                        Device.Type.BLE.name()
                },
                null
        );

        while (localDeviceCursor.moveToNext())
            storedDeviceList.add(localDeviceCursor.getString(localDeviceCursor.getColumnIndexOrThrow("address")));
        localDeviceCursor.close();

        // An exact string comparison; it is false when no BLE device is stored.
        return storedDeviceList.contains(deviceAddress);
    }

    /**
     * Lets BondStateReceiver run the query through the enclosing service instance.
     */
    static boolean hasStoredBleDevice(DeviceUnbondService service, String deviceAddress) {
        return service.isStoredBleAddress(deviceAddress);
    }

    public static void start(Context context) {
        Logger.debug(TAG, "startService");
        // startService can throw, for example when the app may not start services from the
        // background. The failure is only logged.
        try {
            context.startService(new Intent(context, DeviceUnbondService.class));
        } catch (Exception ex) {
            Logger.error(TAG, "Failed to start DeviceUnbondService; " + ex.toString());
        }
    }

    public static void stop(Context context) {
        Logger.debug(TAG, "stopService");
        context.stopService(new Intent(context, DeviceUnbondService.class));
    }
}
