// Base of the Bluetooth LE device stand-ins (GlucoseMeter, InsulinPen, TalriNiaPen) behind
// Robolectric's Bluetooth shadows, which are reached by reflection since Robolectric is on the test
// classpath only (ShadowBluetoothDevice, ShadowBluetoothGatt, ShadowBluetoothLeScanner). A device
// is bonded and named (the TalriNia pen is not); it advertises (its advertising data, encoded from
// its name and service UUIDs, goes to the LE scanner, which hands it to every scan started
// afterwards); it connects when the app calls connectGatt, offers the services its subclass builds,
// passes the GATT callbacks on to the app (link changes later, as a stack does) and hands each
// characteristic write, and each descriptor write after the app's callback, to the subclass.
package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.IntPredicate;

public abstract class BleDevice {

    static final UUID CCCD = uuid(0x2902);

    final BluetoothDevice device;
    final Handler air = new Handler(Looper.getMainLooper());

    BleDevice(String address, String name) {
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

    /**
     * Advertises (the phone's Bluetooth must be on): flags (LE general discoverable, no BR/EDR),
     * the complete local name and the complete list of its services' 128-bit UUIDs, as the scan
     * result that every LE scan started from now on receives.
     */
    public void advertise() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        field(data, 0x01, new byte[] {0x06});
        field(data, 0x09, device.getName().getBytes(StandardCharsets.UTF_8));
        List<BluetoothGattService> services = services();
        ByteBuffer uuids = ByteBuffer.allocate(16 * services.size()).order(ByteOrder.LITTLE_ENDIAN);
        for (BluetoothGattService service : services) {
            uuids.putLong(service.getUuid().getLeastSignificantBits()).putLong(service.getUuid().getMostSignificantBits());
        }
        field(data, 0x07, uuids.array());
        scanned(data.toByteArray());
    }

    /** Hands the advertising data to the LE scanner, as the scan result of every scan started from now on. */
    void scanned(byte[] data) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data), -60, SystemClock.elapsedRealtimeNanos());
        call(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner(), "addScanResult", result);
    }

    /** The services of one connection, built anew for each. */
    abstract List<BluetoothGattService> services();

    /** A characteristic write of the app, after the app has had its write callback. */
    abstract void written(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic c, byte[] value);

    /** The app has written a client configuration descriptor (after its own callback); nothing by default. */
    void subscribed(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic c, byte[] value) {
    }

    private void accept(BluetoothGatt gatt) {
        for (BluetoothGattService service : services()) {
            call(gatt, "addDiscoverableService", service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    call(gatt, "allowCharacteristicNotification", c);
                }
            }
        }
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
                subscribed(g, app, d.getCharacteristic(), d.getValue());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                app.onCharacteristicWrite(g, c, status);
                air.post(() -> written(g, app, c, value));
            }
        });
        air.post(() -> call(gatt, "notifyConnection", device.getAddress()));
    }

    /**
     * A write to the record access control point: opcode 1 (report stored records) with operator 1
     * (all) or 3 (>= a sequence number, filter type 1) has send notify the records from that number
     * on, then the response indication (request opcode 1, success (1) or no records found (6), as
     * send found any); any other opcode answers "not supported" (2).
     */
    static void answerRacp(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic racp, byte[] request,
                           IntPredicate send) {
        if (request.length < 2 || request[0] != 1) {
            notify(gatt, app, racp, new byte[] {6, 0, request.length > 0 ? request[0] : 0, 2});
            return;
        }
        int from = request[1] == 3 && request.length >= 5 && request[2] == 1
                ? (request[3] & 0xFF) | (request[4] & 0xFF) << 8 : 0;
        notify(gatt, app, racp, new byte[] {6, 0, 1, (byte) (send.test(from) ? 1 : 6)});
    }

    static void notify(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** An advertising data structure: length, AD type, data. */
    static void field(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.writeBytes(data);
    }

    /** Calls a public method of the Robolectric shadow of {@code real}. */
    static Object call(Object real, String name, Object... args) {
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

    static UUID uuid(int shortUuid) {
        return new UUID(((long) shortUuid << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
