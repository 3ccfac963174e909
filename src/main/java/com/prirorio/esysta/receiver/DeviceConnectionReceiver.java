package com.prirorio.esysta.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.service.DeviceAutoConnectService;

import app.log.AppContext;
import app.log.AppPreferences;
import app.log.Logger;

import app.events.DeviceBinding;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * BroadcastReceiver that tracks the Bluetooth adapter state and the ACL connection changes of stored "TALRINIA" devices.
 * When a device loses its connection, an {@link AlarmReceiver} alarm is scheduled five days later;
 * when it connects again, its pending alarm is cancelled.
 */

public class DeviceConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = DeviceConnectionReceiver.class.getSimpleName();
    /**
     * Assigned at the start of every onReceive; queryAddresses and isKnownConnectedDevice read it,
     * so they must only run after that assignment.
     */
    ContentResolver contentResolver;


    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive action = " + intent.getAction());
        contentResolver = context.getContentResolver();
        BluetoothDevice bluetoothDevice;
        String requestAction = intent.getAction();

        // The action must not be null, because a switch on a null String throws a
        // NullPointerException. Actions not listed here do nothing.
        switch (requestAction) {

            case BluetoothAdapter.ACTION_STATE_CHANGED:

                // If the extra is missing, ERROR falls to the default branch, but the
                // DeviceBinding event below is still dispatched.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // When the adapter turns off, every stored TALRINIA device not marked
                        // DELETE counts as disconnected, bonded or not. Two or more addresses
                        // share one alarm, a single address gets its own, and none schedules
                        // nothing.
                        ArrayList<String> queryAddresses = queryAddresses();
                        AppPreferences.addNoConnectionTalriniaDevices(context, queryAddresses);
                        //Set an alarm for trigger the alarm receiver after 5 days if device is not reconnect.
                        scheduleAlarmIn5Days(context, queryAddresses);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        DeviceAutoConnectService.start(context);
                        break;
                    default:
                        break;
                }
                // Sent for every adapter state change, including the transitional ones, with no
                // device attached.
                Application.getInstance().getRepository().post(new DeviceBinding(null));
                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:

                bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Without a device extra, nothing is recorded and no DeviceBinding event is sent.
                if (bluetoothDevice != null) {
                    String deviceAddress = bluetoothDevice.getAddress();
                    // Only stored, bonded TALRINIA devices are tracked. Every other device still
                    // gets the DeviceBinding event below.
                    if (isKnownConnectedDevice(deviceAddress)) {
                        // A one-element list makes scheduleAlarmIn5Days use the per-device alarm,
                        // keyed by this address.
                        ArrayList<String> disconnectDevice = new ArrayList<>();
                        disconnectDevice.add(deviceAddress);
                        AppPreferences.addNoConnectionTalriniaDevices(context, disconnectDevice);
                        //Set an alarm for trigger the alarm receiver after 5 days if device is not reconnect.
                        scheduleAlarmIn5Days(context, disconnectDevice);
                    }
                    Application.getInstance().getRepository().post(new DeviceBinding(bluetoothDevice));
                }
                break;

            case BluetoothDevice.ACTION_ACL_CONNECTED:

                bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice != null) {
                    String connectedAddress = bluetoothDevice.getAddress();
                    if (isKnownConnectedDevice(connectedAddress)) {
                        // This must run before rescheduleDeviceAlarm. That method gives each
                        // address still in the unconnected list an alarm of its own, so this
                        // device would otherwise get one again.
                        AppPreferences.removeNoConnectionTalriniaDevice(context, connectedAddress);
                        // Remove the alarm
                        rescheduleDeviceAlarm(context, connectedAddress);
                    }
                    Application.getInstance().getRepository().post(new DeviceBinding(bluetoothDevice));
                }
                break;
        }

    }

    /**
     * Query addresses of talrinia devices in database and received a ArrayList of talrinia address.
     *
     * @return addresses arrayList<String>
     */
    private ArrayList<String> queryAddresses() {
        // No matching rows gives an empty list, and scheduleAlarmIn5Days then returns without
        // scheduling.
        ArrayList<String> addresses = new ArrayList<>();

        Uri deviceUri = EsystaContract.DevicesContract.CONTENT_URI;
        String project[] = new String[]{"address"};
        // Rows whose rest_method is DELETE are excluded, so devices pending deletion never get
        // alarms.
        String selection = "product = ? AND rest_method != ?";
        String selectionArgs[] = new String[]{Device.Product.TALRINIA.name(), Device.RestMethod.DELETE.name()};
        Cursor queryDevice = contentResolver.query(deviceUri, project, selection, selectionArgs, null);

        while (queryDevice.moveToNext()) {
            String address = Device.getAddressFromCursor(queryDevice);
            addresses.add(address);
        }
        queryDevice.close();
        return addresses;
    }

    /**
     * Checks whether the address belongs to a stored talrinia device that is also bonded.
     *
     * @param deviceAddress address of connected device.
     * @return boolean value to check isKnownConnectedDevice.
     */
    private boolean isKnownConnectedDevice(String deviceAddress) {

        boolean isDeviceConnected = false;
        Uri deviceUri = EsystaContract.DevicesContract.CONTENT_URI;
        // No columns are needed; only the number of matching rows is used.
        String project[] = new String[]{};
        String selection = "address = ? AND product = ? AND rest_method != ?";
        String selectionArgs[] = new String[]{deviceAddress, Device.Product.TALRINIA.name(), Device.RestMethod.DELETE.name()};
        Cursor queryCursor = contentResolver.query(deviceUri, project, selection, selectionArgs, null);

        // The count is read before close, because a closed cursor cannot be queried.
        int count = queryCursor.getCount();
        queryCursor.close();

        // There is no break, so the result is true if any bonded device has exactly this address.
        for (BluetoothDevice bondedDevice : AppContext.getBondedDevices(BluetoothAdapter.getDefaultAdapter())) {
            if (bondedDevice.getAddress().equals(deviceAddress)) {
                isDeviceConnected = true;
            }
        }
        return count > 0 && isDeviceConnected;
    }

    /**
     * Schedules the five days alarm. A single device gets an alarm of its own; several devices share one alarm
     * whose trigger time is stored in the preferences.
     *
     * @param context             Context
     * @param deviceAddressArrayList ArrayList<String>
     */
    private void scheduleAlarmIn5Days(Context context, ArrayList<String> deviceAddressArrayList) {
        // An empty list leaves any existing alarm and the stored alarm time as they are.
        if (deviceAddressArrayList.isEmpty()) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (deviceAddressArrayList.size() == 1) {
            String deviceAddress = deviceAddressArrayList.get(0);

            // Intent matching compares the action but ignores extras. Using the address as the
            // action therefore gives each device its own PendingIntent, even though they share
            // request code 4.
            Intent nextNotification = new Intent(deviceAddress, null, context, AlarmReceiver.class)
                    .putExtra("request_code", 4)
                    .putExtra("device_address", deviceAddress);
            // FLAG_UPDATE_CURRENT plus setting an alarm for an equal PendingIntent replaces the
            // earlier alarm, so a repeated disconnect restarts the five days.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4, nextNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Calendar calendar = Calendar.getInstance();
            // 5 × INTERVAL_DAY = 5 × 86,400,000 = 432,000,000 ms from now.
            calendar.setTimeInMillis(System.currentTimeMillis() + (AlarmManager.INTERVAL_DAY * 5));

            // The alarm can fire while the device is idle, but the system may deliver it later
            // than the set time.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            // This intent has no action, so the shared alarm never matches a per-device one. A
            // later call with several devices replaces it together with its address list.
            Intent nextNotification = new Intent(context, AlarmReceiver.class)
                    .putExtra("request_code", 4)
                    .putStringArrayListExtra("device_addresses", deviceAddressArrayList);


            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4, nextNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Calendar calendar = Calendar.getInstance();
            long l = System.currentTimeMillis() + (AlarmManager.INTERVAL_DAY * 5);
            calendar.setTimeInMillis(l);
            // The absolute trigger time is stored so that rescheduleDeviceAlarm can give the
            // remaining devices per-device alarms at the same moment.
            AppPreferences.setNoConnectionTalriniaAlarmTime(context, l);
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Cancels the "5 days" alarm of a particular device. If a shared alarm for several devices exists, it is cancelled
     * and each remaining unconnected device without an alarm of its own gets one at the stored alarm time.
     * @param context Context
     * @param deviceAddress String
     */
    private void rescheduleDeviceAlarm(Context context, String deviceAddress) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // This must match the intent built in scheduleAlarmIn5Days exactly (action and component)
        // to find that device's alarm.
        Intent startIntent = new Intent(deviceAddress, null, context, AlarmReceiver.class)
                .putExtra("request_code", 4)
                .putExtra("device_address", deviceAddress);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Both the PendingIntent and any alarm registered with it are cancelled.
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);

        // With no action, this intent matches the shared alarm. Its address extra is ignored when
        // matching.
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra("request_code", 4);
        boolean alarmScheduled = AlarmReceiver.isAlarmScheduled(context, 4, intent);
        if (alarmScheduled) {
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmPendingIntent.cancel();
            alarmManager.cancel(alarmPendingIntent);
            // May be null; then the shared alarm is cancelled and no per-device alarm replaces it.
            Long noConnectionTalriniaAlarmTime = AppPreferences.getNoConnectionTalriniaAlarmTime(context);
            ArrayList<String> noConnectionTalrinia = AppPreferences.getNoConnectionTalrinia(context);
            for (String s : noConnectionTalrinia) {
                Intent localIntent = new Intent(s, null, context, AlarmReceiver.class)
                        .putExtra("request_code", 4)
                        .putExtra("device_address", s);
                // A device that already has its own alarm keeps that alarm's time.
                boolean alarmSchedule = AlarmReceiver.isAlarmScheduled(context, 4, localIntent);
                if (!alarmSchedule && noConnectionTalriniaAlarmTime != null) {
                    PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 4, localIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Calendar instance = Calendar.getInstance();
                    // The stored absolute time is reused instead of now + 5 days, so the
                    // reconnection of one device does not push back the others' deadline.
                    instance.setTimeInMillis(noConnectionTalriniaAlarmTime);
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, instance.getTimeInMillis(), pendingIntent1);
                }
            }

        }
    }

}
