// Stand-in for a Sanofi TalriNia pen module behind Robolectric's Bluetooth shadows (through
// BleDevice), answering the app's TalriNia code (app.ble.gatt.TalriNiaConnection and the scans of
// the setup's scan step and of DeviceAutoConnectService) in the frame layouts that
// TalriNiaConnection describes, which are this project's own reading. The pen makes its
// registration (ids, its clock start and keys) at random when it is made, but for a registration id
// a test gives it, and holds the injections and error events, the status (ready, active, status
// code), battery level and clock offset a test gives it. Until its first connection it advertises
// for pairing (service data 0xEFD3: its unique identifier, no TxPower); afterwards with its
// TxPower and, as service
// data, a resolvable identifier: a random 16-bit part below the first two bytes of that part
// AES/CBC-encrypted with its masquerade key. It offers Device Information (firmware revision,
// serial number), Current Time (its clock) and the TalriNia service 0xEFD3 with the registration
// (read), the event log (notify) and the RACP (indicate, write); the stand-in's own UUIDs 0xEFD4
// and 0xEFD5 name the first two, which the app tells apart by their properties. When the app
// subscribes to the event log the pen sends its status and its battery level as two events;
// it answers "report stored records, greater or equal" of an event type with that type's events
// from the given number on, then the RACP response.
package devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.analytics.EventType;
import app.ble.GattUuids;
import app.ble.gatt.TalriNiaConnection;
import app.ble.uuid.RacpUuids;
import constants.BleUuids;

public class TalriNiaPen extends BleDevice {

    private static final UUID SERVICE = BleUuids.SANOFI_TALRINIA_ADVERTISEMENT_UUID;
    private static final UUID REGISTRATION = uuid(0xEFD4);
    private static final UUID EVENTS = uuid(0xEFD5);
    private static final UUID CURRENT_TIME_SERVICE = uuid(0x1805);
    private static final UUID CURRENT_TIME = uuid(0x2A2B);
    private static final UUID SERIAL_NUMBER = uuid(0x2A25);
    private static final UUID FIRMWARE_REVISION = uuid(0x2A26);
    /** The initialisation vector of the identifier's encryption, the one the app's check uses. */
    private static final byte[] IV = {123, 32, -27, -24, 20, -78, 65, 102, -52, 98, 26, -62, -88, 74, 57, -21};
    private static final byte TX_POWER_DBM = 4;
    private static final String FIRMWARE = "01.04.00";

    private final SecureRandom random = new SecureRandom();
    private final int uniqueIdentifier = random.nextInt();
    private final int registrationId;
    private final short rtcId = (short) random.nextInt();
    /** Its clock counts seconds from here (epoch seconds): it started a year ago. */
    private final long clockStart = System.currentTimeMillis() / 1000 - 365 * 86400L;
    private final byte[] registrationKey = bytes(16);
    private final byte[] masqueradeKey = bytes(16);
    private final byte[] sessionSeed = bytes(16);
    private final int resolvableIdentifier;
    private int mountingId = 1;
    /** The mounting id its registration holds: the one of its first connection. */
    private int registeredMountingId;
    private int batteryPercent = 90;
    /** Its status: ready, active and the status code. */
    private boolean ready = true;
    private boolean active = true;
    private int statusCode;
    /** How far its clock is ahead of the phone's (ms; behind if negative). */
    private long clockOffset;
    /** The event log: each event's frame (type, number of its type, seconds since the clock start, data). */
    private final List<byte[]> events = new ArrayList<>();
    private boolean registered;

    public TalriNiaPen(String address) {
        this(address, new SecureRandom().nextInt() & 0xFFFFFFFFL);
    }

    /** A pen whose registration id (unsigned, 32 bits) is that one. */
    public TalriNiaPen(String address, long registrationId) {
        super(address, null);
        this.registrationId = (int) registrationId;
        int part = random.nextInt(0x10000);
        byte[] hash = encrypt(masqueradeKey, (byte) (part >> 8), (byte) part);
        resolvableIdentifier = (hash[0] & 0xFF) << 24 | (hash[1] & 0xFF) << 16 | part;
    }

    /** The unique identifier as the app stores it (hex of the pairing advertisement's service data). */
    public String uniqueIdentifier() {
        return String.format("%08x", uniqueIdentifier);
    }

    /** A new cartridge: the mounting id of the injections from now on goes up. */
    public void changeCartridge() {
        mountingId++;
    }

    /** An injection of that many dial increments at that time, with the pen at that temperature (°C). */
    public void inject(Calendar time, int increments, int celsius) {
        log(EventType.INSULIN, time.getTimeInMillis(), 13).putShort((short) increments).putShort((short) mountingId)
                .put((byte) 0).put((byte) celsius);
    }

    /** Its status from now on, as its status events report it: ready, active and the status code. */
    public void setStatus(boolean ready, boolean active, int code) {
        this.ready = ready;
        this.active = active;
        statusCode = code;
    }

    /** Its battery level (%) from now on. */
    public void setBatteryPercent(int percent) {
        batteryPercent = percent;
    }

