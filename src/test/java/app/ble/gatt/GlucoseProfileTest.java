/*
 * Feeds raw characteristic values to a GlucoseProfile and checks what it produces. Records reach
 * the test through a Recorder listener, and RACP responses through an overridden hook that counts
 * its calls. The tests cover decoding a measurement in kg/L and in mol/L, that only an RACP
 * response-code notification calls the hook, and the bytes a records-since-time request writes to
 * the RACP characteristic of a meter connected under Robolectric.
 */
package app.ble.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import app.ble.record.GlucoseRecord;
import app.ble.uuid.GlucoseUuids;
import app.bluetooth.DeviceListener;
import app.device.ConnectedDevice;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import devices.GlucoseMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Glucose Measurement and RACP values as a meter notifies them (Bluetooth SIG Glucose profile),
 * decoded by GlucoseProfile into records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.prirorio.esysta.Application.class)
public class GlucoseProfileTest {

    /**
     * Filled only by Recorder.onDevicesListed. JUnit creates a new test instance for each test, so
     * this list and the counter start empty every time.
     */
    private final List<GlucoseRecord> delivered = new ArrayList<>();
    private int racpResponses;

    /**
     * The hook counts its calls, so a test can see whether a notification ended the transfer.
     */
    private final GlucoseProfile profile = new GlucoseProfile(new Recorder()) {
        @Override
        protected void onRacpResponse() {
            racpResponses++;
        }
    };

    /**
     * The values are taken as ints so bytes such as 0xE8 need no cast; each is narrowed to its low
     * 8 bits.
     */
    private static BluetoothGattCharacteristic notified(java.util.UUID uuid, int... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        return characteristic;
    }

    @Test
    public void measurementInMgdlAndInMmollBecomesARecord() {
        // The Calendar month is zero-based, so 2 is March, in the default time zone; both records
        // are timed from this value.
        long baseTime = new GregorianCalendar(2024, 2, 10, 8, 30, 0).getTimeInMillis();

        // time offset, concentration in kg/L, status; sequence 5; 2024-03-10 08:30:00; +60 min;
        // SFLOAT 123e-5 kg/L; capillary blood at the finger; result above the meter's range
        profile.handleCharacteristic(null, notified(GlucoseUuids.MEASUREMENT,
                0x0B, 0x05, 0x00, 0xE8, 0x07, 0x03, 0x0A, 0x08, 0x1E, 0x00, 0x3C, 0x00,
                0x7B, 0xB0, 0x11, 0x20, 0x00));
        // concentration in mol/L, status; sequence 6; SFLOAT 55e-4 mol/L; control solution;
        // sensor temperature too low
        profile.handleCharacteristic(null, notified(GlucoseUuids.MEASUREMENT,
                0x0E, 0x06, 0x00, 0xE8, 0x07, 0x03, 0x0A, 0x08, 0x1E, 0x00,
                0x37, 0xC0, 0x4A, 0x00, 0x01));

        // Tracing the SFLOAT 0xB07B: exponent 0xB is -5 and mantissa 0x07B is 123, giving 123e-5
        // kg/L, which is expected as 123 mg/dL and 6.8 mmol/L.
        assertEquals(2, delivered.size());
        GlucoseRecord mgdl = delivered.get(0);
        assertEquals(5, mgdl.getSequenceNumber());
        assertEquals(123, mgdl.getValueInMgdl());
        assertEquals(6.8f, mgdl.getValueInMmoll(), 0.0001f);
        // The time offset 0x003C is 60 minutes, added to the base time.
        assertEquals(baseTime + 60 * 60_000L, mgdl.getEventDateMillis());
        assertEquals(GlucoseRecord.Status.HIGH, mgdl.getStatus());
        assertNull(mgdl.getTemperatureState());

        GlucoseRecord mmoll = delivered.get(1);
        // Tracing the SFLOAT 0xC037: exponent 0xC is -4 and mantissa 0x037 is 55, giving 55e-4
        // mol/L, which is 5.5 mmol/L and is expected as 99 mg/dL.
        assertEquals(5.5f, mmoll.getValueInMmoll(), 0.0001f);
        assertEquals(99, mmoll.getValueInMgdl());
        // Flags 0x0E leave bit 0 clear, so there is no time offset and the base time stands.
        assertEquals(baseTime, mmoll.getEventDateMillis());
        assertEquals(GlucoseRecord.Status.CONTROL_SOLUTION, mmoll.getStatus());
        assertEquals(GlucoseRecord.TemperatureState.LOW, mmoll.getTemperatureState());
        assertTrue(mmoll.isMarkLocked());
    }

    @Test
    public void onlyTheRacpResponseCodeEndsTheTransfer() {
        // number of stored records (opcode 5) is only logged
        profile.handleCharacteristic(null, notified(GlucoseUuids.RACP, 0x05, 0x00, 0x0A, 0x00));
        // Opcode 5 must not call the hook, or the transfer would end before the records arrive.
        assertEquals(0, racpResponses);
        // response code (opcode 6) to "report stored records": success
        profile.handleCharacteristic(null, notified(GlucoseUuids.RACP, 0x06, 0x00, 0x01, 0x01));
        assertEquals(1, racpResponses);
    }

    @Test
    public void recordsSinceATimeAreAskedForWithCalendarMonthAndTwentyFourHourClock() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        GlucoseMeter meter = new GlucoseMeter("00:11:22:AA:BB:CC", "BGM 0815");
        // The profile is the GATT callback. Idling the main looper lets the queued callbacks run
        // before the request is made.
        BluetoothGatt gatt = meter.device().connectGatt(RuntimeEnvironment.getApplication(), false, profile);
        shadowOf(Looper.getMainLooper()).idle();

        // report stored records (1), greater or equal (3), by user facing time (2), 2024-03-10 15:30:00
        profile.requestRecordsSinceTime(new GregorianCalendar(2024, 2, 10, 15, 30, 0).getTimeInMillis());
        // After the opcode, operator and filter type, the year 2024 follows little-endian as E8
        // 07, then month 3 (one-based, unlike the Calendar's 2), day, hour, minute and second,
        // then two zero bytes.
        assertArrayEquals(new byte[] {1, 3, 2, (byte) 0xE8, 0x07, 3, 10, 15, 30, 0, 0, 0},
                gatt.getService(GlucoseUuids.SERVICE).getCharacteristic(GlucoseUuids.RACP).getValue());
    }

    /**
     * Only onDevicesListed matters to the tests; the scan and connection callbacks are left empty.
     */
    private class Recorder implements DeviceListener<GlucoseRecord> {
        @Override public void onScanStarted() { }
        @Override public void onDeviceFound(BluetoothDevice device) { }
        @Override public void onScanStopped() { }
        @Override public void onScanError(String message, int errorCode) { }
        @Override public void onDeviceConnected(BluetoothDevice device) { }
        @Override public void onDeviceDisconnected(BluetoothDevice device) { }
        @Override public void onDeviceUnpaired(BluetoothDevice device) { }

        @Override
        public void onDevicesListed(ConnectedDevice connectedDevice, ArrayList<GlucoseRecord> records) {
            delivered.addAll(records);
        }
    }
}
