package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.entity.SanofiTalriNiaDevice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import app.analytics.EventType;
import app.ble.GattUuids;
import app.ble.record.DeviceRecord;
import app.ble.uuid.RacpUuids;
import app.bluetooth.DeviceListener;
import app.events.TimecheckFailedEvent;
import app.events.EasyLogStatusEvent;
import app.log.Logger;
import constants.BleUuids;
import events.EasyLogBatteryEvent;

/**
 * The BLE connection to a Sanofi TalriNia pen (base of SanofiTalriNiaHandler).
 *
 * <p>After the reads of BaseGattCallback it reads the pen's firmware revision and serial number
 * (Device Information), its clock (Current Time service) and its registration, and subscribes to
 * the event log and the control point of the TalriNia service (0xEFD3, the UUID the pen also
 * advertises its service data under). When the queue is done, the pen's clock is compared with
 * the phone's; within one minute the subclass continues in {@link #onTimeVerified} by asking for
 * the events it has not yet received ({@link #requestRetransmission}); otherwise the import stops
 * and the failed time check is posted. Once the pen has sent the requested insulin events,
 * {@link #finishInsulinImport} hands them with the device to the listener.</p>
 *
 * <p>No TalriNia frame is documented; the layouts below are read from what the callers
 * of the connection need (the registration fields and last event numbers of
 * SanofiTalriNiaDevice, the dose fields SanofiSyncService stores) and follow the conventions of
 * the other profiles: little-endian fields, and a retransmission request in the Record Access
 * Control Point format (opcode 01 report stored records, operator 03 greater or equal, then the
 * event type and the first event number, 16 bits), answered by a response code (opcode 06).</p>
 * <pre>
 * registration: 0 registration id (u32) | 4 rtc id (u16) | 6 clock start, epoch s (u32) |
 *               10 mounting id (u16) | 12 registration key (16) | 28 masquerade key (16) |
 *               44 session seed (16) | 60 resolvable unique identifier (u32)
 * event:        0 type (EventType) | 1 event number (u16) | 3 seconds since clock start (u32) | …
 *   INSULIN     7 increments (u16) | 9 mounting id (u16) | 11 flags | 12 temperature, °C (s8)
 *               flags: 0x01 priming, 0x02 priming after a cartridge change, 0x04 interrupted,
 *               0x08 time fault, 0x10 too cold, 0x20 too warm
 *   ERROR/TRACE 7 code (u16)
 *   STATUS      7 flags (0x01 ready, 0x02 active) | 8 status code
 *   BATTERY     7 level, % (u8)
 * </pre>
 * The registration and event-log characteristics are told apart by their properties (read only,
 * notify), since no UUID of theirs is known; the control point is the RACP characteristic.
 */
public abstract class TalriNiaConnection extends BaseGattCallback<DeviceRecord> {

    private static final String TAG = "TalriNiaConnection";

    private static final UUID SERVICE_TALRINIA = BleUuids.SANOFI_TALRINIA_ADVERTISEMENT_UUID;
    private static final UUID SERVICE_CURRENT_TIME = GattUuids.fromShort(0x1805);
    private static final UUID CHAR_CURRENT_TIME = GattUuids.fromShort(0x2A2B);
    private static final UUID CHAR_SERIAL_NUMBER = GattUuids.fromShort(0x2A25);
    private static final UUID CHAR_FIRMWARE_REVISION = GattUuids.fromShort(0x2A26);

    /** Largest accepted difference between the pen's clock and the phone's. */
    static final long MAX_CLOCK_DIFFERENCE_MILLIS = 60_000L;
    /** Battery levels at or below this are reported as low. */
    static final int LOW_BATTERY_PERCENT = 20;

    public static final int RACP_REPORT_STORED_RECORDS = 0x01;
    public static final int RACP_GREATER_OR_EQUAL = 0x03;
    public static final int RACP_RESPONSE_CODE = 0x06;

    private static final int FLAG_PRIMING = 0x01;
    private static final int FLAG_CARTRIDGE_PRIMING = 0x02;
    private static final int FLAG_INTERRUPTED = 0x04;
    private static final int FLAG_TIME_FAULT = 0x08;
    private static final int FLAG_TOO_COLD = 0x10;
    private static final int FLAG_TOO_WARM = 0x20;

