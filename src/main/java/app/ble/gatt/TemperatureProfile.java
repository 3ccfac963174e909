package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

import app.ble.record.DeviceRecord;
import app.ble.uuid.PenUuids;
import app.ble.uuid.RacpUuids;
import app.bluetooth.DeviceListener;
import app.log.DateFormatter;
import app.log.Logger;

/**
 * Handles measurement records, their context updates and the RACP responses of a device.
 */
public class TemperatureProfile extends BaseGattCallback<DeviceRecord> {
    private final static String TAG = "d";
    /**
     * new Handler() binds to the constructing thread's Looper. Construct this class on a thread
     * that has one, because delayed retries run there.
     */
    private Handler handler;
    private BluetoothGattCharacteristic racpCharacteristic;
    /**
     * Filled by measurement notifications and searched by context notifications. Only
     * requestStoredRecords clears it.
     */
    protected ArrayList<DeviceRecord> records = new ArrayList<>();


    public TemperatureProfile(DeviceListener<DeviceRecord> listener) {
        super(listener);
        handler = new Handler();
    }

    /**
     * Handles the context notifications that belong to an earlier measurement record.
     *
     * @param gatt           the gatt device.
     * @param characteristic the characteristic that notifies a new value.
     */
    private void handleSequenceUpdate(final BluetoothGatt gatt,
                                      final BluetoothGattCharacteristic characteristic) {
        boolean hasTimeOffset = false;
        boolean hasSensorStatus = false;

        DeviceRecord.TemperatureUnit unit;

        // Bit 0 marks a value at offset 3, bit 1 Fahrenheit (otherwise Celsius) and bit 2 a status
        // byte.
        final int flags = characteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        if ((flags & 0x01) > 0)
            hasTimeOffset = true;

        if ((flags & 0x02) == 0) {
            unit = DeviceRecord.TemperatureUnit.Celsius;
        } else
            unit = DeviceRecord.TemperatureUnit.Fahrenheit;

        if ((flags & 0x04) > 0)
            hasSensorStatus = true;

        // now we need to parse the sequence number and see to which pen data this belongs
        final int sequence = characteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT16, 1);

        // Check if we have a previous dose with the same sequence number. If not,
        // we possibly skipped a  measurement notification. For now, this will generate an error.
        DeviceRecord penRecord = null;
        for (DeviceRecord record : records) {
            if (record.getSequenceNumber() == sequence) {
                penRecord = record;
                break;
            }
        }

        if (penRecord == null) {
            Logger.error(TAG, "Sequence number not found, previous data entry missing");
            return;
        }

        int offset = 3;// after the flags and the sequence number

        // The value is stored only for Celsius. The offset still moves on for Fahrenheit, so the
        // status byte is read at the same place.
        if (hasTimeOffset) {
            switch (unit) {
                case Celsius:
                    penRecord.setTemperature(characteristic.getFloatValue( BluetoothGattCharacteristic.FORMAT_FLOAT, offset ));
                    break;
            }

            offset += 2;
        }

        if (hasSensorStatus) {
            final int rawStatus = characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8, offset);

