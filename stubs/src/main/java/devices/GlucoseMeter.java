// Stand-in for a glucose meter device: a Bluetooth SIG Glucose-profile meter behind Robolectric's
// Bluetooth shadows (through BleDevice). It offers the Glucose service (Measurement with notify,
// RACP with indicate and write), is bonded, connects when the app calls connectGatt, and answers
// the RACP "report stored records" write with one Glucose Measurement notification per stored
// reading, then the RACP response indication.
package devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class GlucoseMeter extends BleDevice {

    private static final UUID SERVICE = uuid(0x1808);
    private static final UUID MEASUREMENT = uuid(0x2A18);
    private static final UUID RACP = uuid(0x2A52);

    /** A stored reading: sequence number, base time (local, whole seconds) and value in mg/dL. */
    public record Reading(int sequence, Calendar time, int mgdl) { }

    private final List<Reading> readings = new ArrayList<>();

    public GlucoseMeter(String address, String name, Reading... stored) {
        super(address, name);
        readings.addAll(List.of(stored));
    }

    @Override
    List<BluetoothGattService> services() {
        return List.of(service(SERVICE, characteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(RACP, BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE)));
    }

    @Override
    void written(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic racp, byte[] request) {
        if (!RACP.equals(racp.getUuid())) return;
        answerRacp(gatt, app, racp, request, from -> {
            boolean sent = false;
            for (Reading reading : readings) {
                if (reading.sequence() < from) continue;
                notify(gatt, app, racp.getService().getCharacteristic(MEASUREMENT), encode(reading));
                sent = true;
            }
            return sent;
        });
    }

    /** Glucose Measurement: flags 0x02 (concentration, kg/L), sequence, base time, SFLOAT, type/location. */
    private static byte[] encode(Reading reading) {
        Calendar t = reading.time();
        int year = t.get(Calendar.YEAR);
        int sfloat = 0xB000 | (reading.mgdl() & 0x0FFF); // mg/dL = mantissa * 10^-5 kg/L
        return new byte[] {0x02, (byte) reading.sequence(), (byte) (reading.sequence() >> 8),
                (byte) year, (byte) (year >> 8), (byte) (t.get(Calendar.MONTH) + 1), (byte) t.get(Calendar.DAY_OF_MONTH),
                (byte) t.get(Calendar.HOUR_OF_DAY), (byte) t.get(Calendar.MINUTE), (byte) t.get(Calendar.SECOND),
                (byte) sfloat, (byte) (sfloat >> 8), 0x11};
    }
}
