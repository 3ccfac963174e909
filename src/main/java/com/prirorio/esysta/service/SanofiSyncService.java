/*
 * Imports glucose and insulin readings downloaded from a connected meter or pen into the app's
 * content provider, then asks the sync layer to upload them. Each public sync method queues its
 * work on a single-thread executor (one for glucose, one for insulin), looks up the stored device
 * row, drops readings already stored, and builds one ContentProviderOperation batch of item
 * inserts or updates plus a device-row update. After the batch it writes device status outside the
 * batch, triggers the server sync, posts an import event, and reports through a callback that is
 * posted to the main thread. Insulin from devices that carry a registration id and unique
 * identifier is routed from syncInsulin into syncSanofiInsulin on the same insulin thread, and
 * that path finds its device row through a separate registration table.
 */
package com.prirorio.esysta.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.data.EsystaContract.DevicesTalriniaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.SanofiTalriNiaDevice;

import app.events.GlucoseDataImportedEvent;
import events.InsulinDataImportedEvent;
import app.log.Logger;
import app.sync.SyncRequests;

import app.device.ConnectedDevice;
import app.ble.record.DeviceRecord;
import app.ble.record.GlucoseRecord;
import nfc.InsulinRecordBatch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SanofiSyncService {

    /**
     * Callbacks go through this executor, so onSuccess and onFailure run on the main looper even
     * though the sync work runs on a background executor thread.
     */
    private static final Executor mainThreadExecutor = new MainThreadExecutor();
    /**
     * One worker thread, so syncInsulin, syncPenInsulin and the nested registration path run one
     * at a time in submission order, and each one's query-then-insert sequence cannot interleave
     * with another insulin sync.
     */
    private static final ExecutorService insulinExecutor = Executors.newSingleThreadExecutor();
    /**
     * Separate from the insulin executor, so a glucose sync and an insulin sync can run at the
     * same time on different threads.
     */
    private static final ExecutorService glucoseExecutor = Executors.newSingleThreadExecutor();

    /**
     * Tag passed to Logger.debug when the registration path logs the values of each row it
     * inserts.
     */
    private static final String logTag = "a";

    /**
     * Package-private accessor for the shared main-thread executor that the sync paths use to
     * deliver callbacks.
     */
    static Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    /**
     * Writes battery level, last connection and last sequence number to the device row matching
     * the connected device's serial number, as a separate update after the batch has been applied.
     */
    static void saveDeviceStatus(final Context context,
                                 final ConnectedDevice connectedDevice,
                                 final long lastConnectionTimestamp,
                                 final int lastSequenceNumber) {

        updateDeviceRecord(context, connectedDevice, lastConnectionTimestamp, lastSequenceNumber);
    }

    /**
     * Writes only last_connection, for callers that have a serial number but no ConnectedDevice,
     * such as the pen path.
     */
    static void saveLastConnection(final Context context,
                                 final String deviceSerialNumber,
                                 final long lastConnectionTimestamp) {

        updateLastConnection(context, deviceSerialNumber, lastConnectionTimestamp);
    }

    /**
     * Returns at once; the work runs later on the glucose thread. The device's serial number must
     * already have a row in the devices table, or the sync ends with onFailure and nothing is
     * written. The callback may be null.
     */
    public static void syncGlucose(final Context context,
                        final ConnectedDevice connectedDevice,
                        final ArrayList<GlucoseRecord> glucoseRecordList,
                        final long lastConnectionTimestamp,
                        final GlucoseSyncCallback callback) {

        glucoseExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = context.getContentResolver();
                HashMap<Long, GlucoseRecord> glucoseRecordMap = new HashMap<>(glucoseRecordList.size());

                // use HashMap to prevent duplicate glucose entries
                for (GlucoseRecord glucoseRecord: glucoseRecordList) {
                    // A later record with the same event time replaces an earlier one. For
                    // example, records at 1000 ms with sequence 5 and then 6 leave only the record
                    // with sequence 6.
                    glucoseRecordMap.put(glucoseRecord.getEventDateMillis(), glucoseRecord);
                }

                String serialNumber = connectedDevice.getSerialNumber();
                Uri devicesContentUri = DevicesContract.CONTENT_URI;
                String whereClause = "serial_number = ?";
                String[] whereValues = new String[] {serialNumber};

                // check if there is device record in database
                Cursor deviceCursor = contentResolver.query(devicesContentUri, DevicesContract.PROJECTION,
                        whereClause, whereValues, null);

                // Only the first matching row is read if several rows share the serial number.
                Device device = deviceCursor.moveToFirst() ? Device.fromCursor(deviceCursor) : null;

                deviceCursor.close();

                // Without a device row nothing is written and no server sync is requested; the
                // caller only gets onFailure.
                if (device == null) {
                    // no device record found
                    if (callback != null) {
                        getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                    return;
                }


                // check if glucose items already exist in database
                Cursor glucoseCursor = null;

                // Only milliseconds are cleared, so this is the current time truncated to the
                // whole second, not midnight; 10:15:30.742 becomes 10:15:30.000. Every row written
                // in this run gets the same create and modify date.
                Calendar today = Calendar.getInstance();
                today.set(Calendar.MILLISECOND, 0);
                long todayInMillis = today.getTimeInMillis();

                ArrayList<ContentProviderOperation> batchList = new ArrayList<>();
                boolean isNewItem;
                boolean markChanged;
                // Both values start from the stored device and are only ever raised in the loop,
                // never lowered.
                int lastSequenceNumber = device.getLastSequenceNumber();
                long deviceLastConnectionMillis = device.getLastConnectionMillis();

                // HashMap iteration order is unspecified, so the batch operations are not in
                // chronological order.
                for (GlucoseRecord glucoseRecord: glucoseRecordMap.values()) {
                    // create database item
                    ContentValues contentValues = Glucose.toContentValues(device, glucoseRecord);

                    Uri itemsContentUri = ItemsContract.CONTENT_URI;

                    // if timestamp does not exist in database, a new database item needs to be inserted
                    String[] projection = {
                            "_id",
                            "glucose_mark",
                            "event_date"
                    };

                    // One query per downloaded record; a stored row counts as the same reading
                    // only when serial number and event time match exactly to the millisecond.
                    String selection = "device_serial_number = ? AND event_date = ?";

                    String sortOrder = "event_date DESC, ble_sequence_number DESC, cloud_id DESC";

                    String[] selectionArgs = {
                            serialNumber,
                            String.valueOf(glucoseRecord.getEventDateMillis())
                    };

                    // Reset for each record so a match on one reading does not carry over to the
                    // next.
                    isNewItem = true;
                    markChanged = false;
                    long _id = 0;

                    glucoseCursor = contentResolver.query(itemsContentUri, projection, selection, selectionArgs, sortOrder);

                    // If several stored rows share the event time, _id ends up as the last row in
                    // the sort order (lowest sequence number and cloud id among them), and
                    // markChanged is set if any one of them has a different mark.
                    while (glucoseCursor.moveToNext()) {
                        // the item already exists, a changed mark needs an update
                        _id = Item.getIdFromCursor(glucoseCursor);
                        Glucose.Mark storedGlucoseMark = Item.getMarkFromCursor(glucoseCursor);
                        // The new mark is read back from the values Glucose.toContentValues built
                        // and compared as a string against the stored enum's name; this expects
                        // glucose_mark to be non-null there, since a null would throw on the
                        // equals call.
                        Object newMark = contentValues.get("glucose_mark");

                        if (!newMark.equals(storedGlucoseMark.name())) {
                            markChanged = true;
                        }
                        // Any stored row with the same time turns off the insert, so a reading
                        // already in the database is never duplicated, only possibly updated.
                        isNewItem = false;
                    }
                    glucoseCursor.close();

                    // create item in database
                    if (isNewItem) {
                        // values for new item
                        contentValues.put("rest_method", Item.RestMethod.POST.name());
                        // New rows are queued as pending POSTs so the server sync picks them up;
                        // the random UUID gives each row its own client-side identity.
                        contentValues.put("transfer_state", Item.TransferState.PENDING.name());
                        contentValues.put("uuid", UUID.randomUUID().toString());
                        contentValues.put("locked", 1);
                        contentValues.put("time_since_rtc_start_ms", -1);
                        contentValues.put("client_create_date", todayInMillis);
                        contentValues.put("client_modify_date", todayInMillis);

                        ContentProviderOperation operation = ContentProviderOperation.newInsert(itemsContentUri)
                                .withValues(contentValues)
                                .build();

                        batchList.add(operation);

                        // Only newly inserted readings can raise the sequence number; already
                        // stored ones do not. With a stored value of 40 and new inserts with
                        // sequence 41 and 43, the result is 43.
                        int sequenceNumber = glucoseRecord.getSequenceNumber();

                        if (sequenceNumber > lastSequenceNumber) {
                            // some new values were downloaded
                            lastSequenceNumber = sequenceNumber;
                        }
                    }

                    // update item in database
                    // set new glucose mark
                    if (markChanged) {
                        // values for updated item
                        contentValues.put("rest_method", Item.RestMethod.PUT.name());
                        // An existing row with a changed mark is queued as a pending PUT, and the
                        // full set of converted values, including client_create_date, overwrites
                        // the stored row.
                        contentValues.put("transfer_state", Item.TransferState.PENDING.name());
                        contentValues.put("client_create_date", todayInMillis);
                        contentValues.put("client_modify_date", todayInMillis);

                        // The update targets the single row whose _id the match loop kept.
                        Uri updateUri = ContentUris.withAppendedId(ItemsContract.CONTENT_URI, _id);

                        ContentProviderOperation update = ContentProviderOperation.newUpdate(updateUri)
                                .withValues(contentValues)
                                .build();

                        batchList.add(update);
                    }

                    // Tracked for every record, new or existing. With a stored last connection of
                    // 5000 and records at 4000 and 7000, the result is 7000.
                    long glucoseItemTimestamp = glucoseRecord.getEventDateMillis();

                    // track the newest record timestamp
                    if (glucoseItemTimestamp > deviceLastConnectionMillis) {
                        deviceLastConnectionMillis = glucoseItemTimestamp;
                    }
                }


                // only the Beurer GL 50 evo keeps the newest record timestamp as last connection
                if (device.getProduct() != Device.Product.BEURER_GL_50_EVO) {
                    // For every other product the caller's timestamp replaces the value tracked in
                    // the loop, so the record times only matter for the product checked above.
                    deviceLastConnectionMillis = lastConnectionTimestamp;
                }

                // The device update is selected by serial number and is added after all item
                // operations in this batch.
                final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(devicesContentUri)
                        .withSelection(whereClause, whereValues)
                        .withValue("last_sequence_number", lastSequenceNumber)
                        .withValue("last_connection", deviceLastConnectionMillis);

                // update device with last sequence number
                if (Device.TransferState.COMPLETE.equals(device.getTransferState())) {
                    // mark an already transferred device for upload
                    builder.withValue("rest_method", Device.RestMethod.PUT.name())
                            .withValue("transfer_state", Device.TransferState.PENDING.name());
                }

                // The device update is always in the batch, so more than one operation means at
                // least one item was inserted or updated.
                batchList.add(builder.build());

                // Failure posts onFailure, but execution continues after the catch, so the device
                // status write, sync requests and the later callback still run.
                try {
                    // apply multiple database operations
                    contentResolver.applyBatch("com.prirorio.esysta.provider", batchList);
                } catch (RemoteException | OperationApplicationException exception) {
                    if (callback != null) {
                        getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                }

                // Writes the same last connection and sequence number again, this time together
                // with the connected device's battery value, in a separate provider update.
                saveDeviceStatus(context, connectedDevice, deviceLastConnectionMillis, lastSequenceNumber);

                // sync with server
                SyncRequests.performSync(context);
                // Asks the sync layer to upload pending items and then the connected devices; rows
                // this run marked PENDING are what it will send.
                SyncRequests.syncConnectedDevices(context);

                // Listeners are notified only when the batch held item operations besides the
                // device update.
                if (batchList.size() > 1) {
                    // notify listeners
                    Application.getInstance().getRepository().post(new GlucoseDataImportedEvent());
                }

                // synchronization is completed
                if (callback != null) {
                    // Posted to the main looper, so it runs after this worker task has returned.
                    getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns at once; the work runs on the insulin thread. Devices with a registration-table
     * identity are handed to syncSanofiInsulin on that same thread; the rest are matched by serial
     * number and by the sum of event time and sequence number.
     */
    public static void syncInsulin(final Context context,
                        final ConnectedDevice connectedDevice,
                        final ArrayList<DeviceRecord> deviceRecordList,
                        final long lastConnectionMillis,
                        final InsulinSyncCallback callback) {

        insulinExecutor.submit(new Runnable() {
            @Override
            public void run() {

                // TalriNia syncs run synchronously on the insulin thread, so they stay serialized
                // with the other insulin syncs.
                if (connectedDevice.getSanofiDevice() != null) {
                    // TalriNia devices use their own workflow
                    syncSanofiInsulin(context, connectedDevice, deviceRecordList, lastConnectionMillis, callback);
                    return;
                }

                // From here on, the code handles devices without a registration-table identity,
                // matched by serial number.
                ContentResolver contentResolver = context.getContentResolver();
                HashMap<Long, DeviceRecord> deviceRecordMap = new HashMap<>(deviceRecordList.size());

                // use HashMap to prevent duplicate insulin entries
                for (DeviceRecord deviceRecord: deviceRecordList) {
                    // The key is a plain sum of milliseconds and sequence number; a record at
                    // 1,700,000,000,000 ms with sequence 12 gets key 1,700,000,000,012. A later
                    // record with the same pair replaces the earlier one.
                    long timestampPlusSequenceNumber = deviceRecord.getEventDateMillis() + deviceRecord.getSequenceNumber();

                    deviceRecordMap.put(timestampPlusSequenceNumber, deviceRecord);
                }

                String serialNumber = connectedDevice.getSerialNumber();
                Uri devicesContentUri = DevicesContract.CONTENT_URI;
                String whereClause = "serial_number = ?";
                String[] whereValues = new String[] {serialNumber};

                // check if there is device record in database
                Cursor deviceCursor = contentResolver.query(devicesContentUri, DevicesContract.PROJECTION,
                        whereClause, whereValues, null);

                // Only the first matching row is used; a missing row ends the sync below with
                // onFailure and no writes.
                Device device = deviceCursor.moveToFirst() ? Device.fromCursor(deviceCursor) : null;

                deviceCursor.close();

                if (device == null) {
                    // no device record found
                    if (callback != null) {
                        getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                    return;
                }

                ArrayList<ContentProviderOperation> batchList = new ArrayList<>();
                // Unlike the glucose path, every downloaded record counts here, including ones
                // already stored. With a stored value of 40 and records 38, 41 and 45, the result
                // is 45.
                int lastSequenceNumber = device.getLastSequenceNumber();

                // find highest sequence number to set as last sequence number
                for (DeviceRecord deviceRecord: deviceRecordMap.values()) {
                    int sequenceNumber = deviceRecord.getSequenceNumber();

                    if (sequenceNumber > lastSequenceNumber) {
                        lastSequenceNumber = sequenceNumber;
                    }
                }

                // Here the device update is the first operation in the batch, ahead of the item
                // inserts.
                final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(devicesContentUri)
                        .withSelection(whereClause, whereValues)
                        .withValue("last_sequence_number", lastSequenceNumber);

                // update device with last sequence number
                if (Device.TransferState.COMPLETE.equals(device.getTransferState())) {
                    // mark an already transferred device for upload
                    builder.withValue("rest_method", Device.RestMethod.PUT.name())
                            .withValue("transfer_state", Device.TransferState.PENDING.name());
                }

                // The builder has already captured the serial-number selection, so reassigning
                // whereClause and whereValues below does not change this operation.
                batchList.add(builder.build());

                // check if event date and sequence number already exist
                Uri ItemsContentUri = ItemsContract.CONTENT_URI;
                String[] projection = {
                        "event_date",
                        "ble_sequence_number"
                };

                // The query returns every stored item with this serial number, glucose items
                // included, not only insulin.
                whereClause = "device_serial_number = ?";
                whereValues = new String[] {serialNumber};

                String sortOrder = "event_date DESC, ble_sequence_number DESC, cloud_id DESC";

                Cursor bloodGlucoseCursor = contentResolver.query(ItemsContentUri,
                        projection, whereClause, whereValues, sortOrder);

                // Each stored row removes the downloaded record whose key is the same sum of event
                // time and sequence number; a row with no counterpart removes nothing.
                while (bloodGlucoseCursor.moveToNext()) {
                    // skip records that are already stored
                    long timestamp = Item.getEventDateTimeInMillisFromCursor(bloodGlucoseCursor);
                    long sequenceNumber = Item.getBleSequenceNumberFromCursor(bloodGlucoseCursor);

                    deviceRecordMap.remove(timestamp + sequenceNumber);
                }

                bloodGlucoseCursor.close();

                // Current time truncated to the whole second, shared by every inserted row in this
                // run.
                Calendar today = Calendar.getInstance();
                today.set(Calendar.MILLISECOND, 0);
                long todayInMillis = today.getTimeInMillis();

                // insert records that are not stored yet
                for (DeviceRecord deviceRecord: deviceRecordMap.values()) {
                    // Everything left in the map is new, so each record is only inserted, never
                    // updated, on this path.
                    ContentValues contentValues = Insulin.toContentValues(device, deviceRecord);

                    contentValues.put("rest_method", Item.RestMethod.POST.name());
                    contentValues.put("transfer_state", Item.TransferState.PENDING.name());
                    contentValues.put("uuid", UUID.randomUUID().toString());

                    contentValues.put("locked", 1);
                    // Rows from this path are stored already locked and with the insulin
                    // preparation confirmed.
                    contentValues.put("insulin_preparation_confirmed", 1);

                    // records without RTC time are marked with -1
                    contentValues.put("time_since_rtc_start_ms", -1);

                    contentValues.put("client_create_date", todayInMillis);
                    contentValues.put("client_modify_date", todayInMillis);

                    ContentProviderOperation insert = ContentProviderOperation.newInsert(ItemsContentUri)
                            .withValues(contentValues)
                            .build();

                    batchList.add(insert);
                }

                // On failure onFailure is posted, yet the device status write, sync requests and
                // the later callback still run.
                try {
                    // apply multiple database operations
                    contentResolver.applyBatch("com.prirorio.esysta.provider", batchList);
                } catch (RemoteException | OperationApplicationException exception) {
                    if (callback != null) {
                        getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                }

                // Uses the caller's timestamp for last_connection, not any record time, along with
                // the sequence number computed above.
                saveDeviceStatus(context, connectedDevice, lastConnectionMillis, lastSequenceNumber);

                // sync with server
                SyncRequests.performSync(context);
                SyncRequests.syncConnectedDevices(context);

                // The import event is posted only when the batch holds operations besides the
                // device update.
                if (batchList.size() > 1) {
                    // notify listeners
                    Application.getInstance().getRepository().post(new InsulinDataImportedEvent());
                }

                // synchronization is completed
                if (callback != null) {
                    getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }
            }
        });
    }

    /**
     * Pen variant: serial number and model come from the InsulinRecordBatch instead of a
     * ConnectedDevice, and only last_connection is written after the batch, with no battery value.
     * Runs on the insulin thread, so it is serialized with syncInsulin.
     */
    public static void syncPenInsulin(final Context context,
                           final InsulinRecordBatch batch,
                           final ArrayList<DeviceRecord> deviceRecordList,
                           final long lastConnectionMillis,
                           final InsulinSyncCallback callback) {

        insulinExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = context.getContentResolver();
                HashMap<Long, DeviceRecord> deviceRecordMap = new HashMap<>(deviceRecordList.size());

                // RalneNex records are keyed by time since RTC start and all other pens by event
                // date. The matching loop and the stored time_since_rtc_start_ms below depend on
                // this choice.
                boolean isRalneNex = batch.getPenModel().equals("RalneNex");
                // use HashMap to prevent duplicate insulin entries
                if(isRalneNex) {
                    for (DeviceRecord deviceRecord: deviceRecordList) {
                        // Keyed by the record's offset since RTC start; a later record with the
                        // same offset replaces the earlier one.
                        deviceRecordMap.put(deviceRecord.getRtcStartMillis(), deviceRecord);
                    }
                }else{
                    for (DeviceRecord deviceRecord: deviceRecordList) {
                        // Keyed by event time in milliseconds; a later record with the same time
                        // replaces the earlier one.
                        deviceRecordMap.put(deviceRecord.getEventDateMillis(), deviceRecord);
                    }
                }


                // The device row must already exist under the batch's serial number, or the sync
                // ends with onFailure.
                String serialNumber = batch.getSerialNumber();
                Uri devicesContentUri = DevicesContract.CONTENT_URI;
                String whereClause = "serial_number = ?";
                String[] whereValues = new String[] {serialNumber};

                // check if there is device record in database
                Cursor deviceCursor = contentResolver.query(devicesContentUri, DevicesContract.PROJECTION,
                        whereClause, whereValues, null);

                Device device = deviceCursor.moveToFirst() ? Device.fromCursor(deviceCursor) : null;

                deviceCursor.close();

                if (device == null) {
                    // no device record found
                    if (callback != null) {
                        getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                    return;
                }

                ArrayList<ContentProviderOperation> batchList = new ArrayList<>();
                // All downloaded records count, stored or not. With a stored value of 10 and
                // records 9 and 14, the result is 14.
                int lastSequenceNumber = device.getLastSequenceNumber();

                // find highest sequence number to set as last sequence number
                for (DeviceRecord deviceRecord: deviceRecordMap.values()) {
                    int sequenceNumber = deviceRecord.getSequenceNumber();

                    if (sequenceNumber > lastSequenceNumber) {
                        lastSequenceNumber = sequenceNumber;
                    }
                }

                // The device update is selected by serial number and goes into the batch ahead of
                // the item inserts.
                final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(devicesContentUri)
                        .withSelection(whereClause, whereValues)
                        .withValue("last_sequence_number", lastSequenceNumber);

                // update device with last sequence number
                if (Device.TransferState.COMPLETE.equals(device.getTransferState())) {
                    // mark an already transferred device for upload
                    builder.withValue("rest_method", Device.RestMethod.PUT.name())
                            .withValue("rest_method", Device.RestMethod.PUT.name())
                            .withValue("transfer_state", Device.TransferState.PENDING.name());
                    batchList.add(builder.build());

                }

                batchList.add(builder.build());

                // check if insulin items already exist
                Uri itemsContentUri = ItemsContract.CONTENT_URI;
                String[] projection = {
                        "event_date",
                        "time_since_rtc_start_ms",
                        "insulin_value"
                };

                // Only rows of type NFC for this serial number are compared, so items from other
                // transport types with the same serial number are not used for matching.
                whereClause = "device_serial_number = ? AND device_type = ?";
                whereValues = new String[] {serialNumber, Device.Type.NFC.name()};

                String sortOrder = "event_date DESC, ble_sequence_number DESC, cloud_id DESC";

                Cursor bloodGlucoseCursor = contentResolver.query(itemsContentUri,
                        projection, whereClause, whereValues, sortOrder);

                // A stored row removes its downloaded counterpart only when the key matches and
                // the insulin value is equal. For example, a stored 2.0 at 1000 ms and a
                // downloaded 2.0 at 1000 ms means no insert, while a downloaded 3.0 keeps the
                // record queued and a new row is inserted beside the old one.
                while (bloodGlucoseCursor.moveToNext()) {
                    // skip records that are already stored

                    long timestampOrSinceRtcStart = Item.getEventDateTimeInMillisFromCursor(bloodGlucoseCursor);

                    int insulinColumnIndex = bloodGlucoseCursor.getColumnIndexOrThrow("insulin_value");
                    // Exact float comparison; any difference in the stored value keeps the
                    // downloaded record queued.
                    float insulinValue = bloodGlucoseCursor.getFloat(insulinColumnIndex);

                    if(isRalneNex){
                        // For this model the event time read above is replaced with the stored RTC
                        // offset, matching how the map was keyed.
                        timestampOrSinceRtcStart = Item.getTimeSinceRtcStartInMillisFromCursor(bloodGlucoseCursor);
                        if(deviceRecordMap.containsKey(timestampOrSinceRtcStart)){
                            // compare insulin values
                            float bluetoothInsulinValue = deviceRecordMap.get(timestampOrSinceRtcStart).getInsulinValue();

                            // For RalneNex, a NaN insulin value from the pen counts as a match for
                            // any stored value, so the key alone decides.
                            if(!Float.isNaN(bluetoothInsulinValue) && insulinValue != bluetoothInsulinValue) {
                                // Leaves the record in the map, so it is inserted as a new row.
                                continue;
                            }

                        }
                    }
                    else if(deviceRecordMap.containsKey(timestampOrSinceRtcStart)){
                        // compare insulin values
                        float bluetoothInsulinValue = deviceRecordMap.get(timestampOrSinceRtcStart).getInsulinValue();

                        if(insulinValue != bluetoothInsulinValue) {
                            continue;
                        }

                    }else{
                        // No downloaded record has this event time, so there is nothing to remove.
                        continue;
                    }

                    // insulin values matched
                    deviceRecordMap.remove(timestampOrSinceRtcStart);
                }

                // What remains in the map after this loop is exactly what gets inserted.
                bloodGlucoseCursor.close();

                Calendar today = Calendar.getInstance();
                today.set(Calendar.MILLISECOND, 0);
                // Current time truncated to the whole second, used as create and modify date for
                // every new row.
                long todayInMillis = today.getTimeInMillis();

                // insert records that are not stored yet
                for (DeviceRecord deviceRecord: deviceRecordMap.values()) {
                    // Each remaining record becomes a pending POST insert, locked and with its
                    // insulin preparation confirmed.
                    ContentValues contentValues = Insulin.toContentValues(device, deviceRecord);

                    contentValues.put("rest_method", Item.RestMethod.POST.name());
                    contentValues.put("transfer_state", Item.TransferState.PENDING.name());
                    contentValues.put("uuid", UUID.randomUUID().toString());

                    contentValues.put("locked", 1);
                    contentValues.put("insulin_preparation_confirmed", 1);

                    // records without RTC time are marked with -1
                    if(isRalneNex){
                        // RalneNex rows keep their RTC offset, so later syncs can match them on
                        // time_since_rtc_start_ms.
                        contentValues.put("time_since_rtc_start_ms", deviceRecord.getRtcStartMillis());
                    }else{
                        // For every other pen, -1 is stored and the rows are later matched by
                        // event date instead.
                        contentValues.put("time_since_rtc_start_ms", -1);
                    }

                    contentValues.put("client_create_date", todayInMillis);
                    contentValues.put("client_modify_date", todayInMillis);

                    ContentProviderOperation insert = ContentProviderOperation.newInsert(itemsContentUri)
                            .withValues(contentValues)
                            .build();

                    batchList.add(insert);
                }

                // On failure onFailure is posted, but the last-connection write, sync requests and
                // the later callback still run.
                try {
                    // apply multiple database operations
                    contentResolver.applyBatch("com.prirorio.esysta.provider", batchList);
                } catch (RemoteException | OperationApplicationException exception) {
                    if (callback != null) {
                        getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                }

                // The sequence number was already written through the batch, so only
                // last_connection is updated here, selected by the batch's serial number.
                saveLastConnection(context, batch.getSerialNumber(), lastConnectionMillis);

                // sync with server
                SyncRequests.performSync(context);
                SyncRequests.syncConnectedDevices(context);

                if (batchList.size() > 1) {
                    // notify listeners
                    Application.getInstance().getRepository().post(new InsulinDataImportedEvent());
                }

                // synchronization is completed
                if (callback != null) {
                    getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the calling thread; when reached through syncInsulin that is the insulin thread. The
     * device is found through the registration table by registration id and unique identifier, and
     * a record counts as stored only when both its RTC offset and sequence number match a stored
     * item.
     */
    public static void syncSanofiInsulin(final Context context,
                                           final ConnectedDevice connectedDevice,
                                           final ArrayList<DeviceRecord> deviceRecordList,
                                           final long lastConnectionMillis,
                                           final InsulinSyncCallback callback) {

        ContentResolver contentResolver = context.getContentResolver();
        HashMap<Long, DeviceRecord> deviceRecordMap = new HashMap<>(deviceRecordList.size());

        // use HashMap to prevent duplicate insulin entries
        for (DeviceRecord deviceRecord: deviceRecordList) {
            long rtcStartMillis = deviceRecord.getRtcStartMillis();

            // Keyed by offset since RTC start; a later record with the same offset replaces the
            // earlier one.
            deviceRecordMap.put(rtcStartMillis, deviceRecord);
        }

        SanofiTalriNiaDevice sanofiDevice = connectedDevice.getSanofiDevice();
        String[] whereValues;
        // check if there is device record in database
        int deviceId = -1;
        int mountingId = 0;
        // Looks up the registration row by both registration id and unique identifier; only the
        // first match is read.
        Cursor sanofiCursor = contentResolver.query(DevicesTalriniaContract.CONTENT_URI, new String[] {
                "device_id",
                "mounting_id"},
                "registration_id = ? AND unique_identifier = ?", new String[] {
                        String.valueOf(sanofiDevice.getRegistrationId()),
                        sanofiDevice.getUniqueIdentifier()},
                null);

        if (sanofiCursor.moveToFirst()) {
            deviceId = SanofiTalriNiaDevice.getDeviceIdFromCursor(sanofiCursor);
            // The stored mounting id is read before any update, so every record below is compared
            // against the value from before this sync.
            mountingId = SanofiTalriNiaDevice.getMountingIdFromCursor(sanofiCursor);
            // updateMountingId writes the device's id back with its other TalriNia fields
            sanofiDevice.setDeviceId(deviceId);
        }

        sanofiCursor.close();

        // Without a registration row nothing is written and no sync is requested.
        if (deviceId == -1) {
            // no device record found
            if (callback != null) {
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }
            return;
        }

        Uri devicesContentUri = DevicesContract.CONTENT_URI;
        // The device row is found through the device_id stored in the TalriNia table, not by
        // serial number.
        String whereClause = "_id = ?";
        // The device id is turned into a string for the _id selection.
        whereValues = new String[] {String.valueOf(deviceId)};

        Cursor deviceCursor = contentResolver.query(devicesContentUri, DevicesContract.PROJECTION,
                whereClause, whereValues, null);

        Device device = deviceCursor.moveToFirst() ? Device.fromCursor(deviceCursor) : null;

        deviceCursor.close();

        // A registration row that points to a missing device row also ends the sync with
        // onFailure.
        if (device == null) {
            // no device record found
            if (callback != null) {
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }
            return;
        }

        ArrayList<ContentProviderOperation> batchList = new ArrayList<>();
        // The original list is scanned here, not the deduplicated map; the maximum is the same
        // either way. With a stored value of 20 and records 18 and 25, the result is 25.
        int lastSequenceNumber = device.getLastSequenceNumber();

        // find highest sequence number to set as last sequence number
        for (DeviceRecord deviceRecord: deviceRecordList) {
            int sequenceNumber = deviceRecord.getSequenceNumber();

            if (sequenceNumber > lastSequenceNumber) {
                lastSequenceNumber = sequenceNumber;
            }
        }

        // Selected by _id; the builder keeps this selection even though whereClause and
        // whereValues are reassigned below.
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(devicesContentUri)
                .withSelection(whereClause, whereValues)
                .withValue("last_sequence_number", lastSequenceNumber);

        // update device with last sequence number
        if (Device.TransferState.COMPLETE.equals(device.getTransferState())) {
            // mark an already transferred device for upload
            builder.withValue("rest_method", Device.RestMethod.PUT.name())
                    .withValue("transfer_state", Device.TransferState.PENDING.name());
        }

        batchList.add(builder.build());

        // check if insulin items already exist
        Uri itemsContentUri = ItemsContract.CONTENT_URI;
        String[] projection = {
                "time_since_rtc_start_ms",
                "ble_sequence_number"
        };

        // Stored items are matched by the registration id and unique identifier written on insert
        // below, not by serial number.
        whereClause = "device_registration_id = ? AND device_unique_id = ?";
        whereValues = new String[] {
                String.valueOf(sanofiDevice.getRegistrationId()),
                sanofiDevice.getUniqueIdentifier()};

        String sortOrder = "event_date DESC, ble_sequence_number DESC, cloud_id DESC";

        Cursor itemCursor = contentResolver.query(itemsContentUri,
                projection, whereClause, whereValues, sortOrder);

        while (itemCursor.moveToNext()) {
            // skip records that are already stored

            long rtcStart = Item.getTimeSinceRtcStartInMillisFromCursor(itemCursor);
            // The stored sequence number must equal the downloaded record's. A stored row at
            // offset 5000 with sequence 7 removes a downloaded record at 5000 with sequence 7, but
            // one with sequence 8 stays queued for insert.
            long sequenceNumber = Item.getSequenceNumberFromCursor(itemCursor);
            // A stored offset with no downloaded record gets null and is skipped.
            DeviceRecord itemRecord = deviceRecordMap.get(rtcStart);

            if (itemRecord != null && sequenceNumber == itemRecord.getSequenceNumber()) {
                // a matching record is already in the database, remove from upload list
                deviceRecordMap.remove(rtcStart);
            }
        }

        // What remains in the map is exactly the set of records that get inserted.
        itemCursor.close();

        Calendar today = Calendar.getInstance();
        today.set(Calendar.MILLISECOND, 0);
        // Current time truncated to the whole second, shared by every new row.
        long todayInMillis = today.getTimeInMillis();

        // upload insulin records without existing rtc marker
        for (DeviceRecord deviceRecord: deviceRecordMap.values()) {
            ContentValues contentValues = Insulin.toContentValues(device, deviceRecord);

            contentValues.put("rest_method", Item.RestMethod.POST.name());
            contentValues.put("transfer_state", Item.TransferState.PENDING.name());
            contentValues.put("uuid", UUID.randomUUID().toString());

            // convert dose increments to insulin units
            Float increments = deviceRecord.getDoseIncrements();
            // 12 increments at 0.5 units per increment give 6.0. If either value is null,
            // insulin_value stays as Insulin.toContentValues set it.
            Float dosePerIncrement = device.getInsulinDosePerIncrement();

            if (increments != null && dosePerIncrement != null) {
                contentValues.put("insulin_value", increments * dosePerIncrement);
            }

            // unconfirmed if the record's mounting id is newer than the stored one
            if (deviceRecord.getMountingId() > mountingId) {
                contentValues.put("insulin_preparation_confirmed", 0);
            }else{
                contentValues.put("insulin_preparation_confirmed", 1);
            }

            // TalriNia items are stored unlocked, unlike the other paths, which set locked to 1.
            contentValues.put("locked", 0);
            // The RTC offset and the registration id and unique identifier are stored so that
            // later syncs can match these rows in the loop above.
            contentValues.put("insulin_aeration_locked", deviceRecord.isAerationLocked());
            contentValues.put("time_since_rtc_start_ms", deviceRecord.getRtcStartMillis());
            contentValues.put("device_unique_id", sanofiDevice.getUniqueIdentifier());
            contentValues.put("device_registration_id", sanofiDevice.getRegistrationId());

            contentValues.put("client_create_date", todayInMillis);
            contentValues.put("client_modify_date", todayInMillis);

            // Logs the full values of each inserted row at debug level.
            Logger.debug(logTag, "Insert Values: \n" + contentValues);

            ContentProviderOperation insert = ContentProviderOperation.newInsert(itemsContentUri)
                    .withValues(contentValues)
                    .build();

            batchList.add(insert);
        }

        // On failure onFailure is posted, but the device and mounting id updates, sync requests
        // and the later callback still run.
        try {
            // apply multiple database operations
            contentResolver.applyBatch("com.prirorio.esysta.provider", batchList);
        } catch (RemoteException | OperationApplicationException exception) {
            if (callback != null) {
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }
        }

        // This follow-up write selects the device row by the connected device's serial number,
        // while the batch update above selected it by _id.
        updateDeviceRecord(context, connectedDevice, lastConnectionMillis, lastSequenceNumber);
        // Runs after the insert decisions, so the mounting id written here only affects the
        // confirmation check in later syncs.
        updateMountingId(context, sanofiDevice);

        // sync with server
        SyncRequests.performSync(context);
        SyncRequests.syncConnectedDevices(context);

        // The import event is posted only when items were inserted beside the device update.
        if (batchList.size() > 1) {
            // notify listeners
            Application.getInstance().getRepository().post(new InsulinDataImportedEvent());
        }

        // synchronization is completed
        if (callback != null) {
            // Uses the field directly; it is the same executor that getMainThreadExecutor returns.
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    /**
     * Every row whose serial number matches is updated; no row matching means nothing changes and
     * no error is raised.
     */
    private static void updateDeviceRecord(final Context context,
                                           final ConnectedDevice connectedDevice,
                                           final long lastConnectionMillis,
                                           final int lastSequenceNumber) {

        Uri devicesContentUri = DevicesContract.CONTENT_URI;
        String whereClause = "serial_number = ?";
        String[] whereValues = new String[] {connectedDevice.getSerialNumber()};

        ContentValues values = new ContentValues();

        // The battery value comes from the ConnectedDevice, so only the paths that have one update
        // it.
        values.put("last_battery_value", connectedDevice.getLastBatteryValue());
        values.put("last_connection", lastConnectionMillis);
        values.put("last_sequence_number", lastSequenceNumber);

        context.getContentResolver().update(devicesContentUri, values, whereClause, whereValues);
    }

    /**
     * Updates only last_connection on rows matching the serial number; a missing row is silently
     * left as is.
     */
    private static void updateLastConnection(final Context context,
                                           final String deviceSerialNumber,
                                           final long lastConnectionMillis) {

        Uri devicesContentUri = DevicesContract.CONTENT_URI;
        String whereClause = "serial_number = ?";
        String[] whereValues = new String[] {deviceSerialNumber};

        ContentValues values = new ContentValues();

        values.put("last_connection", lastConnectionMillis);

        context.getContentResolver().update(devicesContentUri, values, whereClause, whereValues);
    }

    /**
     * Writes all TalriNia fields of the device to rows with the same unique identifier, but never
     * lowers the stored mounting id. For example, stored 4 and reported 3 keeps 4, while a
     * reported 5 is written as 5.
     */
    private static void updateMountingId(final Context context, final SanofiTalriNiaDevice sanofiDevice) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri contentUri = DevicesTalriniaContract.CONTENT_URI;
        String whereClause = "unique_identifier = ?";
        String[] whereValues = new String[] {sanofiDevice.getUniqueIdentifier()};

        // Stays 0 when no row exists, so the reported mounting id is then written unchanged.
        int mountingId = 0;
        Cursor mountingCursor = contentResolver.query(contentUri, new String[] {
                "mounting_id"},
                whereClause, whereValues, null);

        // Only the first row's mounting id is compared, even though the update below applies to
        // every row with this identifier.
        if (mountingCursor.moveToFirst()) {
            mountingId = SanofiTalriNiaDevice.getMountingIdFromCursor(mountingCursor);
        }

        mountingCursor.close();

        // Starts from all of the device's own values; only mounting_id may be replaced below.
        ContentValues values = SanofiTalriNiaDevice.toContentValues(sanofiDevice);

        // keep the higher stored mounting id
        if (mountingId > sanofiDevice.getMountingId()) {
            values.put("mounting_id", mountingId);
        }

        // Rows with a different unique identifier are not touched.
        contentResolver.update(contentUri, values, whereClause, whereValues);
    }

    /**
     * Callbacks for syncGlucose, delivered on the main thread through the main-thread executor.
     */
    public interface GlucoseSyncCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Callbacks for the insulin paths, delivered on the main thread through the main-thread
     * executor.
     */
    public interface InsulinSyncCallback {
        void onSuccess();

        void onFailure();
    }

    // Executor to run code on main thread
    private static class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper at creation, so posts land on the main thread whichever thread
         * calls execute.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            // Posts rather than runs, so even a call made on the main thread executes later, after
            // the current message has finished.
            handler.post(runnable);
        }
    }
}
