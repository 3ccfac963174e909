// Stand-in for a Bluetooth insulin pen, of two kinds: the app's own "BT Pen" and a generic pen with
// the same pen service, behind Robolectric's Bluetooth shadows (through BleDevice). It holds the
// doses a test gives it and offers the pen service c2f00c01-1466-4478-b6dc-88c865226d5f: the dose
// measurement (c2f00c02, notify), the dose context (c2f00c03, notify), the RACP (0x2A52, indicate
// and write) and, on the BT Pen, the transfer-done characteristic (c2f00c0a, write) that the app
// writes after the records. It answers the RACP "report stored records" (all, or from a sequence
// number) with a measurement and a context notification per dose, then the RACP response: success,
// or "no records found" when none is left to send.
package devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class InsulinPen extends BleDevice {

    public enum Kind { BT_PEN, GENERIC }

    private static final UUID SERVICE = UUID.fromString("c2f00c01-1466-4478-b6dc-88c865226d5f");
    private static final UUID MEASUREMENT = UUID.fromString("c2f00c02-1466-4478-b6dc-88c865226d5f");
    private static final UUID CONTEXT = UUID.fromString("c2f00c03-1466-4478-b6dc-88c865226d5f");
    private static final UUID TRANSFER_DONE = UUID.fromString("c2f00c0a-1466-4478-b6dc-88c865226d5f");
    private static final UUID RACP = uuid(0x2A52);

    /** A stored dose: sequence number, time (local, whole seconds), units (IU) and the pen's temperature (°C). */
    public record Dose(int sequence, Calendar time, float units, float celsius) { }

    private final Kind kind;
    private final List<Dose> doses = new ArrayList<>();

    public InsulinPen(Kind kind, String address, String name, Dose... stored) {
        super(address, name);
        this.kind = kind;
        doses.addAll(List.of(stored));
    }

    @Override
    List<BluetoothGattService> services() {
        BluetoothGattService pen = service(SERVICE, characteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(CONTEXT, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(RACP, BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE));
        switch (kind) {
            case BT_PEN:
                pen.addCharacteristic(characteristic(TRANSFER_DONE, BluetoothGattCharacteristic.PROPERTY_WRITE));
                break;
            case GENERIC:
                break;
        }
        return List.of(pen);
    }

    /** The RACP is answered; the transfer-done write needs only its write response. */
    @Override
    void written(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic c, byte[] request) {
        if (!RACP.equals(c.getUuid())) return;
        answerRacp(gatt, app, c, request, from -> {
            boolean sent = false;
            for (Dose dose : doses) {
                if (dose.sequence() < from) continue;
                notify(gatt, app, c.getService().getCharacteristic(MEASUREMENT), measurement(dose));
                notify(gatt, app, c.getService().getCharacteristic(CONTEXT), context(dose));
                sent = true;
            }
            return sent;
        });
    }

    /** Measurement: flags 0x04 (amount in IU and state follow), sequence, base time, SFLOAT amount, state 0 (injection). */
    private static byte[] measurement(Dose dose) {
        Calendar t = dose.time();
        int year = t.get(Calendar.YEAR);
        int amount = medicalFloat(dose.units(), 12);
        return new byte[] {0x04, (byte) dose.sequence(), (byte) (dose.sequence() >> 8),
                (byte) year, (byte) (year >> 8), (byte) (t.get(Calendar.MONTH) + 1), (byte) t.get(Calendar.DAY_OF_MONTH),
                (byte) t.get(Calendar.HOUR_OF_DAY), (byte) t.get(Calendar.MINUTE), (byte) t.get(Calendar.SECOND),
                (byte) amount, (byte) (amount >> 8), 0};
    }

    /** Context: flags 0x01 (a Celsius temperature follows), sequence, FLOAT temperature. */
    private static byte[] context(Dose dose) {
        int celsius = medicalFloat(dose.celsius(), 24);
        return new byte[] {0x01, (byte) dose.sequence(), (byte) (dose.sequence() >> 8),
                (byte) celsius, (byte) (celsius >> 8), (byte) (celsius >> 16), (byte) (celsius >> 24)};
    }

    /** An IEEE 11073 SFLOAT (12-bit mantissa) or FLOAT (24-bit): signed mantissa times 10 to a signed exponent. */
    private static int medicalFloat(float value, int mantissaBits) {
        BigDecimal decimal = new BigDecimal(Float.toString(value)).stripTrailingZeros();
        return -decimal.scale() << mantissaBits | decimal.unscaledValue().intValueExact() & ((1 << mantissaBits) - 1);
    }
}
