/*
 * Drives a BLE GATT connection on Android through an abstract callback. It bonds with the device,
 * discovers services, then runs a serial queue of characteristic reads and indication or
 * notification enables, filling a ConnectedDevice and reporting progress to a DeviceListener.
 * Connection-state changes choose between service discovery, bonding and closing the link; when
 * bonding is needed, an inner bus subscriber waits for the bonded event and then starts discovery.
 * After discovery the queue is built, and each completion callback pulls the next operation, so
 * queued operations are issued one at a time; an empty queue triggers the initialized notification
 * once. Static helpers wrap platform calls that can throw SecurityException, logging and returning
 * a fallback instead.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.prirorio.esysta.Application;

import app.ble.GattUuids;
import app.bluetooth.DeviceListener;
import app.device.ConnectedDevice;
import app.events.BondStateEvent;
import app.events.GattSession;
import app.log.Logger;
import com.squareup.otto.Subscribe;

import java.util.Base64;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The generic parameter T only types the DeviceListener. Construction registers a bond-state
 * subscriber on the application repository bus, so each instance stays subscribed until that
 * subscriber unregisters itself.
 */
public abstract class BaseGattCallback<T> extends BluetoothGattCallback {
    private static final String TAG = "e";
    /**
     * Filled by onConnectionStateChange (address and name) and by successful reads of the
     * recognised characteristics in onCharacteristicRead.
     */
    protected final ConnectedDevice deviceInfo;
    /**
     * May be null; every notify helper checks it before forwarding.
     */
    protected final DeviceListener<T> listener;
    /**
     * Reassigned on every connection-state callback and cleared by closeGatt; BondStateListener
     * treats null as a signal to unregister.
     */
    protected BluetoothGatt gatt;
    /**
     * Null until the first successful service discovery; processNextOperation does nothing while
     * it is null.
     */
    private Queue<GattOperation> operationQueue;
    /**
     * Set by buildOperationQueue and cleared the first time the queue runs empty, so
     * notifyInitialized fires once per discovery.
     */
    private boolean initPending;

    BaseGattCallback(DeviceListener<T> deviceListener) {
        listener = deviceListener;
        deviceInfo = new ConnectedDevice();
        Application.getInstance().getRepository().register(new BondStateListener());
    }

    /**
     * Produces uppercase hex with a space after every byte, including the last. Negative bytes
     * print as their unsigned value, so {0x0A, (byte) 0xFF} gives "0A FF ". Null or empty input
     * gives an empty string. The builder capacity is only a starting size and grows to three
     * characters per byte.
     */
    protected static String bytesToHexSpaced(byte[] data) {
        if (data == null || data.length <= 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data) {
            stringBuilder.append(String.format("%02X ", byteChar));
        }
        return stringBuilder.toString();
    }

    /**
     * Returns false both when the platform refuses to start the write and when permission is
     * missing. A true result only means the write was started; its outcome arrives in
     * onCharacteristicWrite.
     */
    public static boolean writeCharacteristicSafe(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic) {
        try {
            if (!bluetoothGatt.writeCharacteristic(gattCharacteristic)) {
                Logger.warn(TAG, "Error during write to characteristic");
                return false;
            }
            return true;
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
            return false;
        }
    }

