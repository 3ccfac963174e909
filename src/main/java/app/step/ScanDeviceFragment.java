/*
 * Base step for finding a Bluetooth LE device: it scans, lists results that a subclass accepts and
 * that are not already stored, and connects to the one the user taps. onCreate loads the stored
 * addresses and builds the scan callback. onCreateView creates the list adapter that scan results,
 * timeouts and stops all write to, and setScanning starts or stops the scan with a delayed
 * auto-stop. Tapping a row stops scanning, clears pairing state, opens a GATT connection with a
 * subclass-made callback and shows a blocking progress dialog.
 */
package app.step;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.gatt.BaseGattCallback;
import app.dialog.OptionsDialog;
import app.log.DialogHelper;
import app.log.Logger;
import pairing.PairingCleaner;

import adapters.ScanDeviceAdapter;

import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;

import java.util.ArrayList;

public abstract class ScanDeviceFragment extends StepFragment implements ScanDeviceAdapter.OnDeviceClickListener {
    private static final String logTag = "e";
    /**
     * Taken from the attaching context, which must implement both this listener and StepHost or
     * onAttach throws ClassCastException; cleared in onDetach.
     */
    private ScanDeviceAdapter.OnScanButtonClickListener listener;
    /**
     * Created in onCreateView; refreshList, the scan callback, stopScan and the timeout runnable
     * all use it, so scanning must not start before the view exists.
     */
    private ScanDeviceAdapter adapter;
    private StepHost host;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created in onCreate on the calling thread's looper; it runs the scan timeout.
     */
    private Handler handler;
    /**
     * Filled once in onCreate. It stays null when there is no Bluetooth adapter, and scanCallback is
     * never created in that case either.
     */
    private ArrayList<String> knownAddresses;
    private ScanCallback scanCallback;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Empties the adapter's device list; setScanning calls it before each new scan so results from
     * an earlier scan do not linger.
     */
    public void refreshList() {
        adapter.clearDevices();
    }

    /**
     * Reads the address column of every stored device whose rest_method is not the DELETE value,
     * so devices marked for deletion can show up in a scan again.
     */
    private ArrayList<String> loadBondedAddresses() {
        final ArrayList<String> addresses = new ArrayList<>();

        Uri uri = EsystaContract.DevicesContract.CONTENT_URI;
        String[] projection = {"address"};
        String selection = "rest_method != ?";
        String[] selectionArgs = {Device.RestMethod.DELETE.name()};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, null);

        while (cursor.moveToNext()) {
            String addr = cursor.getString(0);
            addresses.add(addr);
        }
        cursor.close();

