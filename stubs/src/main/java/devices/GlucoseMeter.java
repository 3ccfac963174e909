// Stand-in for a glucose meter device: a Bluetooth SIG Glucose-profile meter behind Robolectric's
// Bluetooth shadows. It offers the Glucose service (Measurement with notify, RACP with indicate and
// write), is bonded, connects when the app calls connectGatt, and answers the RACP "report stored
// records" write with one Glucose Measurement notification per stored reading, then the RACP
// response indication. Robolectric is on the test classpath only, so its shadows are reached by
// reflection (ShadowBluetoothDevice, ShadowBluetoothGatt).
package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class GlucoseMeter {

    private static final UUID SERVICE = uuid(0x1808);
    private static final UUID MEASUREMENT = uuid(0x2A18);
    private static final UUID RACP = uuid(0x2A52);
    private static final UUID CCCD = uuid(0x2902);

    /** A stored reading: sequence number, base time (local, whole seconds) and value in mg/dL. */
    public record Reading(int sequence, Calendar time, int mgdl) { }

    private final List<Reading> readings = new ArrayList<>();
    private final BluetoothDevice device;
    private final Handler air = new Handler(Looper.getMainLooper());

    public GlucoseMeter(String address, String name, Reading... stored) {
        readings.addAll(List.of(stored));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        call(device, "setName", name);
        call(device, "setBondState", BluetoothDevice.BOND_BONDED);
        try {
            Class<?> interceptor = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
            call(device, "setGattConnectionInterceptor", Proxy.newProxyInstance(interceptor.getClassLoader(),
                    new Class<?>[] {interceptor}, (proxy, method, args) -> {
                        if (method.getName().equals("onNewGattConnection")) accept((BluetoothGatt) args[0]);
                        return null;
                    }));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Robolectric shadows are needed", e);
        }
    }

    public BluetoothDevice device() {
        return device;
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic racp = characteristic(RACP,
                BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE);
        service.addCharacteristic(measurement);
        service.addCharacteristic(racp);
        call(gatt, "addDiscoverableService", service);
        call(gatt, "allowCharacteristicNotification", measurement);
        call(gatt, "allowCharacteristicNotification", racp);
        BluetoothGattCallback app = (BluetoothGattCallback) call(gatt, "getGattCallback");
        call(gatt, "setGattCallback", new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // the stack reports link changes later, and never to a closed client
                air.post(() -> {
                    if (!(Boolean) call(g, "isClosed")) app.onConnectionStateChange(g, status, newState);
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] request = c.getValue();
                app.onCharacteristicWrite(g, c, status);
                if (RACP.equals(c.getUuid())) air.post(() -> answerRacp(g, app, measurement, racp, request));
            }
        });
        air.post(() -> call(gatt, "notifyConnection", device.getAddress()));
    }

    /** RACP opcode 1 (report stored records), operator 1 (all) or 3 (>= sequence, filter type 1). */
    private void answerRacp(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic measurement,
                            BluetoothGattCharacteristic racp, byte[] request) {
        if (request.length < 2 || request[0] != 1) {
            notify(gatt, app, racp, new byte[] {6, 0, request.length > 0 ? request[0] : 0, 2});
            return;
        }
        int from = request[1] == 3 && request.length >= 5 && request[2] == 1
                ? (request[3] & 0xFF) | (request[4] & 0xFF) << 8 : 0;
        int sent = 0;
        for (Reading reading : readings) {
            if (reading.sequence() < from) continue;
            notify(gatt, app, measurement, encode(reading));
            sent++;
        }
        // response code: request opcode 1, success (1) or no records found (6)
        notify(gatt, app, racp, new byte[] {6, 0, 1, (byte) (sent > 0 ? 1 : 6)});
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

    private static void notify(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Calls a public method of the Robolectric shadow of {@code real}. */
    private static Object call(Object real, String name, Object... args) {
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, real);
            for (Method m : shadow.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(shadow, args);
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static UUID uuid(int shortUuid) {
        return new UUID(((long) shortUuid << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