    /**
     * Same contract as writeCharacteristicSafe, with a caller-supplied log message for the refused
     * case; completion arrives in onDescriptorWrite.
     */
    static boolean writeDescriptorSafe(BluetoothGatt gatt, BluetoothGattDescriptor gattDescriptor, String errorMessage) {
        try {
            if (!gatt.writeDescriptor(gattDescriptor)) {
                Logger.warn(TAG, errorMessage);
                return false;
            }
            return true;
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
            return false;
        }
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Writes two lowercase digits per byte with no separator, so {0x01, (byte) 0xAB} gives "01ab".
     * An empty array gives an empty string, and a null array throws NullPointerException at the
     * length access.
     */
    public static String toHex(byte[] array) {
        StringBuilder result = new StringBuilder(array.length * 2);
        for (byte b : array)
            result.append(String.format("%02x", b));
        return result.toString();
    }

    /**
     * Decodes with the platform default charset and then trims, which strips leading and trailing
     * spaces and control characters such as NUL padding. For example, the bytes 'A', 'B', 0, 0
     * become "AB".
     */
    private String bytesToString(byte[] byArr) {
        return new String(byArr).trim();
    }

    /**
     * Uses the standard Base64 alphabet with padding and no line breaks; base64Decode reverses it.
     */
    protected static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Returns null when permission is missing, so callers must check the result before using the
     * handle.
     */
    public static BluetoothGatt connectGattSafe(BluetoothDevice bluetoothDevice, Context context, boolean autoConnect, BluetoothGattCallback bluetoothGattCallback) {
        try {
            return bluetoothDevice.connectGatt(context, autoConnect, bluetoothGattCallback);
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
            return null;
        }
    }

    /**
     * Clearing the field after closing matters: BondStateListener checks it for null to
     * unregister, and disconnect refuses to run on a null handle. In this class it is reached only
     * after gatt has been assigned.
     */
    private void closeGatt() {
        disconnectAndClose(gatt);
        gatt = null;
    }

    /**
     * Disconnect runs before close so the link is torn down before the client handle is released.
     * A SecurityException thrown by disconnect skips close as well.
     */
    public static void disconnectAndClose(BluetoothGatt gatt) {
        try {
            gatt.disconnect();
            gatt.close();
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
        }
    }

    /**
     * Enables notifications both locally, through setCharacteristicNotification, and on the peer
     * by writing the CCCD descriptor. The descriptor write completes in onDescriptorWrite, which
     * advances the queue. Returns silently on null arguments or when the notify property bit is
     * absent.
     */
    private void enableNotification(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null) {
            return;
        }
        if ((characteristic.getProperties() & 16) == 0) {
            Logger.warn(TAG, "Characteristic has no notify property");
            return;
        }
        Logger.info(TAG, "enableNotificationCharacteristic on " + characteristic.getUuid().toString());
        setNotificationSafe(bluetoothGatt, characteristic, "Notification characteristic set error");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.DESCRIPTOR_CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        writeDescriptorSafe(bluetoothGatt, descriptor, "Error during write descriptor notification");
    }

