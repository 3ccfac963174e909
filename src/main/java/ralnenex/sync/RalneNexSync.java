/*
 * Bridges an NFC pen scanner SDK to the app's event bus, kept as one lazily created instance. The
 * scanner reports through a single listener: errors become bus events, and each manager snapshot
 * is stored in syncState and dispatched on its last event in handleStateChange. That dispatch sets
 * currentDevice and checks the pen's serial number against those stored in the local devices
 * content provider. Depending on the result, it posts an event, starts a narrower scan, or
 * converts the pen's dose log into a ScanBatch. The unregistered and created pen handlers read the
 * activity stored by the scan-starting methods.
 */
package ralnenex.sync;

import app.events.NovoSdkUnmatchingFilterEvent;
import app.events.NfcConnectionLostEvent;
import app.events.VoucherConnectNotEnabledEvent;
import app.events.InitializedEvent;
import app.events.LabelHolder;
import app.events.MainThreadObserver;
import app.events.ScanBatch;
import app.events.StateHolder;
import app.events.StatusHolder;
import app.log.AppPreferences;
import app.log.DeviceSupport;
import app.novo.DoseLog;
import app.novo.DoseRecord;
import app.novo.RalneNex;
import app.novo.RalneNexException;
import app.novo.RalneNexListener;
import app.novo.RalneNexManager;
import app.novo.RalneNexScanner;
import app.novo.ScanFilter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;

import app.ble.record.DeviceRecord;

import nfc.InsulinRecordBatch;

import nfc.component.NfcSdkProvider;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.ui.MyDevicesActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Singleton instance that manages Novo pen manager
 */
public class RalneNexSync {

    private static RalneNexSync instance;

    /**
     * The last scan state posted on the bus. It starts at IDLE, so a first snapshot that is still
     * IDLE posts no StateHolder, while any other first state does.
     */
    private RalneNexManager.ScanState currentState = RalneNexManager.ScanState.IDLE;
    private NfcAdapter nfcAdapter;
    private ContentResolver contentResolver;
    /**
     * The scanner from NfcSdkProvider; every start, stop, scan and bind call in this class goes
     * through it.
     */
    private RalneNexScanner penManager;
    /**
     * The latest manager snapshot from accept. It is null until the first callback, and
     * handleStateChange only runs after accept has set it.
     */
    private RalneNexManager syncState;
    /**
     * The pen the current event concerns. The created-pen branch does not set it, so that branch
     * works with whatever an earlier event left here.
     */
    private RalneNex currentDevice;
    private List<RalneNex> devices;
    /**
     * Replaced by every scan-starting or binding method; the event handlers use it for context,
     * class-name checks and rescans.
     */
    private Activity activity;
    private RalneNexListener listener;

    private RalneNexSync(final Context context) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        contentResolver = Application.getInstance().getContentResolver();
        //instanciate the manager
        penManager = NfcSdkProvider.get(context);

