/*
 * Keeps stored Bluetooth LE devices connected from a background service. At start it queues a
 * delayed connect for each stored BLE device and picks a product-specific GATT handler for each
 * address. TALRINIA devices that are not bonded are reached instead by an LE scan, which connects
 * only to advertisers whose scan record validates against a stored device. Connect, reconnect and
 * stop work runs in order as messages on one background handler thread, fed by onStartCommand, the
 * Bluetooth state receiver and the event subscribers. gattConnections, keyed by address, is the
 * shared record of open GATT links that the connect paths check first. Disconnects and failures
 * close the link and queue a retry five seconds later, and the subscribers also forward readings
 * to the sync service and raise or clear per-device notifications.
 */
package com.prirorio.esysta.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Process;
import android.provider.Settings;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;
import com.prirorio.esysta.data.EsystaContract.DevicesTalriniaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.SanofiTalriNiaDevice;
import com.prirorio.esysta.ui.DashboardActivity;
import com.prirorio.esysta.ui.MyDevicesActivity;
import com.prirorio.esysta.ui.PermissionActivity;
import com.prirorio.esysta.ui.TalriNiaActivity;

import app.analytics.AktivmedGlucocheckGoldHandler;
import app.analytics.AscensiaContourCareHandler;
import app.analytics.AscensiaContourNextHandler;
import app.analytics.AscensiaContourNextOneHandler;
import app.analytics.BeurerGl49Handler;
import app.analytics.BeurerGl50EvoHandler;
import app.analytics.EsystaBtPenHandler;
import app.analytics.GenericBgmHandler;
import app.analytics.SanofiTalriNiaHandler;

import app.log.AppContext;
import app.log.AppPreferences;
import app.log.DeviceSupport;
import app.log.Logger;

import app.ble.gatt.BaseGattCallback;
import app.bluetooth.DetailedDeviceListener;
import app.bluetooth.LoggingDeviceListener;

import app.events.DeviceBinding;
import app.events.DeviceHolder;
import events.EasyLogBatteryEvent;
import app.events.TimecheckFailedEvent;
import app.events.GattSession;
import app.events.PeerDevice;
import app.events.ReadingBatch;
import app.events.ReadingSnapshot;
import app.events.EasyLogStatusEvent;