    // Returns Integer.MIN_VALUE when the bond state cannot be read due to missing permissions
    public static int getBondStateSafe(BluetoothDevice bluetoothDevice) {
        try {
            return bluetoothDevice.getBondState();
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns null when permission is missing.
     */
    public static String getDeviceNameSafe(BluetoothDevice bluetoothDevice) {
        try {
            return bluetoothDevice.getName();
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
            return null;
        }
    }

    /**
     * Issues at most one queued operation per call. The next call comes from the completion
     * callback of the request just issued: onCharacteristicRead for reads, onDescriptorWrite for
     * indication and notification enables. The first time the queue is empty after a build,
     * initPending is cleared and notifyInitialized runs; later empty polls do nothing.
     */
    private void processNextOperation() {
        if (operationQueue == null) {
            return;
        }
        GattOperation poll = operationQueue.poll();
        if (poll == null) {
            if (initPending) {
                initPending = false;
                Logger.info(TAG, "Initialization completed");
                notifyInitialized();
            }
            return;
        }
        switch (GattOperation.getType(poll)) {
            case READ:
                readCharacteristic(gatt, GattOperation.getCharacteristic(poll));
                return;
            case INDICATION:
                enableIndication(gatt, GattOperation.getCharacteristic(poll));
                return;
            case NOTIFICATION:
                enableNotification(gatt, GattOperation.getCharacteristic(poll));
                return;
            default:
                return;
        }
    }

    /**
     * Each notify helper forwards to a single listener method and does nothing when no listener
     * was given.
     */
    private void notifyConnected(BluetoothDevice bluetoothDevice) {
        if (listener != null)
            listener.onDeviceUnpaired(bluetoothDevice);
    }

    private void notifyDisconnected(BluetoothDevice bluetoothDevice) {
        if (listener != null)
            listener.onDeviceConnected(bluetoothDevice);
    }

    private void notifyPeerDisconnected(BluetoothDevice bluetoothDevice) {
        if (listener != null)
            listener.onDeviceFound(bluetoothDevice);
    }

    /**
     * The boolean result of readCharacteristic is not checked here; read results arrive in
     * onCharacteristicRead.
     */
    static void readCharacteristicSafe(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic) {
        try {
            gatt.readCharacteristic(gattCharacteristic);
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
        }
    }

    /**
     * Only logs on failure; both callers go on to write the CCCD descriptor regardless.
     */
    static void setNotificationSafe(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, String errorMessage) {
        try {
            if (!gatt.setCharacteristicNotification(gattCharacteristic, true)) {
                Logger.warn(TAG, errorMessage);
            }
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
        }
    }

    /**
     * Throws IllegalArgumentException when the input is not valid standard Base64.
     */
    protected static byte[] base64Decode(String data) {
        return Base64.getDecoder().decode(data);
    }

    /**
     * The properties are narrowed to a byte, so only the low eight property bits take part in the
     * mask test. A zero result returns false without writing. The write sends the characteristic's
     * current value using its current write type.
     */
    public boolean writeWithoutResponse(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null) {
            return false;
        }
        byte properties = (byte) characteristic.getProperties();
        if ((properties & 12) == 0) {
            return false;
        }
        Logger.info(TAG, "writeWithoutResponseCharacteristic " + characteristic.getUuid());
        return writeCharacteristicSafe(bluetoothGatt, characteristic);
    }

    /**
     * Formats the data the same way as bytesToHexSpaced and logs it with a "data=" prefix; null or
     * empty data logs nothing.
     */
    void logData(byte[] bArr) {
        if (bArr == null || bArr.length <= 0) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder(bArr.length);
        for (byte byteChar : bArr) {
            stringBuilder.append(String.format("%02X ", byteChar));
        }
        Logger.info(TAG, "  data=" + stringBuilder);
    }

    /**
     * Only requests disconnection. The listener is told first, and gatt stays set until
     * onConnectionStateChange receives the disconnected state and closes it.
     */
    protected void disconnect() {
        if (gatt == null) {
            Logger.error(TAG, "Bluetooth GATT not initialized");
            return;
        }
        if (listener != null)
            listener.onScanStarted();
        try {
            gatt.disconnect();
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
        }
    }

    /**
     * Saves the characteristic's write type, forces WRITE_TYPE_DEFAULT while the CCCD descriptor
     * write is started, and restores the saved type only when that start succeeds. Returns true
     * once the indicate-bit check passes, whatever the descriptor write outcome; completion is
     * seen in onDescriptorWrite.
     */
    public boolean enableIndication(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null) {
            return false;
        }
        if ((characteristic.getProperties() & 32) == 0) {
            Logger.warn(TAG, "Characteristic has no indicate property");
            return false;
        }
        Logger.info(TAG, "enableIndicationCharacteristic on " + characteristic.getUuid().toString());
        setNotificationSafe(bluetoothGatt, characteristic, "Indication set error");
        BluetoothGattDescriptor descriptorCCCD = characteristic.getDescriptor(GattUuids.DESCRIPTOR_CCCD);
        descriptorCCCD.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = descriptorCCCD.getCharacteristic();
        int writeType = bluetoothGattCharacteristic.getWriteType();
        bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (writeDescriptorSafe(bluetoothGatt, descriptorCCCD, "Error during write descriptor indication")) {
            bluetoothGattCharacteristic.setWriteType(writeType);
        }
        return true;
    }