    /** Its clock from now on runs that many milliseconds ahead of the phone's (behind if negative). */
    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** An error event with that code at that time. */
    public void error(Calendar time, int code) {
        log(EventType.ERROR, time.getTimeInMillis(), 9).putShort((short) code);
    }

    /** Flags, the service data under 0xEFD3 (little-endian) and, once registered, the TxPower. */
    @Override
    public void advertise() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        field(data, 0x01, new byte[] {0x06});
        field(data, 0x16, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (SERVICE.getMostSignificantBits() >>> 32))
                .putInt(registered ? resolvableIdentifier : uniqueIdentifier).array());
        if (registered) field(data, 0x0A, new byte[] {TX_POWER_DBM});
        scanned(data.toByteArray());
    }

    /** A connection gives the pen's registration to the app: the pen advertises as registered from then on. */
    @Override
    List<BluetoothGattService> services() {
        if (!registered) registeredMountingId = mountingId;
        registered = true;
        BluetoothGattService info = service(GattUuids.SERVICE_MAIN,
                read(FIRMWARE_REVISION, FIRMWARE.getBytes(StandardCharsets.US_ASCII)),
                read(SERIAL_NUMBER, uniqueIdentifier().toUpperCase().getBytes(StandardCharsets.US_ASCII)));
        BluetoothGattService time = service(CURRENT_TIME_SERVICE, read(CURRENT_TIME, currentTime()));
        BluetoothGattService pen = service(SERVICE, read(REGISTRATION, ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(registrationId).putShort(rtcId).putInt((int) clockStart).putShort((short) registeredMountingId)
                        .put(registrationKey).put(masqueradeKey).put(sessionSeed).putInt(resolvableIdentifier).array()),
                characteristic(EVENTS, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(RacpUuids.RACP, BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE));
        return List.of(info, time, pen);
    }

    /** Subscribed to the event log: a status event (0x01 ready, 0x02 active; the status code) and a battery event, stamped by its clock. */
    @Override
    void subscribed(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic c, byte[] value) {
        if (!EVENTS.equals(c.getUuid()) || !Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        long now = System.currentTimeMillis() + clockOffset;
        notify(gatt, app, c, log(EventType.STATUS, now, 9).put((byte) ((ready ? 0x01 : 0) | (active ? 0x02 : 0))).put((byte) statusCode).array());
        notify(gatt, app, c, log(EventType.BATTERY, now, 8).put((byte) batteryPercent).array());
    }

    @Override
    void written(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic racp, byte[] request) {
        if (!RacpUuids.RACP.equals(racp.getUuid())) return;
        if (request.length < 5 || request[0] != TalriNiaConnection.RACP_REPORT_STORED_RECORDS
                || request[1] != TalriNiaConnection.RACP_GREATER_OR_EQUAL) {
            // response code: the request's opcode, "op code not supported" (2)
            notify(gatt, app, racp, new byte[] {TalriNiaConnection.RACP_RESPONSE_CODE, 0, request.length > 0 ? request[0] : 0, 2});
            return;
        }
        int from = (request[3] & 0xFF) | (request[4] & 0xFF) << 8;
        int sent = 0;
        for (byte[] event : events) {
            if (event[0] != request[2] || ((event[1] & 0xFF) | (event[2] & 0xFF) << 8) < from) continue;
            notify(gatt, app, racp.getService().getCharacteristic(EVENTS), event);
            sent++;
        }
        // response code: request opcode, success (1) or no records found (6)
        notify(gatt, app, racp, new byte[] {TalriNiaConnection.RACP_RESPONSE_CODE, 0, request[0], (byte) (sent > 0 ? 1 : 6)});
    }

    /** A new event of that type in the log, numbered after the last of its type: its frame, to be filled after the header. */
    private ByteBuffer log(EventType type, long millis, int size) {
        int number = (int) events.stream().filter(e -> e[0] == type.code).count() + 1;
        ByteBuffer frame = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) type.code).putShort((short) number).putInt((int) (millis / 1000 - clockStart));
        events.add(frame.array());
        return frame;
    }

    /** Current Time of its clock: year, month, day, hours, minutes, seconds (local), day of week (Monday 1), fractions, adjust reason. */
    private byte[] currentTime() {
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        int year = t.get(Calendar.YEAR);
        return new byte[] {(byte) year, (byte) (year >> 8), (byte) (t.get(Calendar.MONTH) + 1), (byte) t.get(Calendar.DAY_OF_MONTH),
                (byte) t.get(Calendar.HOUR_OF_DAY), (byte) t.get(Calendar.MINUTE), (byte) t.get(Calendar.SECOND),
                (byte) ((t.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), 0, 0};
    }

    private static BluetoothGattCharacteristic read(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ);
        c.setValue(value);
        return c;
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /** AES/CBC with the fixed IV of the part, padded with zeros to one block. */
    private static byte[] encrypt(byte[] key, byte... part) {
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
            return aes.doFinal(Arrays.copyOf(part, 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