import app.device.ConnectedDevice;
import constants.BleUuids;
import pairing.PairingCleaner;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceAutoConnectService extends Service {

    /**
     * Starts the service only on hardware with Bluetooth LE and only while the auto-connect
     * preference is on. startForegroundService requires the service to call startForeground soon,
     * which onCreate does under the same preference check. A start that throws is caught and only
     * logged; the log text ties it to the app not being visible.
     */
    public static void start(Context context) {
        if (!DeviceSupport.hasBluetoothLe(context)) {
            return;
        }
        if (AppPreferences.isDeviceAutoConnect(context)) {
            try {
                Intent serviceIntent = new Intent(context, DeviceAutoConnectService.class);
                context.startForegroundService(serviceIntent);
            } catch (Exception e) {
                Logger.info(TAG, "Failed to start device auto connect service.(App not visible)");
            }
        }
    }

    /**
     * Sends ACTION_STOP through startService instead of stopping directly, so the stop is handled
     * on the handler thread as MESSAGE_STOP and jumps ahead of queued connects. If the service is
     * not running, this still creates it, and onCreate runs before the stop message is handled.
     */
    public static void stop(Context context) {
        Intent serviceIntent = new Intent(context, DeviceAutoConnectService.class);
        serviceIntent.setAction(ACTION_STOP);
        context.startService(serviceIntent);
    }

    private static final String TAG = DeviceAutoConnectService.class.getSimpleName();
    private static final String ACTION_START = "com.prirorio.esysta.action.START";
    private static final String ACTION_STOP = "com.prirorio.esysta.action.STOP";

    private static final String EXTRA_ADDRESS = "com.prirorio.esysta.extra.ADDRESS";

    /**
     * Listens for adapter state changes and ACL link events. Only the state change carries
     * EXTRA_STATE, so the ACL broadcasts fall to the receiver's default ERROR value and match no
     * case.
     */
    private static final IntentFilter bluetoothStateFilter;
    
    static {
        bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothStateFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothStateFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        bluetoothStateFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    /**
     * Id of the foreground service notification. The other notifications use the fixed ids 110 and
     * 113, or 111 and 112 plus the character sum of an address.
     */
    private static final int NOTIFICATION_ID = 100;
    /**
     * Notification channel ids. domain is the service channel and timeCheckDomain is used as it
     * stands; the two TalriNia prefixes get a device address appended, giving each device its own
     * battery and status channel.
     */
    private static final String domain = "esysta_auto_connect";
    private static final String timeCheckDomain = "time_check";
    private static final String talriniaBatteryDomain = "talrinia_battery";
    private static final String talriniaStatusDomain = "talrinia_status";

    private ContentResolver contentResolver;
    private BluetoothAdapter bluetoothAdapter;
    private NotificationManager notificationManager;
    private MessageHandler handler;
    private BluetoothStateReceiver bluetoothReceiver;
    /**
     * Open GATT links keyed by device address. The handler thread, the scan callback and the event
     * subscribers all touch it, hence the concurrent map. A key being present is what stops a
     * second connect to the same address.
     */
    private final ConcurrentHashMap<String, BluetoothGatt> gattConnections = new ConcurrentHashMap<>();
    /**
     * Mirrors the auto-connect preference as read at the last create or start command. It decides
     * whether the service notification is shown, refreshed when Bluetooth changes, and removed on
     * stop.
     */
    private boolean foreground;

    /**
     * True from the point startScan passes its guards until stopScan runs. It keeps a second scan
     * from starting and lets stopScan return early when no scan is on.
     */
    private boolean scanning;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;

    @Override
    public void onCreate() {
        contentResolver = getContentResolver();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The preference is read here as well as in onStartCommand, so a service launched through
        // startForegroundService reaches startForeground inside onCreate.
        foreground = AppPreferences.isDeviceAutoConnect(this);
        if (foreground) {
            startForegroundNotification();
        }
        // All messages are handled on this background-priority thread. autoConnect, addDevice,
        // removeDevice and the message-driven stop therefore run one at a time in queue order.
        HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new MessageHandler(handlerThread.getLooper());

        // Registers with the application repository so the @Subscribe methods below receive posted
        // events; onDestroy unregisters.
        Application.getInstance().getRepository().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart delivers, or an intent without an action is treated
        // as a start.
        String action = (intent != null && intent.getAction() != null) ? intent.getAction() : ACTION_START;
        Message message;
        switch (action) {
            case ACTION_START:
                // The preference is read again on each start. Turning auto-connect off while
                // running takes the service out of the foreground, but it keeps handling
                // connections.
                foreground = AppPreferences.isDeviceAutoConnect(this);
                if (foreground) {
                    startForegroundNotification();
                } else {
                    stopForeground(true);
                }
                message = handler.obtainMessage(MessageHandler.MESSAGE_AUTO_CONNECT);
                break;
            case ACTION_STOP:
                message = handler.obtainMessage(MessageHandler.MESSAGE_STOP);
                break;
            // Any other action changes nothing and queues no message.
            default:
                return Service.START_STICKY_COMPATIBILITY;
        }
        // Putting the message at the front of the queue lets a start or stop be handled before
        // adds that are already waiting.
        handler.sendMessageAtFrontOfQueue(message);
        // START_STICKY_COMPATIBILITY asks the system to recreate the service if it is killed,
        // without a guarantee that onStartCommand runs again.
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        // The receiver exists only once autoConnect has run, so a service destroyed before its
        // first start message has nothing to unregister.
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs the service's work in order on the background looper. MESSAGE_ADD_DEVICE and
     * MESSAGE_REMOVE_AND_ADD_DEVICE carry the device address in their data bundle under
     * EXTRA_ADDRESS.
     */
    private final class MessageHandler extends Handler {
        private static final int MESSAGE_AUTO_CONNECT = 0;
        private static final int MESSAGE_STOP = 1;
        private static final int MESSAGE_ADD_DEVICE = 2;
        private static final int MESSAGE_REMOVE_AND_ADD_DEVICE = 3;

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Logger.info(TAG, "handleMessage = " + message.what);
            switch (message.what) {
                case MESSAGE_AUTO_CONNECT:
                    autoConnect();
                    break;
                case MESSAGE_STOP:
                    // Pending starts, adds and re-adds are dropped first, so no delayed connect
                    // fires after stopService has disconnected everything and called stopSelf.
                    removeMessages(MESSAGE_AUTO_CONNECT);
                    removeMessages(MESSAGE_ADD_DEVICE);
                    removeMessages(MESSAGE_REMOVE_AND_ADD_DEVICE);
                    stopService();
                    break;
                case MESSAGE_ADD_DEVICE:
                    String address = message.getData().getString(EXTRA_ADDRESS);
                    // Adds arrive five seconds after queueBleDevices or removeAndAddDevice queued
                    // them.
                    addDevice(address);
                    break;
                case MESSAGE_REMOVE_AND_ADD_DEVICE:
                    address = message.getData().getString(EXTRA_ADDRESS);
                    removeDevice(address);
                    // Stops the service once no link is left and no add is pending. The delayed
                    // add that removeAndAddDevice queues next to this message counts as pending,
                    // so a device waiting for its retry keeps the service running.
                    if (gattConnections.isEmpty() && !hasMessages(MESSAGE_ADD_DEVICE)) {
                        sendEmptyMessage(MESSAGE_STOP);
                    }
                    break;
            }
        }
    }

    /**
     * Registered without a scheduler, so onReceive runs on the main thread, not on the handler
     * thread.
     */
    private final class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intermediate states such as turning on or turning off match no case and are ignored.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_ON:
                    Logger.debug(TAG, "Bluetooth on");
                    refreshWhenEnabled();
                    // A DeviceBinding with no device reaches this class's own
                    // onDeviceConnectionChangeEvent, which starts or stops the TalriNia scan to
                    // match.
                    Application.getInstance().getRepository().post(new DeviceBinding(null));
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Logger.debug(TAG, "Bluetooth off");
                    refreshWhenDisabled();
                    // After Bluetooth turns off, startScan returns at its adapter check, so this
                    // post can only leave the scan stopped.
                    Application.getInstance().getRepository().post(new DeviceBinding(null));
                    break;
            }
        }
    }

    /**
     * Creates the auto connect notification channel and starts the service
     * in the foreground.
     */
    private void startForegroundNotification() {
        // IMPORTANCE_LOW keeps the service notification silent, and the launcher badge is turned
        // off for this channel.
        NotificationChannel channel = new NotificationChannel(domain,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
        startForeground(NOTIFICATION_ID, buildServiceNotification());
    }

    /**
     * Bluetooth-on path. The notification is rebuilt because its text and tap target depend on the
     * adapter state, then each stored BLE device is queued for a delayed connect.
     */
    private void refreshWhenEnabled() {
        if (foreground) {
            notificationManager.notify(NOTIFICATION_ID, buildServiceNotification());
        }
        queueBleDevices();
    }

    /**
     * Bluetooth-off path. The notification switches to the disabled text and its settings link,
     * then every link and the scan are dropped.
     */
    private void refreshWhenDisabled() {
        if (foreground) {
            notificationManager.notify(NOTIFICATION_ID, buildServiceNotification());
        }
        disconnectAll();
    }

    /**
     * Clears pairing state, closes each link and stops the scan. The key-set iterator of
     * ConcurrentHashMap tolerates removeDevice deleting entries during the loop.
     */
    private void disconnectAll() {
        PairingCleaner.clearAll();
        for (String address : gattConnections.keySet()) {
            removeDevice(address);
        }
        stopScan();
    }

    private void removeDevice(String address) {
        Logger.info(TAG, "Remove device " + address + " from " + gattConnections.keySet());
        // An address without a link returns here, so a second remove for the same address does
        // nothing.
        if (!gattConnections.containsKey(address)) {
            return;
        }
        BluetoothGatt gatt = gattConnections.get(address);
        // The link is closed before its entry is dropped, so other paths keep seeing the address
        // as connected until the close call has returned.
        BaseGattCallback.disconnectAndClose(gatt);
        gattConnections.remove(address);
        // Cancels the device's status and battery notifications. Their ids are 111 and 112 plus
        // the sum of the address's char values, the same ids onEasyLogStatusEvent and
        // onEasyLogBatteryEvent compute. For example, address "AB" sums to 65 + 66 = 131, giving
        // ids 242 and 243.
        char[] chars = address.toCharArray();
        int id1 = 111;
        int id2 = 112;
        for (char c : chars) {
            id1 += (int) c;
            id2 += (int) c;
        }
        cancelNotification(id1);
        cancelNotification(id2);
    }

    /**
     * Queues a teardown now and a reconnect five seconds later, both with the same address bundle.
     * The disconnect and failure subscribers call it, and posting keeps the actual work on the
     * handler thread.
     */
    private void removeAndAddDevice(String address) {
        Logger.info(TAG, "Remove and add device " + address);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ADDRESS, address);
        Message message = handler.obtainMessage(MessageHandler.MESSAGE_REMOVE_AND_ADD_DEVICE);
        message.setData(bundle);
        handler.sendMessage(message);
        message = handler.obtainMessage(MessageHandler.MESSAGE_ADD_DEVICE);
        message.setData(bundle);
        handler.sendMessageDelayed(message, 5000);
    }

    /**
     * Reads each stored BLE device not marked for deletion and queues a connect for it five
     * seconds out. A null cursor or zero rows stops the service, so auto-connect ends when no BLE
     * device is stored.
     */
    private void queueBleDevices() {
        PairingCleaner.clean(this);

        String[] projection = new String[]{
                "address",
                "last_sequence_number",
                "_id"};
        String selection = "type = ? AND rest_method != ?";
        String[] selectionArgs = new String[]{
                Device.Type.BLE.name(),
                Device.RestMethod.DELETE.name()};
        Cursor cursor = contentResolver.query(DevicesContract.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor == null) {
            stopService();
            return;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            stopService();
            return;
        }
        while (cursor.moveToNext()) {
            String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_ADDRESS, address);
            Message message = handler.obtainMessage(MessageHandler.MESSAGE_ADD_DEVICE);
            message.setData(bundle);
            // Each device gets its own delayed message, so the adds run one by one on the handler
            // thread after the delay.
            handler.sendMessageDelayed(message, 5000);
        }
        cursor.close();
    }

    /**
     * Handles MESSAGE_AUTO_CONNECT. It registers the state receiver once and queues connects for
     * stored BLE devices. It then records TALRINIA devices not bonded with the adapter as waiting
     * for a connection, and scans if any device is waiting.
     */
    private void autoConnect() {
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothStateReceiver();
            registerReceiver(bluetoothReceiver, bluetoothStateFilter);
        }
        queueBleDevices();

        // Fetch TalriNia device addresses
        ArrayList<String> deviceAddresses = new ArrayList<>();

        ArrayList<Device> talriniaDevices = loadTalriNiaDevices();

        for (Device device : talriniaDevices) {
            deviceAddresses.add(device.getAddress());
        }

        // Fetch bonded devices
        for (BluetoothDevice device : AppContext.getBondedDevices(bluetoothAdapter)) {
            String address = device.getAddress();
            // An address is dropped only if it is in the adapter's bonded list and
            // AppContext.isBondedDevice also confirms it. For example, stored TalriNia devices A
            // and B with only A bonded leave [B] to be recorded.
            if (deviceAddresses.contains(address) && AppContext.isBondedDevice(this, address)) {
                deviceAddresses.remove(address);
            }
        }

        AppPreferences.addNoConnectionTalriniaDevices(this, deviceAddresses);

        // The scan decision reads the stored set back through AppPreferences rather than using the
        // local list.
        if (AppPreferences.getNoConnectionTalrinia(this).size() > 0) {
            startScan();
        }
    }

    /**
     * If no row matches, the returned Device is a fresh instance and the second query uses its
     * default id. The TalriNia details are attached only when a matching row exists.
     */
    private Device loadDevice(String address) {
        // Fetch device
        Device device = new Device();
        String[] projection = DevicesContract.PROJECTION;
        // Rows whose rest_method is DELETE count as absent.
        String selection = "address = ? AND rest_method != ?";
        String[] selectionArgs = new String[]{
                address,
                Device.RestMethod.DELETE.name()
        };
        Cursor cursor = contentResolver.query(DevicesContract.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            device = Device.fromCursor(cursor);
            cursor.close();
        }

        // Load talrinia info
        projection = DevicesTalriniaContract.PROJECTION;
        selection = "device_id = ?";
        selectionArgs = new String[]{String.valueOf(device.getId())};
        cursor = contentResolver.query(DevicesTalriniaContract.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor.moveToFirst()) {
            device.setSanofiTalriNiaDevice(SanofiTalriNiaDevice.fromCursor(cursor));
        }

        cursor.close();

        return device;
    }

    /**
     * Only devices with a matching TalriNia row are returned. Each device costs one extra query.
     */
    private ArrayList<Device> loadTalriNiaDevices() {
        ArrayList<Device> devices = new ArrayList<>();
        String[] projection = DevicesContract.PROJECTION;
        String selection = "product = ? AND rest_method != ?";
        String[] selectionArgs = new String[]{
                Device.Product.TALRINIA.name(),
                Device.RestMethod.DELETE.name()
        };
        Cursor cursor = contentResolver.query(DevicesContract.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            projection = DevicesTalriniaContract.PROJECTION;
            while (cursor.moveToNext()) {
                Device device = Device.fromCursor(cursor);

                selection = "device_id = ?";
                selectionArgs = new String[]{String.valueOf(device.getId())};

                Cursor talriniaCursor = contentResolver.query(DevicesTalriniaContract.CONTENT_URI, projection, selection, selectionArgs, null);

                // Each device returned has getSanofiTalriNiaDevice() set, which the scan callback
                // relies on when it reads the TalriNia fields.
                if (talriniaCursor != null && talriniaCursor.moveToFirst()) {
                    SanofiTalriNiaDevice talriniaDevice = SanofiTalriNiaDevice.fromCursor(talriniaCursor);
                    device.setSanofiTalriNiaDevice(talriniaDevice);
                    devices.add(device);
                    talriniaCursor.close();
                }
            }

            cursor.close();
        }

        return devices;
    }

    /**
     * Starts a low-latency LE scan for TalriNia advertisers. It returns without scanning when a
     * scan is already on, the adapter is off or location permission is missing, so addDevice and
     * the subscribers can call it whenever a device may be waiting.
     */
    private void startScan() {
        if (scanning) return;
        if (!bluetoothAdapter.isEnabled()) return;
        if (!PermissionActivity.hasLocationPermission(this)) return;
        // Set before the scanner call so stopScan knows there is a callback to stop.
        scanning = true;

        leScanner = bluetoothAdapter.getBluetoothLeScanner();

        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings settings = builder.build();
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceData(new ParcelUuid(BleUuids.SANOFI_TALRINIA_ADVERTISEMENT_UUID), new byte[]{})
                .build();
        filters.add(filter);

        // Checks each result in turn. It stops the scan once no TalriNia device is waiting and
        // skips addresses that already have a link. It then requires the TalriNia advertisement
        // markers, and connects only if the record validates against a stored device's resolvable
        // unique identifier.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Stop scanning if no more solo smart devices should be connected
                if (AppPreferences.getNoConnectionTalrinia(DeviceAutoConnectService.this).isEmpty()) {
                    stopScan();
                }

                // Get scan result information
                ScanRecord scanRecord = result.getScanRecord();
                BluetoothDevice bluetoothDevice = result.getDevice();
                String address = bluetoothDevice.getAddress();

                // Check if there is already an ongoing connection
                if (gattConnections.containsKey(address)) {
                    Logger.info(TAG, address + " already in current ongoing connections " + gattConnections.keySet());
                    return;
                }

                // Load all solo smart devices from db or stop
                ArrayList<Device> talriniaDevices = loadTalriNiaDevices();
                if (talriniaDevices.size() == 0) {
                    return;
                }

                // Make sure the scan record belongs to a TalriNia device
                if (!SanofiTalriNiaHandler.hasTxPower(scanRecord) || !SanofiTalriNiaHandler.hasEfd3Uuid(scanRecord))
                    return;

                Logger.info(TAG, "TalriNia scan result = " + result);

                // Loop through devices to validate resolvable unique identifier
                for (Device device : talriniaDevices) {

                    // Load TalriNia info from device
                    SanofiTalriNiaDevice talriniaDevice = device.getSanofiTalriNiaDevice();

                    // Validate device against the scan record
                    if (SanofiTalriNiaHandler.validateResolvableAddress(talriniaDevice, scanRecord)) {
                        // Initialize gatt callback and connect
                        SanofiTalriNiaHandler handler = new SanofiTalriNiaHandler(new DetailedDeviceListener(), device.getLastSequenceNumber(),
                                talriniaDevice.getLastTraceEvent(), talriniaDevice.getLastErrorEvent(), talriniaDevice.getUniqueIdentifier(), true);
                        BluetoothGatt gatt = BaseGattCallback.connectGattSafe(bluetoothDevice, DeviceAutoConnectService.this, true, handler);
                        // A null gatt leaves the address out of the map, so a later result from
                        // the same advertiser can try again.
                        if (gatt != null){
                            gattConnections.put(address, gatt);
                        }


                        Logger.info(TAG, "Resolvable Unique Identifier validation succeded for remote device " + address);
                    } else {
                        Logger.warning(TAG, "Resolvable Unique Identifier validation failed for remote device " + address);
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Logger.warning(TAG, "Scan error");
            }
        };

        // Start scan
        Logger.info(TAG, "START Bluetooth Scanner " + leScanner.toString() + " with callback " + scanCallback.toString());
        try {
            // With null filters, every advertisement reaches the callback, whose checks above do
            // the selecting.
            leScanner.startScan(null, settings, scanCallback);
        } catch (SecurityException exception) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
        }
    }

    /**
     * Stops only a scan this service started. scanning is cleared afterwards so startScan can
     * begin a new one.
     */
    private void stopScan() {
        if (!scanning || leScanner == null) return;
        try {
            leScanner.stopScan(scanCallback);
        } catch (SecurityException exception) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
        }
        Logger.info(TAG, "STOP Bluetooth Scanner " + leScanner.toString() + " with callback " + scanCallback.toString());
        scanning = false;
    }

    /**
     * Shared end path for MESSAGE_STOP and for queueBleDevices finding no devices. Links and the
     * scan are dropped first, then the foreground notification, then the service stops itself.
     */
    private void stopService() {
        disconnectAll();
        if (foreground) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Handles MESSAGE_ADD_DEVICE. It skips an address that already has a link, runs only while the
     * adapter is on, and skips an address whose stored device has no product. The row's product,
     * last sequence number and last connection time are then read, and the product chooses the
     * GATT handler.
     */
    private void addDevice(String address) {
        Logger.info(TAG, "Add device " + address);
        if (gattConnections.containsKey(address)) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }
        Device.Product product = loadDevice(address).getProduct();
        if (product == null) {
            return;
        }
        // Defaults used when the second query finds no row for the address.
        int sequence = 0;
        long connectedAt = 0;
        String[] projection = new String[]{
                "last_sequence_number",
                "product",
                "last_connection"};
        String selection = "address = ?";
        String[] selectionArgs = new String[]{address};
        Cursor cursor = contentResolver.query(DevicesContract.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            sequence = cursor.getInt(cursor.getColumnIndexOrThrow("last_sequence_number"));
            connectedAt = cursor.getLong(cursor.getColumnIndexOrThrow("last_connection"));
            // Enum.valueOf throws IllegalArgumentException for a stored product string that names
            // no constant.
            product = Device.Product.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("product")));
            cursor.close();
        }
        // getRemoteDevice gives a device object for the address, so no scan is needed before a
        // direct connect.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        BaseGattCallback gattCallback;
        switch (product) {
            // Pen products get the detailed listener and the meters get the logging one. Each
            // handler starts from the stored last sequence number, except BEURER_GL_50_EVO, which
            // gets the last connection time instead.
            case PRIRORIO_ESYSTA_BT_PEN:
            case GENERIC_PEN:
                gattCallback = new EsystaBtPenHandler(new DetailedDeviceListener(), sequence);
                break;
            case ASCENSIA_CONTOUR_CARE:
                gattCallback = new AscensiaContourCareHandler(new LoggingDeviceListener(), sequence);
                break;
            case ASCENSIA_CONTOUR_NEXT:
                gattCallback = new AscensiaContourNextHandler(new LoggingDeviceListener(), sequence);
                break;
            case ASCENSIA_CONTOUR_NEXT_ONE:
                gattCallback = new AscensiaContourNextOneHandler(new LoggingDeviceListener(), sequence);
                break;
            case BEURER_GL_49:
                gattCallback = new BeurerGl49Handler(new LoggingDeviceListener(), sequence);
                break;
            case BEURER_GL_50_EVO:
                gattCallback = new BeurerGl50EvoHandler(new LoggingDeviceListener(), connectedAt);
                break;
            case AKTIVMED_GLUCOCHECK_GOLD:
                gattCallback = new AktivmedGlucocheckGoldHandler(new LoggingDeviceListener(), sequence);
                break;
            case GENERIC_BGM:
                gattCallback = new GenericBgmHandler(new LoggingDeviceListener(), sequence);
                break;
            // TalriNia devices are reached through the scan, never by a direct connect to the
            // stored address.
            case TALRINIA:
                startScan();
                return;
            default:
                Logger.info(TAG, "Invalid product type=" + product + ".");
                return;
        }
        // The link is recorded only when a GATT object comes back; otherwise the address stays
        // free for a later add.
        BluetoothGatt gatt = BaseGattCallback.connectGattSafe(device, this, true, gattCallback);
        if (gatt != null) {
            gattConnections.put(address, gatt);
        }
    }

    @Subscribe
    public void onDeviceBondedEvent(GattSession event) {
        // A link opened elsewhere and reported through GattSession is recorded under its address,
        // so addDevice and the scan treat that device as connected.
        gattConnections.put(event.getDevice().getAddress(), event.getGatt());
    }

    @Subscribe
    public void onConnectionFailureEvent(DeviceHolder event) {
        Logger.info(TAG, "Connection failure");
        // A failed link is closed and retried five seconds later.
        removeAndAddDevice(event.getDevice().getAddress());
    }

    @Subscribe
    public void onDeviceConnectionChangeEvent(DeviceBinding event) {
        // Any connection change re-evaluates the scan: it scans while some TalriNia device is
        // still waiting for a connection and stops otherwise.
        if (AppPreferences.getNoConnectionTalrinia(this).size() > 0) {
            startScan();
        } else {
            stopScan();
        }
    }

    @Subscribe
    public void onDeviceDisconnected(app.events.ConnectedDevice event) {
        Logger.info(TAG, "onDeviceDisconnected");
        // Shares the close-and-retry path with connection failures.
        removeAndAddDevice(event.getDevice().getAddress());
    }

    @Subscribe
    public void onDeviceDisconnectedByPeer(PeerDevice event) {
        Logger.info(TAG, "onDeviceDisconnectedByPeer");
        // A disconnect started by the device itself is also retried after five seconds.
        removeAndAddDevice(event.getDevice().getAddress());
    }

    /**
     * Builds the service notification. VISIBILITY_SECRET hides it on the lock screen, and from API
     * level S FOREGROUND_SERVICE_IMMEDIATE shows it at once instead of after the system's
     * deferral. With the adapter enabled a tap opens the dashboard; with it disabled a tap opens
     * Bluetooth settings.
     */
    private Notification buildServiceNotification() {
        Notification.Builder builder = new Notification.Builder(this, domain)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(getColor(R.color.primary))
                .setLocalOnly(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE);
        builder.setVisibility(Notification.VISIBILITY_SECRET);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        String title, text;
        PendingIntent contentIntent;
        if (bluetoothAdapter.isEnabled()) {
            title = getString(R.string.notification_title_enabled);
            text = getString(R.string.notification_text_enabled);
            contentIntent = dashboardIntent();
        } else {
            title = getString(R.string.notification_title_disabled);
            text = getString(R.string.notification_text_disabled);
            contentIntent = bluetoothSettingsIntent();
        }
        builder.setContentIntent(contentIntent);
        // The title goes into the sub-text, and the body is shown as expandable big text.
        builder.setSubText(title);
        builder.setStyle(new Notification.BigTextStyle()
                .bigText(text));
        return builder.build();
    }

    private PendingIntent bluetoothSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // From API level S a PendingIntent must declare its mutability; these are immutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    private PendingIntent dashboardIntent() {
        Intent notificationIntent = new Intent(this, DashboardActivity.class);
        // CLEAR_TOP closes activities above an existing DashboardActivity instead of stacking
        // another one on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, notificationIntent, flags);
    }

    // region Build TalriNia Notification
    private Notification buildTalriNiaBatteryNotification(String address) {
        Device device = loadDevice(address);
        String insulinType = device.getInsulinPreparation();
        // The insulin color's enum name, lowercased, is looked up as a color resource by name; for
        // example, a constant BLUE would resolve R.color.blue.
        String color = device.getInsulinColor().name().toLowerCase();
        int colorAccent;
        colorAccent = getResources().getIdentifier(color, "color", getPackageName());
        Drawable background = getDrawable(R.drawable.ic_needle_round);
        // The needle drawable is tinted by multiplying with that color, then drawn onto a bitmap
        // of its intrinsic size, which becomes the large icon.
        background.setColorFilter(getColor(colorAccent), PorterDuff.Mode.MULTIPLY);
        Bitmap largeIcon = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(largeIcon);
        background.setBounds(0, 0, c.getWidth(), c.getHeight());
        background.draw(c);

        // The text template receives the insulin preparation as its argument.
        String text = String.format(getString(R.string.talrinia_battery_notification_text), insulinType);
        // The channel id is per address and must equal the one createTalriNiaBatteryChannel
        // creates just before the notify.
        Notification.Builder builder = new Notification.Builder(this, talriniaBatteryDomain + address);
        // Auto-cancel dismisses the notification on tap, and the tap opens MyDevicesActivity.
        builder.setContentTitle(getString(R.string.talrinia_battery_notification_title))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(getColor(R.color.primary))
                .setLargeIcon(largeIcon)
                .setContentIntent(myDevicesIntent());

        builder.setContentText(text)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text));
        return builder.build();
    }

    /**
     * Same layout as the battery notification, with the status strings and the per-address status
     * channel.
     */
    private Notification buildTalriNiaStatusNotification(String address) {
        Device device = loadDevice(address);
        String insulinType = device.getInsulinPreparation();
        String color = device.getInsulinColor().name().toLowerCase();
        int colorAccent;
        colorAccent = getResources().getIdentifier(color, "color", getPackageName());
        Drawable background = getDrawable(R.drawable.ic_needle_round);
        background.setColorFilter(getColor(colorAccent), PorterDuff.Mode.MULTIPLY);
        Bitmap largeIcon = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(largeIcon);
        background.setBounds(0, 0, c.getWidth(), c.getHeight());
        background.draw(c);

        String text = String.format(getString(R.string.talrinia_status_notification_text), insulinType);
        // The channel id is per address and must equal the one createTalriNiaStatusChannel
        // creates.
        Notification.Builder builder = new Notification.Builder(this, talriniaStatusDomain + address);
        builder.setContentTitle(getString(R.string.talrinia_status_notification_title))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(getColor(R.color.primary))
                .setLargeIcon(largeIcon)
                .setContentIntent(myDevicesIntent());

        builder.setContentText(text)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text));
        return builder.build();
    }

    private Notification buildTimeCheckNotification() {
        // String.format without arguments still processes the template's format specifiers, so for
        // example %% becomes %.
        String text = String.format(getString(R.string.time_check_notification_text));
        // Posts to the time-check channel, which createTimeCheckChannel creates just before the
        // notify.
        Notification.Builder builder = new Notification.Builder(this, timeCheckDomain);
        builder.setContentTitle(getString(R.string.time_check_notification_title))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(getColor(R.color.primary))
                .setContentIntent(timeCheckIntent());

        builder.setContentText(text)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text));
        return builder.build();
    }

    private PendingIntent myDevicesIntent() {
        Intent notificationIntent = new Intent(this, MyDevicesActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, notificationIntent, flags);
    }

    private PendingIntent timeCheckIntent() {
        Intent notificationIntent = new Intent(this, DashboardActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("intent_extra_time_check", "intent_extra_time_check");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, notificationIntent, flags);
    }
    // endregion

    @Subscribe
    public void onInsulinRecordsTransferredEvent(final ReadingSnapshot event) {
        // Forwards transferred insulin records and their creation time to the sync service. On
        // success, and only for a TALRINIA source, the product being compared with the enum
        // constant's name, the unconfirmed-injection notification with fixed id 110 is shown with
        // the current count, or cancelled when the count is zero. Failures are ignored.
        ConnectedDevice device = event.getSource();
        SanofiSyncService.InsulinSyncCallback callback = new SanofiSyncService.InsulinSyncCallback() {
            @Override
            public void onSuccess() {
                if (device.getProduct().equals(Device.Product.TALRINIA.name())) {
                    int count = TalriNiaActivity.countUnconfirmedInjections(DeviceAutoConnectService.this);
                    if (count > 0) {
                        createTalriNiaChannel();
                        Notification notification = TalriNiaActivity.buildUnconfirmedNotification(DeviceAutoConnectService.this, count);
                        notificationManager.notify(110, notification);
                    } else {
                        cancelNotification(110);
                    }
                }
            }

            @Override
            public void onFailure() {

            }
        };

        SanofiSyncService.syncInsulin(this, device, event.getItems(), event.getCreatedAt(), callback);
    }

    @Subscribe
    public void onGlucoseRecordsTransferredEvent(final ReadingBatch event) {

        // Forwards transferred glucose readings to the sync service; both outcomes are ignored
        // here.
        ConnectedDevice device = event.getSource();

        SanofiSyncService.GlucoseSyncCallback callback = new SanofiSyncService.GlucoseSyncCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {

            }
        };

        SanofiSyncService.syncGlucose(this, device, event.getItems(), event.getCreatedAt(), callback);
    }

    @Subscribe
    public void onEasyLogBatteryEvent(final EasyLogBatteryEvent event) {
        // Id 112 plus the char sum of the address, the same id removeDevice cancels. Low battery
        // creates the per-address channel before notifying, since a notification posted to a
        // missing channel is not shown. Otherwise any earlier battery notice is removed.
        String name = event.getAddress();
        char[] chars = name.toCharArray();
        int id = 112;
        for (char c : chars) {
            id += (int) c;
        }
        if (event.isLow()) {
            createTalriNiaBatteryChannel(name);
            Notification notification = buildTalriNiaBatteryNotification(name);
            notificationManager.notify(id, notification);
        } else {
            cancelNotification(id);
        }
    }

    @Subscribe
    public void onEasyLogStatusEvent(final EasyLogStatusEvent event) {
        // The event name serves as the address: it gives the 111-based id that removeDevice
        // cancels, the status channel suffix and the device lookup.
        String name = event.getName();
        char[] chars = name.toCharArray();
        int id = 111;
        for (char c : chars) {
            id += (int) c;
        }
        // An enabled or active device clears its status notice; otherwise the status notification
        // is posted.
        if (event.isEnabled() || event.isActive()) {
            cancelNotification(id);
        } else {
            createTalriNiaStatusChannel(name);
            Notification notification = buildTalriNiaStatusNotification(name);
            notificationManager.notify(id, notification);
        }

        // Runs for every status event, whichever branch was taken, storing the retry count as the
        // device status.
        updateDeviceStatus(event.getRetries(), name);
    }

    @Subscribe
    public void onTimecheckFailedEvent(final TimecheckFailedEvent event) {
        // Warns only while the app is in the background. The fixed id 113 means repeated failures
        // replace one notification.
        if (Application.getInstance().isInBackground()) {
            createTimeCheckChannel();
            Notification notification = buildTimeCheckNotification();
            notificationManager.notify(113, notification);
        }
    }

    /**
     * Writes the status into the TalriNia row of the device stored under this address, locating
     * the row by that device's unique identifier.
     */
    private void updateDeviceStatus(int status, String address) {
        Device device = loadDevice(address);

        ContentValues values = new ContentValues();
        values.put("device_status", status);
        Uri uri = DevicesTalriniaContract.CONTENT_URI;
        String selection = "unique_identifier = ?";
        // The row is matched by unique identifier, so the device must have TalriNia details
        // loaded.
        String[] selectionArgs = new String[]{device.getSanofiTalriNiaDevice().getUniqueIdentifier()};
        contentResolver.update(uri, values, selection, selectionArgs);
    }

    private void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    // region Notification Channel
    private void createTimeCheckChannel() {
        NotificationChannel channel = new NotificationChannel(
                timeCheckDomain,
                getString(R.string.time_check_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }

    private void createTalriNiaBatteryChannel(String address) {
        NotificationChannel channel = new NotificationChannel(
                talriniaBatteryDomain + address,
                getString(R.string.talrinia_battery_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }

    private void createTalriNiaStatusChannel(String address) {
        NotificationChannel channel = new NotificationChannel(
                talriniaStatusDomain + address,
                getString(R.string.talrinia_status_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Uses the channel definition from TalriNiaActivity.buildNotificationChannel, the class that
     * also builds the unconfirmed-injection notification posted on it.
     */
    private void createTalriNiaChannel() {
        notificationManager.createNotificationChannel(TalriNiaActivity.buildNotificationChannel(this));
    }
    // endregion

}