            // Only bits 0 to 2 are copied. Bits are only ever set here, never cleared.
            if ((rawStatus & 0x01) > 0) penRecord.setStatusBit0(true);
            if ((rawStatus & 0x02) > 0) penRecord.setStatusBit1(true);
            if ((rawStatus & 0x04) > 0) penRecord.setStatusBit2(true);

        }

    }

    /**
     * Handles the primary measurement data.
     *
     * @param gatt           the gatt device.
     * @param characteristic the characteristic that notifies a new value.
     */
    private void handleTemperatureMeasurement(final BluetoothGatt gatt,
                                              final BluetoothGattCharacteristic characteristic) {
        // read the sensor data
        logData(characteristic.getValue());

        DeviceRecord penRecord = new DeviceRecord();

        boolean hasTimeOffset = false;
        boolean hasSensorStatus = false;
        boolean hasFlags = false;

        DeviceRecord.DoseUnit unit;
        boolean hasContext = false;

        // Bit 0 marks the time offset, bit 1 two status bytes, bit 2 the amount and state, bit 3 a
        // unit other than IU, and bit 4 a 16-bit context word.
        final int flags = characteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        if ((flags & 0x01) > 0)
            hasTimeOffset = true;

        if ((flags & 0x02) > 0)
            hasSensorStatus = true;

        if ((flags & 0x04) > 0)
            hasFlags = true;

        if ((flags & 0x08) == 0)
            unit = DeviceRecord.DoseUnit.IU;
        else
            unit = DeviceRecord.DoseUnit.L;

        if ((flags & 0x10) > 0)
            hasContext = true;

        // Same fixed header as the glucose measurement: flags, sequence at bytes 1 to 2, base time
        // at bytes 3 to 9.
        final int sequenceNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        penRecord.setSequenceNumber(sequenceNumber);

        penRecord.setTimestamp(DateFormatter.parseTemperature(
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9)));

        int nextOffset = 10;

        if (hasTimeOffset) {
            // the time offset is read but not stored
            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 10).intValue();
            nextOffset += 2;
        }

        if (hasSensorStatus) {
            // One signed byte followed by one unsigned byte. The post-increments leave nextOffset
            // past both.
            penRecord.setRawUnits(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, nextOffset++));
            penRecord.setRawStatus(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, nextOffset++));
        }

        if (hasFlags) {
            // The amount is stored only for IU. The offset below still moves 2 for other units so
            // the state byte stays aligned.
            switch (unit) {
                case IU:
                    final float medicationAmount = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, nextOffset);
                    penRecord.setPrimaryValue(medicationAmount);
                    penRecord.setDisplayValue(medicationAmount);
                    penRecord.setUnit(unit);
                    break;
            }

            nextOffset += 2;

            // The low nibble selects the state. Values not listed, including 1, count as a regular
            // injection.
            switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, nextOffset++) & 0xf) {
                case 2:     // by user
                    penRecord.setInjectionState(DeviceRecord.InjectionState.PRIMING_USER);
                    break;
                case 3:     // power up
                    penRecord.setInjectionState(DeviceRecord.InjectionState.PRIMING_POWER_UP);
                    break;
                case 4:     // carpule changed
                    penRecord.setInjectionState(DeviceRecord.InjectionState.PRIMING_CARPULE_CHANGED);
                    break;
                case 5:     // cannula changed
                    penRecord.setInjectionState(DeviceRecord.InjectionState.PRIMING_CANNULA_CHANGED);
                    break;
                case 6:
                    penRecord.setInjectionState(DeviceRecord.InjectionState.PRIMING_DEVICE_STATE);
                    break;
                case 0: default:
                    penRecord.setInjectionState(DeviceRecord.InjectionState.REGULAR_INJECTION);
                    break;
            }
        }

        if (hasContext) {
            // Read as signed, so bit 15 makes the value negative. Masking still yields 0x8000, so
            // that test holds. Bits 8 to 11 and 14 are not copied.
            final int contextValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, nextOffset);
            if ((contextValue & 0x8000) > 0) penRecord.setFlagBit15(true);
            if ((contextValue & 0x0001) > 0) penRecord.setFlagBit0(true);
            if ((contextValue & 0x0002) > 0) penRecord.setFlagBit1(true);
            if ((contextValue & 0x0004) > 0) penRecord.setFlagBit2(true);
            if ((contextValue & 0x0010) > 0) penRecord.setFlagBit4(true);
            if ((contextValue & 0x0008) > 0) penRecord.setFlagBit3(true);
            if ((contextValue & 0x0020) > 0) penRecord.setFlagBit5(true);
            if ((contextValue & 0x0040) > 0) penRecord.setFlagBit6(true);
            if ((contextValue & 0x0080) > 0) penRecord.setFlagBit7(true);
            if ((contextValue & 0x1000) > 0) penRecord.setFlagBit12(true);
            if ((contextValue & 0x2000) > 0) penRecord.setFlagBit13(true);
        }

        // This handler never notifies the listener. The record stays in records until a request
        // clears the list.
        records.add(penRecord);

    }

    /**
     * Handles the racp notifications. While a prior operation is not finished, the
     * initialization is retried after a delay.
     *
     * @param gatt           the gatt device.
     * @param characteristic the characteristic that notifies a new value.
     */
    private void handleRacpResponse(final BluetoothGatt gatt,
                                    final BluetoothGattCharacteristic characteristic) {
        final int opCode = characteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Operand read at byte 3. For opcode 6 the value 8 triggers a retry, and every other value
        // completes.
        final int operand = characteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        Logger.info(TAG, "opCode is " + opCode + "; operand is " + operand);

        logData(characteristic.getValue());
        switch (opCode) {
            case 5: {
                // Opcode 5 carries a 16-bit count at bytes 2 to 3, and it is only logged.
                final int rec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
                Logger.info(TAG, "number stored records count=" + rec);
                break;
            }
            case 6:
                if (operand != 8) {
                    onRecordAccessComplete();
                } else if (operand == 8) {
                    Logger.info(TAG, "Waiting because operation not finished");
                    // Calls notifyInitialized again 500 ms later on the handler's thread. Each
                    // further reply carrying 8 schedules another retry, with no limit.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Logger.info(TAG, "Start delayed execution...");
                            notifyInitialized();
                        }
                    }, 500);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Request a specific record from the database.
     */
    private void requestStoredRecords(final int opCode, final int operator,
                                      final Integer filterType, final Integer value) {
        Logger.info(TAG, "reportStoredRecords");

        // Records collected for an earlier request are dropped.
        records.clear();
        final byte penData[];
        if (filterType == null) {
            penData = new byte[]{(byte) opCode, (byte) operator };
            racpCharacteristic.setValue(penData);
        } else {

            // The filter type is followed by the value as 16-bit little-endian. Example: 300 is
            // sent as 0x2C, 0x01. value must not be null when filterType is given.
            penData = new byte[]{(byte) opCode, (byte) operator,
                    (byte) (filterType.intValue() & 0xFF),
                    (byte) (value.intValue() & 0xFF),
                    (byte) (value.intValue() >> 8 & 0xFF)};
            logData(penData);
            racpCharacteristic.setValue(penData);
        }

        // This is the inherited connection. Without it the bytes are only staged on the
        // characteristic.
        if (gatt == null) {
            return;
        }

        // Written at once, and the result is not checked.
        writeCharacteristicSafe(gatt, racpCharacteristic);
    }

    protected void onRecordAccessComplete() {
        // throw null raises a NullPointerException, so subclasses must override this method.
        throw null;
    }
    /**
     * Queries the database records starting with a given sequence
     *
     * @param sequenceNumber created from the offline device
     */
    protected void requestRecordsFromSequence(final int sequenceNumber) {
        // Filter type 1 selects records by sequence number.
        requestStoredRecords(1, 3, 1, sequenceNumber);
    }
    /**
     * Add specific handling of different profile characteristics. Each characteristic applicable
     * for the profile listens to different handlers. Further created profiles could override this
     * method to add additional handling of further device specific methods.
     *
     * @param gatt           the current connect gatt device.
     * @param characteristic the characteristic that was written to the device.
     */
    @Override
    protected void handleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        if (PenUuids.MEASUREMENT.equals(characteristic.getUuid())) {
            handleTemperatureMeasurement(gatt, characteristic);
        } else if (PenUuids.CONTEXT.equals(characteristic.getUuid())) {
            handleSequenceUpdate(gatt, characteristic);
        } else if (RacpUuids.RACP.equals(characteristic.getUuid())) {
            handleRacpResponse(gatt, characteristic);
        } else {
            logData(characteristic.getValue());
        }
    }

    @Override
    protected void notifyInitialized() {
        // throw null raises a NullPointerException. The delayed RACP retry calls this method, so
        // subclasses must override it.
        throw null;
    }

    /**
     * Queues build operations for the profile. Queue building generally contains handling further
     * services for each characteristic separately. Overrides methods can add further operations
     * to the queue.
     *
     * @param gatt the current device.
     * @return the queue of build operations.
     */
    @Override
    protected LinkedList<GattOperation> buildOperationQueue(BluetoothGatt gatt) {
        LinkedList<GattOperation> operationQueue = super.buildOperationQueue(gatt);
        final BluetoothGattService service = gatt.getService(PenUuids.SERVICE);
        if (service != null) {
            operationQueue.add(GattOperation.createNotification(service
                    .getCharacteristic(PenUuids.MEASUREMENT)));
            final BluetoothGattCharacteristic context = service
                    .getCharacteristic(PenUuids.CONTEXT);
            if (context != null) {
                operationQueue.add(GattOperation.createNotification(context));
            }
            // The request method writes to this characteristic, so this queue must be built before
            // any request.
            racpCharacteristic = service
                    .getCharacteristic(RacpUuids.RACP);
            operationQueue.add(GattOperation.createIndication(racpCharacteristic));
        }

        return operationQueue;
    }
}