    /** Number of the newest insulin, trace and error event already stored; -1 for none. */
    protected int lastInjectionEvent = -1;
    protected int lastTraceEvent = -1;
    protected int lastErrorEvent = -1;

    /** The insulin events received since the last delivery. */
    protected final ArrayList<DeviceRecord> records = new ArrayList<>();

    private final boolean registeredDevice;
    private final SanofiTalriNiaDevice talriNiaDevice = new SanofiTalriNiaDevice();
    private final Deque<int[]> pendingRequests = new ArrayDeque<>();
    private int[] requestInFlight;
    private BluetoothGattCharacteristic eventCharacteristic;
    private BluetoothGattCharacteristic registrationCharacteristic;
    private BluetoothGattCharacteristic controlPoint;
    /** Pen clock minus phone clock at the time of the read; null until the clock was read. */
    private Long clockDifferenceMillis;
    private boolean timeVerified;

    /**
     * @param uniqueIdentifier the pen's unique identifier (on a first pairing the hex of its
     *                         advertised service data), which is also its serial number
     * @param registeredDevice true when the pen is already stored (auto-connect), false while it
     *                         is being paired
     */
    protected TalriNiaConnection(DeviceListener<DeviceRecord> listener, String uniqueIdentifier, boolean registeredDevice) {
        super(listener);
        this.registeredDevice = registeredDevice;
        talriNiaDevice.setUniqueIdentifier(uniqueIdentifier);
        deviceInfo.setSerialNumber(uniqueIdentifier);
        deviceInfo.setTalriNiaDevice(talriNiaDevice);
    }

    @Override
    protected LinkedList<GattOperation> buildOperationQueue(BluetoothGatt gatt) {
        LinkedList<GattOperation> queue = super.buildOperationQueue(gatt);
        BluetoothGattService info = gatt.getService(GattUuids.SERVICE_MAIN);
        if (info != null) {
            addRead(queue, info.getCharacteristic(CHAR_FIRMWARE_REVISION));
            addRead(queue, info.getCharacteristic(CHAR_SERIAL_NUMBER));
        }
        BluetoothGattService time = gatt.getService(SERVICE_CURRENT_TIME);
        if (time != null) {
            addRead(queue, time.getCharacteristic(CHAR_CURRENT_TIME));
        }
        BluetoothGattService talriNia = gatt.getService(SERVICE_TALRINIA);
        if (talriNia != null) {
            controlPoint = talriNia.getCharacteristic(RacpUuids.RACP);
            for (BluetoothGattCharacteristic characteristic : talriNia.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if (characteristic == controlPoint) {
                    continue;
                }
                if (eventCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    eventCharacteristic = characteristic;
                } else if (registrationCharacteristic == null
                        && (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0
                        && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0) {
                    registrationCharacteristic = characteristic;
                }
            }
            addRead(queue, registrationCharacteristic);
            if (eventCharacteristic != null) {
                queue.add(GattOperation.createNotification(eventCharacteristic));
            }
            if (controlPoint != null) {
                queue.add(GattOperation.createIndication(controlPoint));
            }
        }
        return queue;
    }

    private static void addRead(LinkedList<GattOperation> queue, BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            queue.add(GattOperation.createRead(characteristic));
        }
    }