        //create a listener for notifications
        listener = new RalneNexListener() {

            //on error received
            @Override
            public void onError(RalneNexException e) {
                // TAG_LOST and FILTER_DOES_NOT_MATCH each map to a dedicated event; any other code
                // posts a LabelHolder carrying the exception's detailed message.
                if (e.getCode().equals(RalneNexException.ErrorCode.TAG_LOST)) {
                    Application.getInstance().getRepository().post(new NfcConnectionLostEvent());
                } else if (e.getCode().equals(RalneNexException.ErrorCode.FILTER_DOES_NOT_MATCH)) {
                    Application.getInstance().getRepository().post(new NovoSdkUnmatchingFilterEvent());
                } else {
                    Application.getInstance().getRepository().post(new LabelHolder(e.getDetailedMessage()));
                }
            }

            @Override
            public void accept(RalneNexManager ralneNexManager) {
                // Stored before handleStateChange runs, because that method and every helper it
                // calls read syncState rather than the argument.
                syncState = ralneNexManager;

                devices = syncState.getAllPens();
                handleStateChange();
            }
        };
        //add listener to the manager
        penManager.addListener(listener);

    }

    /**
     * The context only matters on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static RalneNexSync getInstance(Context context) {
        if (instance == null) {
            instance = new RalneNexSync(context);
        }
        return instance;
    }

    private DeviceRecord toInjectionRecord(DoseRecord doseRecord) {
        DeviceRecord deviceRecord = new DeviceRecord();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(doseRecord.getDate());
        deviceRecord.setUnit(DeviceRecord.Unit.IU);
        deviceRecord.setInjectionType(DeviceRecord.InjectionType.REGULAR_INJECTION);
        deviceRecord.setSent(false);
        deviceRecord.setAmount(doseRecord.getUnits());
        deviceRecord.setDisplayAmount(doseRecord.getUnits());
        deviceRecord.setYear(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so a dose on 5 March reads 2 and is stored as 3. The other
        // fields are already in natural ranges, in the default time zone.
        deviceRecord.setMonth(calendar.get(Calendar.MONTH) + 1);
        deviceRecord.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        deviceRecord.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        deviceRecord.setMinute(calendar.get(Calendar.MINUTE));
        deviceRecord.setSecond(calendar.get(Calendar.SECOND));
        deviceRecord.setTimestamp(calendar.getTimeInMillis());
        // Both offsets are in milliseconds and stored beside the local fields, so the local time
        // can be related back to the epoch timestamp.
        deviceRecord.setZoneOffset(calendar.get(Calendar.ZONE_OFFSET));
        deviceRecord.setDstOffset(calendar.get(Calendar.DST_OFFSET));
        // The dose count is scaled by 1000 as a long to avoid int overflow; for example, a count
        // of 3 gives 3000.
        deviceRecord.setDurationMillis(doseRecord.getDoseCount() * 1000L);
        // Each flag is tested against the same status bit set, so a record can carry several of
        // these flags at once.
        deviceRecord.setBigDose(DoseRecord.DoseStatus.ST_BIG_DOSE.isSetIn(doseRecord.getStatusFlags()));
        deviceRecord.setSensorError(DoseRecord.DoseStatus.ST_SENSOR_ERR.isSetIn(doseRecord.getStatusFlags()));
        deviceRecord.setWarningEol(DoseRecord.DoseStatus.ST_WARNING_EOL.isSetIn(doseRecord.getStatusFlags()));
        deviceRecord.setExpEndOfLife(DoseRecord.DoseStatus.ST_EXP_END_OF_LIFE.isSetIn(doseRecord.getStatusFlags()));
        deviceRecord.setInterruptedDose(DoseRecord.DoseStatus.ST_INTERRUPTED_DOSE.isSetIn(doseRecord.getStatusFlags()));
        deviceRecord.setCrcCorrupted(DoseRecord.DoseStatus.ST_CRC_CORRUPTED.isSetIn(doseRecord.getStatusFlags()));
        return deviceRecord;
    }

    private ArrayList<DeviceRecord> toInjectionRecords(DoseLog log) {
        // One DeviceRecord per dose, in the log's order; an empty log gives an empty list.
        ArrayList<DeviceRecord> injectionRecords = new ArrayList<>();
        for (DoseRecord record : log.getDoseRecords()) {
            injectionRecords.add(toInjectionRecord(record));
        }
        return injectionRecords;
    }


    /**
     * Transforms RalneNex internal model to app data model
     *
     * @return device record for the app
     */
    private InsulinRecordBatch toDeviceRecord(RalneNex pen) {
        InsulinRecordBatch insulinRecordBatch = new InsulinRecordBatch();
        // The numeric system id is stored as its decimal string.
        insulinRecordBatch.setSystemId(String.valueOf(pen.getSystemId()));
        insulinRecordBatch.setDeviceModel(pen.getDeviceInfo().getModelName());
        insulinRecordBatch.setFirmwareVersion(pen.getDeviceInfo().getFirmwareVersion());
        insulinRecordBatch.setSerialNumber(pen.getSerialNumber());
        insulinRecordBatch.setBatteryLevel(pen.getDeviceInfo().getBatteryLevel());
        return insulinRecordBatch;
    }

    private void notifyDeviceUpdated() {
        // Requires currentDevice to be set. The pen summary and its converted doses travel
        // together as one ScanBatch.
        DoseLog doseLog = currentDevice.getDoseLog();
        ArrayList<DeviceRecord> records = toInjectionRecords(doseLog);
        InsulinRecordBatch insulinRecordBatch = toDeviceRecord(currentDevice);
        ScanBatch batch = new ScanBatch(insulinRecordBatch, records);
        MainThreadObserver observer = Application.getInstance().getRepository();
        observer.post(batch);
    }

    private void handleStateChange() {
        RalneNex discoveredPen = syncState.getDiscoveredPen();
        RalneNex activePen = syncState.getActivePen();
        RalneNex selectedPen = syncState.getSelectedPen();

        // Compared with the last posted state, so repeated snapshots in the same state do not post
        // duplicate StateHolders.
        if (syncState.getScanState() != currentState) {
            notifyStateChange();
        }
        // Events not listed here fall through, and only the state post above happens.
        switch (syncState.getLastEvent()) {
            case NOVO_PEN_DISCOVERED:
                currentDevice = discoveredPen;
                openMyDevices();
                break;
            case UNREGISTERED_NOVO_PEN_DISCOVERED:
                // Unlike the discovered case, this takes the active pen, not the discovered one.
                currentDevice = activePen;
                handleUnregisteredDevice();
                break;
            case REGISTERED_NOVO_PEN_DELETED:
                onDeviceDeleted();
                break;
            case REGISTERED_NOVO_PEN_CREATED:
                handleDeviceCreated();
                break;
            case REGISTERED_NOVO_PEN_UPDATED:
                // Posts the batch only when a pen is selected and the manager still finds it by
                // its system id.
                if (selectedPen != null && syncState.getPenById(selectedPen.getSystemId()) != null) {
                    currentDevice = selectedPen;
                    notifyDeviceUpdated();
                }
                break;
        }

    }

    private void notifyStateChange() {
        MainThreadObserver observer = Application.getInstance().getRepository();
        // Scan states map to connection states by identical enum names; valueOf throws
        // IllegalArgumentException for a name without a counterpart.
        observer.post(new StateHolder(StateHolder.ConnectionState.valueOf(syncState.getScanState().name())));
        currentState = syncState.getScanState();
    }

    private void onDeviceDeleted() {
    }

    /**
     * Open "My Devices" screen
     */
    private void openMyDevices() {
        Context context = Application.getInstance().getApplicationContext();
        Intent newIntent = new Intent(context, MyDevicesActivity.class);
        // Starting an activity from the application context needs NEW_TASK. CLEAR_TOP removes any
        // screens above an existing My Devices instance instead of stacking another one.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }

    /**
     * Handles a newly created registered pen
     */
    private void handleDeviceCreated() {
        //check if the pen's serial number is stored locally
        if (getNovoSerialNumbers().contains(currentDevice.getSerialNumber())) {
            // A known serial number starts a scan filtered to this pen's id on the stored
            // activity, then posts the unmatching-filter event. Otherwise the initialized event is
            // posted.
            startSessionForDevice(activity, currentDevice.getSystemId());
            MainThreadObserver observer = Application.getInstance().getRepository();
            observer.post(new NovoSdkUnmatchingFilterEvent());
        } else {
            MainThreadObserver observer = Application.getInstance().getRepository();
            observer.post(new InitializedEvent());
        }
    }

    /**
     * Handles unregistered devices
     */
    private void handleUnregisteredDevice() {
        // The && binds tighter than ||, so the condition reads: pending devices exist, or the user
        // is signed in and the voucher connect time is in the future. For example, no pending
        // devices with signed in true but a past time goes to the else branch.
        if (hasPendingDevices() ||
                AppPreferences.isSignedIn(activity.getApplicationContext()) &&
                        DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesConnect
                                (activity.getApplicationContext()))) {
            // A stored serial stops scanning and posts the dose batch. Otherwise a StatusHolder
            // with the pen summary is posted, unless the stored activity's local class name equals
            // MyDevicesActivity's class name.
            if (getNovoSerialNumbers().contains(currentDevice.getSerialNumber())) {
                stopScanning();
                notifyDeviceUpdated();
            } else if (!MyDevicesActivity.class.getName().equals(activity.getLocalClassName())) {
                Application.getInstance().getRepository().post(new StatusHolder(toDeviceRecord(currentDevice)));
            }
        } else {
            Application.getInstance().getRepository().post(new VoucherConnectNotEnabledEvent());
        }

    }

    /**
     * Starts scanning
     */
    public void onStart() {
        penManager.start();

    }
    public void setRefreshInterval(long time){
        penManager.removePen(time);
    }

    public void onStop() {
        // Clears the scanner's pen list; the scanner itself is stopped by stopScanning.
        penManager.clearPens();
    }

    /**
     * @return true if local database contains devices whose rest method is not DELETE
     */
    boolean hasPendingDevices() {
        String[] projection = EsystaContract.DevicesContract.PROJECTION;
        String selection = "rest_method != ?";
        String[] selectionArgs = {Device.RestMethod.DELETE.name()};
        Cursor cursor = contentResolver.query(EsystaContract.DevicesContract.CONTENT_URI, projection, selection, selectionArgs, null);
        // moveToFirst is true when at least one row matches; the cursor is closed before the
        // result is returned.
        boolean hasItems = cursor.moveToFirst();
        cursor.close();
        return hasItems;
    }

    /**
     * @return serial numbers of stored NovoPens whose rest method is not DELETE, oldest first
     */
    public ArrayList<String> getNovoSerialNumbers() {
        ArrayList<String> list = new ArrayList<>();
        // Only serial_number is projected, so column index 0 reads it.
        String[] projection = {"serial_number"};
        String selection = "product = ? AND rest_method != ?";

        String sortOrder = "created ASC";
        String[] selectionArgs = {Device.Product.RALNENEX.name(), Device.RestMethod.DELETE.name()};
        Cursor cursor = contentResolver.query(EsystaContract.DevicesContract.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
        // A null cursor yields an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Stops scanning
     */
    public void stopScanning() {
        penManager.stop();
    }

    public void startDiscovery(Activity activity) {
        this.activity = activity;
        // The current time is passed as the scan's third argument each time a scan starts.
        penManager.startScan(activity, ScanFilter.MATCH_ALL, System.currentTimeMillis());
    }

    /**
     * Starts a scan with a filter built from the given pen id
     *
     * @param activity    running activity
     * @param id pen
     */
    public void startSessionForDevice(Activity activity, Long id) {
        this.activity = activity;
        List<Long> list = new ArrayList<>();
        list.add(id);
        // A one-element id list built from the given id, with the flags set to true and false.
        penManager.startScan(activity, new ScanFilter(true, false, list), System.currentTimeMillis());
    }

    /**
     * Starts a scan with a filter that carries no pen ids
     *
     * @param activity current activity
     */
    public void startSyncAll(Activity activity) {
        this.activity = activity;
        // Same call as a single-pen session, but with the flags set to false and true and no id
        // list.
        penManager.startScan(activity, new ScanFilter(false, true, null), System.currentTimeMillis());
    }

    /**
     * Binds working activity to the sdk
     * @param activity working activity
     */
    public void stopSession(Activity activity){
        // Replaces the stored activity, so later pen events use this one, and hands it to the
        // scanner's bindActivity.
        this.activity = activity;
        penManager.bindActivity(activity);
    }

    /**
     * Background reading for the screen in front (NavigationActivity.onResume): NFC reader mode is
     * enabled on it with MATCH_ALL, and it becomes the activity that the unregistered and created
     * pen handling works with. What a read yields is posted on the app bus
     * (Application.getRepository()), where the screen's own subscriber, registered in its
     * onResume, receives it; the screen itself is not put on the bus here, because subclasses
     * register themselves there and the bus refuses a second registration.
     */
    public void register(Activity activity) {
        // Identical to startDiscovery.
        startDiscovery(activity);
    }

    /**
     * Undoes register when the screen leaves the front (NavigationActivity.onPause): reader mode
     * is disabled on it, as Android requires before an activity pauses.
     */
    public void unregister(Activity activity) {
        // Delegates entirely to stopSession.
        stopSession(activity);
    }
}
