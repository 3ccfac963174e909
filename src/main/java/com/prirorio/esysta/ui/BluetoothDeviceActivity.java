/*
 * Handles connecting to a stored device over Bluetooth LE, and deleting stored devices, for the
 * activities that extend this class. connectDevice either shows an auto-connect hint or opens a
 * GATT connection with a protocol handler chosen by the device's advertised name, while a
 * non-cancelable progress dialog is shown. The gatt field is shared between connectDevice and
 * ConnectionEventListener: connectDevice sets it when a connection starts, and the listener clears
 * it on failure or disconnect, so the next call starts a fresh connection. The listener only gets
 * events between onResume and onPause, and passes transferred readings to the sync service when
 * auto-connect is off.
 */
package com.prirorio.esysta.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.SanofiTalriNiaDevice;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.prirorio.esysta.service.SanofiSyncService;

import app.ble.gatt.BaseGattCallback;
import app.dialog.OptionsDialog;
import app.events.ConnectedDevice;
import app.events.DeviceHolder;
import app.events.PeerDevice;
import app.events.ReadingBatch;
import app.events.ReadingSnapshot;
import app.analytics.AktivmedGlucocheckGoldHandler;
import app.analytics.BeurerGl49Handler;
import app.analytics.BeurerGl50EvoHandler;
import app.analytics.EsystaBtPenHandler;
import app.analytics.GenericBgmHandler;
import app.analytics.SanofiTalriNiaHandler;
import app.bluetooth.DetailedDeviceListener;
import app.bluetooth.LoggingDeviceListener;
import pairing.PairingCleaner;
import app.sync.SyncRequests;
import app.log.AppPreferences;
import app.log.DeviceSupport;
import app.log.DialogHelper;

public abstract class BluetoothDeviceActivity extends NavigationActivity {

    private Handler uiHandler;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Handle for the current connection attempt. While it is non-null, connectDevice closes it
     * instead of opening a second connection, so it must be cleared after every failure or
     * disconnect.
     */
    private BluetoothGatt gatt;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so events that
     * arrive while the activity is paused are not handled here.
     */
    public ConnectionEventListener connectionListener;

    /**
     * Recomputes two preferences from devices not marked for deletion: whether any device exists,
     * and whether one is a TALRINIA. The TALRINIA flag is reset first, so removing the last one
     * clears it.
     */
    private void refreshTalriNiaFlag() {
        Uri uri = EsystaContract.DevicesContract.CONTENT_URI;
        String[] projection = {
                "product",
        };
        // Rows marked DELETE only wait for the deletion to sync, so they count as gone;
        // deleteDevice depends on this to drop the row it has just marked.
        String selection = "rest_method != ? ";
        String[] selectionArgs = {
                String.valueOf(Device.RestMethod.DELETE),
        };
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
        // The count is read before iterating, so deviceFound covers every non-deleted row of any
        // product.
        AppPreferences.setDeviceFound(this, cursor.getCount() > 0);
        AppPreferences.setTalriniaFound(this, false);
        while (cursor.moveToNext()) {
            if (Device.getProductFromCursor(cursor).equals(Device.Product.TALRINIA)) {
                AppPreferences.setTalriniaFound(this, true);
                break;
            }
        }
        cursor.close();
    }

    /**
     * Fetches the system BluetoothManager once and reads its adapter on every call; false means no
     * Bluetooth service or adapter is available, and connectDevice then returns without showing
     * anything.
     */
    private boolean initBluetoothAdapter() {

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        return bluetoothAdapter != null;

    }