        return addresses;
    }

    /**
     * @param sDeviceName Name of the device
     * @param record      Scan record
     * @param rssi        Received Signal
     * @return True if the scan result refers to the desired device.
     */
    abstract protected boolean matchesScanResult(String sDeviceName, ScanRecord record, int rssi);

    abstract protected BaseGattCallback createDeviceHelper();

    private void createScanCallback() {

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String sDeviceName = BaseGattCallback.getDeviceNameSafe(device);

                ScanRecord record = result.getScanRecord();
                int rssi = result.getRssi();

                if (!matchesScanResult(sDeviceName, record, rssi)) {
                    return;
                }

                // knownAddresses cannot be null here, since this callback is only built after it
                // is loaded; devices already stored are left out of the list.
                if (knownAddresses.contains(device.getAddress())) {
                    return;
                }

                adapter.addDevice(device, record);
            }
        };
    }


    /**
     * Does nothing without an adapter or an LE scanner, and the platform returns no scanner while
     * Bluetooth is off. Starting posts the timeout, clears the list, then starts an unfiltered
     * low-latency scan; stopping goes through stopScan.
     */
    private void setScanning(boolean scanning, boolean activityStart) {
        if (bluetoothAdapter == null) {
            return;
        }
        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothLeScanner == null) {
            return;
        }

        if (scanning) {
            final long SCAN_TIMEOUT = 20000; // 20 seconds
            final long ACTIVITY_START_SCAN_TIMEOUT = SCAN_TIMEOUT * 3; // 1 minute

            // Example: activityStart true gives 60000 ms (20000 * 3), false gives 20000 ms.
            long timeout = activityStart ? ACTIVITY_START_SCAN_TIMEOUT : SCAN_TIMEOUT;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The scanner is only stopped if Bluetooth is still on, but the adapter's
                    // scanning flag is cleared either way.
                    if (bluetoothAdapter.isEnabled()) {
                        stopScan(bluetoothLeScanner);
                    }
                    adapter.setScanning(false);
                }
            }, timeout);
            refreshList();

            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // A SecurityException here means the Bluetooth permission is missing; the list is
            // marked as not scanning, and the timeout posted above still fires later.
            try {
                bluetoothLeScanner.startScan(null, scanSettings, scanCallback);
            } catch (SecurityException e) {
                Logger.logError(logTag, "Bluetooth permissions are not allowed");
                adapter.setScanning(false);
                return;
            }

            // Set only after startScan returns without throwing.
            adapter.setScanning(true);
        } else {
            stopScan(bluetoothLeScanner);
        }
    }

    /**
     * If Bluetooth is off, this call only asks the user to enable it and starts no scan itself.
     */
    public void startScan(boolean activityStart) {
        if (!bluetoothAdapter.isEnabled()) {
            // request bluetooth enable
            requestBluetoothEnable();
        } else {
            setScanning(true, activityStart);
        }
    }

    private void requestBluetoothEnable() {
        // request the system to turn on bluetooth
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        try {
            // The result goes to the activity, not this fragment, because the request is made
            // through getActivity().
            getActivity().startActivityForResult(enableBtIntent, 3);
        } catch (SecurityException e) {
            Logger.logError(logTag, "Bluetooth permissions are not allowed");
        }
    }

    /**
     * Always false, whatever the scan state.
     */
    public boolean canProceed() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (StepHost) activity;
        listener = (ScanDeviceAdapter.OnScanButtonClickListener) activity;
    }

    /**
     * Also stores the context as this class's own host, separate from the private host
     * StepFragment keeps after super.onAttach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (StepHost) context;
        listener = (ScanDeviceAdapter.OnScanButtonClickListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, knownAddresses and scanCallback stay null; host is already set
        // because onAttach runs before onCreate.
        if (bluetoothAdapter == null) {
            // device does not support bluetooth
            if (host != null) {
                host.onUnsupported();
            }
            return;
        }

        knownAddresses = loadBondedAddresses();

        createScanCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_scan, container, false);
        coordinatorLayout = view.findViewById(R.id.coordinator_layout);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // The listener comes from onAttach, which runs before onCreateView; this fragment receives
        // device taps.
        adapter = new ScanDeviceAdapter(listener, this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any running scan when the fragment leaves the foreground, so a scan does not
        // outlive the visible screen.
        setScanning(false, false);
    }

    private void stopScan(BluetoothLeScanner scanner) {
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException e) {
            Logger.logError(logTag, "Bluetooth permissions are not allowed");
        }

        // Cleared even when stopScan threw, so the UI does not keep showing a running scan.
        adapter.setScanning(false);
    }

    @Override
    public void onDeviceClick(String deviceAddress) {
        setScanning(false, false);
        PairingCleaner.clean(getActivity());
        BluetoothDevice d = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Only a non-null GATT result opens the pairing dialog.
        BluetoothGatt mGatt = BaseGattCallback.connectGattSafe(d, getActivity(), false, createDeviceHelper());
        if (mGatt != null)
            showPairingDialog();
    }

    @Override
    public int getStepTitleResId() {
        return R.string.step_search_device;
    }

    /**
     * Builds a non-cancelable OptionsDialog whose arguments carry a title, a progress layout, an
     * indeterminate flag and a message.
     */
    private void showPairingDialog() {
        OptionsDialog dlg = new OptionsDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("title_id", R.string.dialog_title_connect_device);
        bundle.putInt("view_id", R.layout.dialog_progress);
        bundle.putBoolean("indeterminate", true);
        bundle.putInt("message_id", R.string.dialog_msg_pair_device);
        dlg.setArguments(bundle);

        dlg.setCancelable(false);

        DialogHelper.show(getFragmentManager(), dlg, OptionsDialog.TAG);
    }
}