    @Override
    protected void handleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (value == null) {
            return;
        }
        if (CHAR_FIRMWARE_REVISION.equals(uuid)) {
            talriNiaDevice.setSoftwareRevision(new String(value).trim());
            deviceInfo.setFirmwareRevision(talriNiaDevice.getSoftwareRevision());
        } else if (CHAR_SERIAL_NUMBER.equals(uuid)) {
            talriNiaDevice.setHardwareSerialNumber(new String(value).trim());
            deviceInfo.setHardwareRevision(talriNiaDevice.getHardwareSerialNumber());
        } else if (CHAR_CURRENT_TIME.equals(uuid)) {
            clockDifferenceMillis = readCurrentTime(value) - System.currentTimeMillis();
        } else if (characteristic == registrationCharacteristic) {
            readRegistration(value);
        } else if (characteristic == eventCharacteristic) {
            readEvent(value);
        } else if (characteristic == controlPoint) {
            onControlPointResponse(value);
        } else {
            logData(value);
        }
    }

    /** The Current Time characteristic's date and time (local time), in epoch milliseconds. */
    static long readCurrentTime(byte[] value) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(u16(value, 0), u8(value, 2) - 1, u8(value, 3), u8(value, 4), u8(value, 5), u8(value, 6));
        return calendar.getTimeInMillis();
    }

    private void readRegistration(byte[] value) {
        if (value.length < 64) {
            Logger.warn(TAG, "Registration too short: " + value.length);
            return;
        }
        talriNiaDevice.setRegistrationId(u32(value, 0));
        talriNiaDevice.setRtcId(u16(value, 4));
        talriNiaDevice.setTimeOffset(u32(value, 6));
        talriNiaDevice.setMountingId(u16(value, 10));
        talriNiaDevice.setRegistrationKey(base64(value, 12));
        talriNiaDevice.setUniqueIdentifierMasqueradeKey(base64(value, 28));
        talriNiaDevice.setSessionSeed(base64(value, 44));
        talriNiaDevice.setResolvableUniqueIdentifier(u32(value, 60));
    }

    private void readEvent(byte[] value) {
        if (value.length < 8) {
            Logger.warn(TAG, "Event too short: " + value.length);
            return;
        }
        EventType type = EventType.fromCode(u8(value, 0));
        int number = u16(value, 1);
        long rtcSeconds = u32(value, 3);
        if (type == null) {
            logData(value);
            return;
        }
        switch (type) {
            case INSULIN:
                if (value.length >= 13) {
                    records.add(toDeviceRecord(number, rtcSeconds, value));
                }
                break;
            case ERROR:
                lastErrorEvent = Math.max(lastErrorEvent, number);
                talriNiaDevice.setLastErrorEvent(lastErrorEvent);
                break;
            case TRACE:
                lastTraceEvent = Math.max(lastTraceEvent, number);
                talriNiaDevice.setLastTraceEvent(lastTraceEvent);
                break;
            case STATUS:
                int status = u8(value, 7);
                int code = value.length > 8 ? u8(value, 8) : 0;
                talriNiaDevice.setDeviceStatus(code);
                post(new EasyLogStatusEvent(deviceInfo.getAddress(), (status & 0x01) != 0, (status & 0x02) != 0, code));
                break;
            case BATTERY:
                int level = u8(value, 7);
                deviceInfo.setBatteryLevel(level);
                post(new EasyLogBatteryEvent(deviceInfo.getAddress(), level <= LOW_BATTERY_PERCENT));
                break;
        }
    }

    /** One insulin event as a dose record; its time is the pen's clock start plus its seconds. */
    DeviceRecord toDeviceRecord(int number, long rtcSeconds, byte[] value) {
        int flags = u8(value, 11);
        DeviceRecord record = new DeviceRecord();
        record.setSequenceNumber(number);
        record.setDurationMillis(rtcSeconds * 1000L);
        record.setTimestamp((talriNiaDevice.getTimeOffset() + rtcSeconds) * 1000L);
        record.setRawUnits(u16(value, 7));
        record.setMountingId(u16(value, 9));
        if ((flags & FLAG_CARTRIDGE_PRIMING) != 0) {
            record.setInjectionState(DeviceRecord.InjectionState.PRIMING_CARPULE_CHANGED);
        } else if ((flags & FLAG_PRIMING) != 0) {
            record.setInjectionState(DeviceRecord.InjectionState.PRIMING_USER);
        } else {
            record.setInjectionState(DeviceRecord.InjectionState.REGULAR_INJECTION);
        }
        record.setInterruptedDose((flags & FLAG_INTERRUPTED) != 0);
        record.setTimeFault((flags & FLAG_TIME_FAULT) != 0);
        record.setTemperatureWarningLow((flags & FLAG_TOO_COLD) != 0);
        record.setTemperatureWarningHigh((flags & FLAG_TOO_WARM) != 0);
        record.setTemperature((float) value[12]);
        return record;
    }

    /**
     * Asks the pen to send again its events of the given kind from the given event number on.
     * Requests are written one at a time; the next goes out when the pen has answered the last.
     */
    protected void requestRetransmission(EventType type, int fromEvent) {
        pendingRequests.add(new int[]{type.code, Math.max(0, fromEvent)});
        if (requestInFlight == null) {
            writeNextRequest();
        }
    }

    private void writeNextRequest() {
        requestInFlight = pendingRequests.poll();
        if (requestInFlight == null) {
            return;
        }
        if (gatt == null || controlPoint == null) {
            Logger.error(TAG, "No TalriNia control point");
            requestInFlight = null;
            pendingRequests.clear();
            return;
        }
        int from = requestInFlight[1];
        controlPoint.setValue(new byte[]{(byte) RACP_REPORT_STORED_RECORDS, (byte) RACP_GREATER_OR_EQUAL,
                (byte) requestInFlight[0], (byte) (from & 0xFF), (byte) (from >> 8 & 0xFF)});
        if (!writeCharacteristicSafe(gatt, controlPoint)) {
            requestInFlight = null;
            pendingRequests.clear();
            notifyError("TalriNia retransmission request failed", BluetoothGatt.GATT_FAILURE);
        }
    }

    private void onControlPointResponse(byte[] value) {
        if (value.length < 1 || u8(value, 0) != RACP_RESPONSE_CODE || requestInFlight == null) {
            logData(value);
            return;
        }
        EventType answered = EventType.fromCode(requestInFlight[0]);
        requestInFlight = null;
        if (answered == EventType.INSULIN) {
            finishInsulinImport();
        }
        writeNextRequest();
    }

    /**
     * Compares the pen's clock with the phone's once the queue is done: within one minute the
     * import goes on in onTimeVerified; otherwise nothing is imported, the failed time check is
     * posted for a stored pen (a pen being paired reports it to the listener) and the connection
     * is closed. A pen without a readable clock goes on.
     */
    @Override
    protected void notifyInitialized() {
        super.notifyInitialized();
        if (clockDifferenceMillis != null && Math.abs(clockDifferenceMillis) > MAX_CLOCK_DIFFERENCE_MILLIS) {
            Logger.warn(TAG, "Pen clock differs by " + clockDifferenceMillis + " ms");
            if (registeredDevice) {
                post(new TimecheckFailedEvent());
            } else {
                notifyError("TalriNia time check failed", BluetoothGatt.GATT_FAILURE);
            }
            disconnect();
            return;
        }
        onTimeVerified(gatt);
    }

    /** The pen's clock agrees with the phone's: records of an earlier import are dropped. */
    protected void onTimeVerified(BluetoothGatt gatt) {
        timeVerified = true;
        records.clear();
    }

    /**
     * Orders the received insulin events by number and takes over the newest event numbers into
     * the TalriNia data that is stored with the device. The stored mounting id stays the one whose
     * preparation the user confirmed (PreparationConfirmationDialog raises it).
     */
    protected void finishRecordsImport() {
        records.sort(Comparator.comparingInt(DeviceRecord::getSequenceNumber));
        for (DeviceRecord record : records) {
            lastInjectionEvent = Math.max(lastInjectionEvent, record.getSequenceNumber());
        }
        talriNiaDevice.setLastErrorEvent(lastErrorEvent);
        talriNiaDevice.setLastTraceEvent(lastTraceEvent);
    }

    /** Hands the insulin events with the device to the listener; only after a verified time check. */
    protected void finishInsulinImport() {
        if (timeVerified && listener != null) {
            listener.onDevicesListed(deviceInfo, new ArrayList<>(records));
        }
        records.clear();
    }

    private static void post(Object event) {
        Application.getInstance().getRepository().post(event);
    }

    private static int u8(byte[] value, int offset) {
        return value[offset] & 0xFF;
    }

    private static int u16(byte[] value, int offset) {
        return u8(value, offset) | u8(value, offset + 1) << 8;
    }

    private static long u32(byte[] value, int offset) {
        return (long) u16(value, offset) | (long) u16(value, offset + 2) << 16;
    }

    private static String base64(byte[] value, int offset) {
        byte[] key = new byte[16];
        System.arraycopy(value, offset, key, 0, 16);
        return base64Encode(key);
    }
}