    /**
     * Non-cancelable, so the user cannot dismiss it mid-attempt; showNfcDialogFragment later
     * dismisses it by the shared OptionsDialog.TAG.
     */
    private void showConnectingDialog() {
        OptionsDialog dialog = new OptionsDialog();
        Bundle options = new Bundle();
        options.putInt("title_id", R.string.dialog_title_connect_device);
        options.putInt("view_id", R.layout.dialog_progress);
        options.putBoolean("indeterminate", true);
        options.putInt("message_id", R.string.dialog_msg_connect_device);
        dialog.setArguments(options);
        dialog.setCancelable(false);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    /**
     * Removes the device at uri, refreshes the device flags, deletes its linked rows, then closes
     * this screen and restarts the auto-connect service; if the row no longer exists, nothing
     * changes.
     */
    void deleteDevice(Uri uri) {

        ContentResolver resolver = getContentResolver();

        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        Device device = Device.fromCursor(cursor);
        cursor.close();

        // A row still pending its POST is deleted outright; any other row is marked DELETE and
        // PENDING instead, and a sync of connected devices is requested so the deletion can be
        // sent.
        if (Device.RestMethod.POST.equals(device.getRestMethod()) && Device.TransferState.PENDING.equals(device.getTransferState())) {
            resolver.delete(uri, null, null);
        } else {
            ContentValues values = new ContentValues();
            values.put("rest_method", Device.RestMethod.DELETE.name());
            values.put("transfer_state", Device.TransferState.PENDING.name());
            resolver.update(uri, values, null, null);
            SyncRequests.syncConnectedDevices(this);
        }

        // Has to run after the delete or update: the query skips DELETE rows, so removing the only
        // device here turns both flags false.
        refreshTalriNiaFlag();

        String where = "device_id = ?";
        String[] selectionArgs = {String.valueOf(device.getId())};
        // Linked TALRINIA rows are removed by device id in both cases.
        resolver.delete(EsystaContract.DevicesTalriniaContract.CONTENT_URI, where, selectionArgs);

        finish();

        DeviceAutoConnectService.start(this);

    }

    /**
     * Checks run in order: auto-connect hint, permissions, adapter, adapter enabled. Each failed
     * check returns without connecting.
     */
    void connectDevice(final Device device) {

        // A device whose row no longer exists closes the screen, as a missing row does elsewhere.
        if (device == null) {
            finish();
            return;
        }
        Device.Product product = device.getProduct();
        // With BLE supported and auto-connect on, a known product gets its own hint and no
        // connection is made here. Each check sets the id on its own; a product that matches none
        // of the constants keeps 0 and goes on to the manual connection below.
        if (DeviceSupport.isBluetoothLeSupported(this) && AppPreferences.isDeviceAutoConnect(this)) {
            int messageId = 0;
            if (Device.Product.PRIRORIO_ESYSTA_BT_PEN.equals(product)) {
                messageId = R.string.esysta_bt_pen_auto_connect;
            }
            if (Device.Product.GENERIC_PEN.equals(product)) {
                messageId = R.string.generic_pen_auto_connect;
            }
            if (Device.Product.TALRINIA.equals(product)) {
                messageId = R.string.talrinia_auto_connect;
            }
            if (Device.Product.ASCENSIA_CONTOUR_CARE.equals(product)) {
                messageId = R.string.ascensia_contour_care_step_auto_connect;
            }
            if (Device.Product.ASCENSIA_CONTOUR_NEXT.equals(product)) {
                messageId = R.string.ascensia_contour_next_step_auto_connect;
            }
            if (Device.Product.ASCENSIA_CONTOUR_NEXT_ONE.equals(product)) {
                messageId = R.string.ascensia_contour_next_one_step_auto_connect;
            }
            if (Device.Product.BEURER_GL_50_EVO.equals(product)) {
                messageId = R.string.beurer_gl50_evo_step_auto_connect;
            }
            if (Device.Product.BEURER_GL_49.equals(product)) {
                messageId = R.string.beurer_gl49_step_auto_connect;
            }
            if (Device.Product.AKTIVMED_GLUCOCHECK_GOLD.equals(product)) {
                messageId = R.string.aktivmed_glucocheck_gold_step_auto_connect;
            }
            if (Device.Product.GENERIC_BGM.equals(product)) {
                messageId = R.string.generic_bgm_step_auto_connect;
            }
            if (messageId != 0) {
                showMessage(messageId, 0);
                return;
            }
        }

        // Without Bluetooth permissions the method returns silently.
        if (!PermissionActivity.hasBluetoothPermissions(this)) {
            return;
        }

        if (!initBluetoothAdapter()) {
            return;
        }

        // Only asks the user to turn Bluetooth on; the connection is not retried, so connectDevice
        // has to be called again afterwards.
        if (!bluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
            return;
        }

        // A second call while a handle is held disconnects, closes and clears it without opening a
        // new connection.
        if (gatt != null) {
            BaseGattCallback.disconnectAndClose(gatt);
            gatt = null;
        } else {

            showConnectingDialog();

            PairingCleaner.start(this);

            // get the BluetoothDevice of the selected device item
            String address = device.getAddress();
            // Stored progress passed to the handlers: most take the last sequence number, one
            // takes the last connection time, and the stored device info selects and configures
            // another.
            int lastSequenceNumber = device.getLastSequenceNumber();
            SanofiTalriNiaDevice deviceInfo = device.getSanofiTalriNiaDevice();
            long lastTimestamp = device.getLastConnectionMillis();
            BluetoothDevice remote = bluetoothAdapter.getRemoteDevice(address);
            String name = BaseGattCallback.getDeviceNameSafe(remote);
            if  (name == null) {
                return;
            }
            // The first matching name wins. TALRINIA is chosen by stored device info, not by
            // name, and anything else uses the generic BGM handler.
            if (EsystaBtPenHandler.matchesName(name)) {
                gatt = BaseGattCallback.connectGattSafe(remote, this, false, new EsystaBtPenHandler(new DetailedDeviceListener(), lastSequenceNumber));
            } else if (BeurerGl50EvoHandler.matchesName(name)) {
                gatt = BaseGattCallback.connectGattSafe(remote, this, false, new BeurerGl50EvoHandler(new LoggingDeviceListener(), lastTimestamp));
            } else if (BeurerGl49Handler.matchesName(name)) {
                gatt = BaseGattCallback.connectGattSafe(remote, this, false, new BeurerGl49Handler(new LoggingDeviceListener(), lastSequenceNumber));
            } else if (AktivmedGlucocheckGoldHandler.matchesName(name)) {
                gatt = BaseGattCallback.connectGattSafe(remote, this, false, new AktivmedGlucocheckGoldHandler(new LoggingDeviceListener(), lastSequenceNumber));
            } else if (deviceInfo != null) {
                gatt = BaseGattCallback.connectGattSafe(remote, this, false, new SanofiTalriNiaHandler(
                    new DetailedDeviceListener(),
                    lastSequenceNumber,
                    deviceInfo.getLastTraceEvent(),
                    deviceInfo.getLastErrorEvent(),
                    deviceInfo.getUniqueIdentifier(),
                    true));
            } else {
                gatt = BaseGattCallback.connectGattSafe(remote, this, false, new GenericBgmHandler(new LoggingDeviceListener(), lastSequenceNumber));
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        connectionListener = new ConnectionEventListener();
        uiHandler = new Handler();

    }

    @Override
    protected void onPause() {

        super.onPause();

        Application.getInstance().getRepository().unregister(connectionListener);

    }

    @Override
    protected void onResume() {

        super.onResume();

        Application.getInstance().getRepository().register(connectionListener);

    }

    public void showNfcDialogFragment() {
        DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
    }

    /**
     * All three disconnect-type events react the same way: stop PairingCleaner unless auto-connect
     * is on, drop the gatt handle so connectDevice starts a new connection instead of closing one,
     * and dismiss the connecting dialog.
     */
    public class ConnectionEventListener {

        @com.squareup.otto.Subscribe
        public void onConnectionFailureEvent(DeviceHolder deviceHolder) {
            if (!AppPreferences.isDeviceAutoConnect(BluetoothDeviceActivity.this)) PairingCleaner.stop();
            gatt = null;
            showNfcDialogFragment();
        }

        @com.squareup.otto.Subscribe
        public void onDeviceDisconnectedByPeer(PeerDevice peerDevice) {
            if (!AppPreferences.isDeviceAutoConnect(BluetoothDeviceActivity.this)) PairingCleaner.stop();
            gatt = null;
            showNfcDialogFragment();
        }

        @com.squareup.otto.Subscribe
        public void onDeviceDisconnectedEvent(ConnectedDevice device) {
            if (!AppPreferences.isDeviceAutoConnect(BluetoothDeviceActivity.this)) PairingCleaner.stop();
            gatt = null;
            showNfcDialogFragment();
        }

        @com.squareup.otto.Subscribe
        public void onGlucoseRecordsTransferredEvent(ReadingBatch reading) {
            // With auto-connect on, this screen ignores the readings; only with it off does it
            // hand them to the sync service.
            if (AppPreferences.isDeviceAutoConnect(BluetoothDeviceActivity.this)) return;

            SanofiSyncService.syncGlucose(BluetoothDeviceActivity.this, reading.getSource(), reading.getItems(), reading.getCreatedAt(), null);
        }

        @com.squareup.otto.Subscribe
        public void onInsulinRecordsTransferredEvent(ReadingSnapshot reading) {
            if (AppPreferences.isDeviceAutoConnect(BluetoothDeviceActivity.this)) return;
            SanofiSyncService.syncInsulin(BluetoothDeviceActivity.this, reading.getSource(), reading.getItems(), reading.getCreatedAt(), null);
        }
    }

}