    /**
     * Receives every changed characteristic, plus every successful read of a characteristic that
     * onCharacteristicRead does not recognise.
     */
    protected abstract void handleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic);

    /**
     * Notifications and indications do not touch the operation queue; they are logged and passed
     * straight to the subclass.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger.info(TAG, "onCharacteristicChanged characteristic = " + characteristic.getUuid() + "\n service = " + characteristic.getService().getUuid() + "\n charac data in line below");
        logData(characteristic.getValue());
        handleCharacteristic(gatt, characteristic);
    }

    /**
     * On success the value goes into deviceInfo for the recognised UUIDs, or to the subclass
     * otherwise, and then the queue advances. A failed status reports an error and does not
     * advance, so later queued operations are not issued.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.info(TAG, "onCharacteristicRead characteristic = " + characteristic.getUuid() + "\n service = " + characteristic.getService().getUuid() + "\n charac data in line below");
        logData(characteristic.getValue());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (GattUuids.CHAR_DEVICE_NAME.equals(characteristic.getUuid())) {
                deviceInfo.setDeviceName(bytesToString(characteristic.getValue()));
            } else if (GattUuids.CHAR_APPEARANCE.equals(characteristic.getUuid())) {
                deviceInfo.setAppearance(bytesToString(characteristic.getValue()));
            } else if (GattUuids.CHAR_PPCP.equals(characteristic.getUuid())) {
                deviceInfo.setPpcp(bytesToString(characteristic.getValue()));
            } else if (GattUuids.CHAR_MODEL.equals(characteristic.getUuid())) {
                deviceInfo.setModel(bytesToString(characteristic.getValue()));
            } else if (GattUuids.CHAR_MANUFACTURER.equals(characteristic.getUuid())) {
                deviceInfo.setManufacturer(bytesToString(characteristic.getValue()));
            } else if (GattUuids.CHAR_BATTERY_LEVEL.equals(characteristic.getUuid())) {
                // The battery level is one unsigned byte at offset 0, so 0x64 reads as 100.
                deviceInfo.setBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            } else {
                handleCharacteristic(gatt, characteristic);
            }
            processNextOperation();
            return;
        }
        notifyError("Error characteristic read", status);
    }

    /**
     * Success advances the queue; a failure is reported and leaves the queue where it is.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.info(TAG, "onCharacteristicWrite characteristic = " + characteristic.getUuid() + "\n service = " + characteristic.getService().getUuid() + "\n charac data in line below");
        logData(characteristic.getValue());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            processNextOperation();
        } else {
            notifyError("Error characteristic write", status);
        }
    }

    /**
     * Every path either returns early or closes the gatt and reports failure. Connected with
     * GATT_SUCCESS: record the address and name, notify, then discover services if bonded, or else
     * start bonding and let BondStateListener discover once bonded. Disconnected: bonded with
     * success reports a plain disconnect, and bonded with status 19 reports a peer disconnect. Any
     * other combination, for example STATE_CONNECTED with a nonzero status, ends in the failure
     * path.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        Logger.info(TAG, "onConnectionStateChange status = " + status + " newState = " + newState);
        // The callback's handle is adopted first so that closeGatt and later calls act on this
        // connection.
        gatt = bluetoothGatt;
        BluetoothDevice device = gatt.getDevice();
        int bondState = getBondStateSafe(device);
        // Without permission to read the bond state nothing else can proceed, so the link is
        // closed at once.
        if (bondState == Integer.MIN_VALUE) {
            closeGatt();
            notifyConnectionFailed(device);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            try {
                deviceInfo.setAddress(gatt.getDevice().getAddress());
                deviceInfo.setName(gatt.getDevice().getName());
                notifyConnected(device);
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    gatt.discoverServices();
                } else {
                    device.createBond();
                }
                Logger.debug(TAG, "State connected. Bond state=" + bondState);
                return;
            } catch (SecurityException e) {
                Logger.info(TAG, "Bluetooth permissions are not allowed");
                closeGatt();
                notifyConnectionFailed(device);
                return;
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A successful disconnect of an unbonded device skips both branches below and reaches
            // the failure path.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    Logger.debug(TAG, "State Disconnected");
                    closeGatt();
                    notifyDisconnected(device);
                    return;
                }
            } else if (status != 19) {
                // 19: connection terminated by the remote peer
                Logger.warn(TAG, "Error during establish connection or system timeout");
                closeGatt();
                notifyConnectionFailed(device);
                return;
            }
            if (bondState == BluetoothDevice.BOND_BONDED) {
                Logger.debug(TAG, "State Disconnected by peer");
                closeGatt();
                notifyPeerDisconnected(device);
                return;
            }
        }
        Logger.warn(TAG, "Error during establish connection or system timeout");
        closeGatt();
        notifyConnectionFailed(device);
    }

    /**
     * Success advances the queue. An authentication failure gets its own message, but both kinds
     * of failure stop the chain.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.info(TAG, "onDescriptorWrite status=" + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            processNextOperation();
        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            notifyError("Gatt insufficient authentication", status);
        } else {
            notifyError("Error descriptor write", status);
        }
    }

    /**
     * Services are logged even when the status is an error. On error no queue is built, so
     * operationQueue keeps its previous value and initialization does not complete.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            Logger.info(TAG, "onServicesDiscovered: \n service uuid = " + service.getUuid() + " ; \n status = " + status);
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.error(TAG, "onServicesDiscovered received: " + status);
            return;
        }
        LinkedList<GattOperation> buildOperationQueue = buildOperationQueue(bluetoothGatt);
        // The indication must be enabled before any of the queued reads
        BluetoothGattService indicationService = bluetoothGatt.getService(GattUuids.SERVICE_INDICATION);
        if (indicationService != null) {
            BluetoothGattCharacteristic indicationCharacteristic = indicationService.getCharacteristic(GattUuids.CHAR_INDICATION);
            if (indicationCharacteristic != null) {
                buildOperationQueue.addFirst(new GattOperation(GattOperation.OperationType.INDICATION, indicationCharacteristic));
            }
        }
        // The queue must be published before the first poll, because processNextOperation returns
        // immediately while operationQueue is null.
        this.operationQueue = buildOperationQueue;
        processNextOperation();
    }

    /**
     * In this class it is called only after closeGatt: for permission failures and for every
     * unexpected connection state.
     */
    protected void notifyConnectionFailed(BluetoothDevice bluetoothDevice) {
        if (listener != null)
            listener.onDeviceDisconnected(bluetoothDevice);
    }

    protected void notifyError(String message, int errorCode) {
        if (listener != null)
            listener.onScanError(message, errorCode);
    }

    protected void notifyInitialized() {
        if (listener != null)
            listener.onScanStopped();
    }

    /**
     * Reads are queued in a fixed order: device name, appearance, PPCP, manufacturer, model, then
     * battery level. A missing service or characteristic is skipped. If nothing is found and there
     * is no indication characteristic, the queue is empty and the first processNextOperation
     * reports initialization complete at once.
     */
    LinkedList<GattOperation> buildOperationQueue(BluetoothGatt bluetoothGatt) {
        this.initPending = true;
        LinkedList<GattOperation> linkedList = new LinkedList<>();
        BluetoothGattService main = bluetoothGatt.getService(GattUuids.SERVICE_MAIN);
        if (main != null) {
            BluetoothGattCharacteristic mainName = main.getCharacteristic(GattUuids.CHAR_DEVICE_NAME);
            if (mainName != null) {
                linkedList.add(GattOperation.createRead(mainName));
            }
            BluetoothGattCharacteristic mainAppearance = main.getCharacteristic(GattUuids.CHAR_APPEARANCE);
            if (mainAppearance != null) {
                linkedList.add(GattOperation.createRead(mainAppearance));
            }
            BluetoothGattCharacteristic mainPpcp = main.getCharacteristic(GattUuids.CHAR_PPCP);
            if (mainPpcp != null) {
                linkedList.add(GattOperation.createRead(mainPpcp));
            }
            BluetoothGattCharacteristic mainManufacturer = main.getCharacteristic(GattUuids.CHAR_MANUFACTURER);
            if (mainManufacturer != null) {
                linkedList.add(GattOperation.createRead(mainManufacturer));
            }
            BluetoothGattCharacteristic mainModel = main.getCharacteristic(GattUuids.CHAR_MODEL);
            if (mainModel != null) {
                linkedList.add(GattOperation.createRead((mainModel)));
            }
        }
        BluetoothGattService battery = bluetoothGatt.getService(GattUuids.SERVICE_BATTERY);
        if (battery != null) {
            BluetoothGattCharacteristic batteryLevel = battery.getCharacteristic(GattUuids.CHAR_BATTERY_LEVEL);
            if (batteryLevel != null) {
                linkedList.add(GattOperation.createRead(batteryLevel));
            }
        }
        return linkedList;
    }

    /**
     * Null arguments are ignored without issuing a request.
     */
    public void readCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null) {
            return;
        }
        Logger.info(TAG, "readCharacteristic on " + characteristic.getUuid().toString());
        readCharacteristicSafe(bluetoothGatt, characteristic);
    }

    /**
     * Subscribed on the application repository bus by the constructor. It handles bond changes for
     * this connection's device only, and unregisters itself on any state other than BOND_BONDING
     * or when gatt is null.
     */
    private class BondStateListener {
        @Subscribe
        public void onBondStateChangedEvent(BondStateEvent bondStateEvent) {
            BluetoothDevice bluetoothDevice = bondStateEvent.getDevice();
            int bondState = bondStateEvent.getBondState();
            int previousState = bondStateEvent.getPreviousState();
            // gatt is null before the first connection callback and after closeGatt, so an event
            // at either time ends the subscription.
            if (gatt == null) {
                Application.getInstance().getRepository().unregister(this);
                return;
            }
            // Events for other devices are ignored and keep the subscription.
            if (!TextUtils.equals(bluetoothDevice.getAddress(), gatt.getDevice().getAddress()))
                return;
            Logger.info(getTag(), "ACTION_BOND_STATE_CHANGED for: " + bluetoothDevice.getAddress() + " new state: " + bondState + " previous: " + previousState);
            if (bondState == BluetoothDevice.BOND_BONDING) {
                Logger.info(getTag(), "Bonding in process");
            } else if (bondState == BluetoothDevice.BOND_BONDED) {
                Logger.info(getTag(), "Device bonded successful!");
                Application.getInstance().getRepository().unregister(this);
                // Service discovery here completes the path started by createBond in
                // onConnectionStateChange. The GattSession event is posted only after discovery
                // has been requested without a permission error.
                try {
                    gatt.discoverServices();
                    Application.getInstance().getRepository().post(new GattSession(bluetoothDevice, gatt));
                } catch (SecurityException e) {
                    Logger.info(getTag(), "Bluetooth permissions are not allowed");
                }
            } else {
                Application.getInstance().getRepository().unregister(this);
            }
        }
    }

    /**
     * An immutable pair of an operation kind and its characteristic; processNextOperation reads it
     * through the static accessors.
     */
    protected static final class GattOperation {
        private final OperationType type;
        private final BluetoothGattCharacteristic characteristic;

        private GattOperation(OperationType operationType, BluetoothGattCharacteristic characteristic) {
            this.type = operationType;
            this.characteristic = characteristic;
        }

        static BluetoothGattCharacteristic getCharacteristic(GattOperation gattOperation) {
            return gattOperation.characteristic;
        }

        static OperationType getType(GattOperation gattOperation) {
            return gattOperation.type;
        }

        static GattOperation createIndication(BluetoothGattCharacteristic characteristic) {
            return new GattOperation(OperationType.INDICATION, characteristic);
        }

        static GattOperation createNotification(BluetoothGattCharacteristic characteristic) {
            return new GattOperation(OperationType.NOTIFICATION, characteristic);
        }

        static GattOperation createRead(BluetoothGattCharacteristic characteristic) {
            return new GattOperation(OperationType.READ, characteristic);
        }

        private enum OperationType {
            NOTIFICATION,
            INDICATION,
            READ
        }
    }
}
