package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;

import app.ble.record.GlucoseRecord;
import app.ble.uuid.GlucoseUuids;
import app.bluetooth.DeviceListener;
import app.log.DateFormatter;
import app.log.GlucoseUnitConverter;
import app.log.Logger;

/**
 * Handles the glucose measurement, measurement context and RACP data of a device.
 */
public class GlucoseProfile extends BaseGattCallback<GlucoseRecord> {

    private final static String TAG = "c";

    private BluetoothGattCharacteristic measurementCharacteristic;
    /**
     * Records gathered since the last delivery. Each delivery and each new request clears this
     * list.
     */
    protected final ArrayList<GlucoseRecord> records = new ArrayList<>();
    /**
     * Set to true only in requestStoredRecords. While it is set, per-record delivery is held back
     * and records accumulate. This class lowers it only when the write cannot be started.
     */
    protected boolean busy = false;

    public enum ConcentrationUnit {
        KG_L,
        MOL_L
    }

    public GlucoseProfile(DeviceListener<GlucoseRecord> listener) {
        super(listener);
    }

    /**
     * Blocks the calling thread for 500 ms before writing. An interrupt is only logged, and the
     * write still goes ahead.
     */
    private boolean writeCharacteristicDelayed(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (gatt != null && gattCharacteristic != null) {
            // 12 is PROPERTY_WRITE_NO_RESPONSE (0x04) plus PROPERTY_WRITE (0x08), so either bit
            // allows the write.
            int properties = gattCharacteristic.getProperties();
            // only characteristics that allow writing
            return (properties & 12) == 0 ? false : writeCharacteristicSafe(gatt, gattCharacteristic);
        } else {
            return false;
        }
    }

    /**
     * Handles the context information notifications.
     *
     * @param gatt the gatt device.
     * @param characteristic the characteristic that notifies a new value.
     */
    private void handleContextInformation(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        boolean hasExtendedFlags = false;
        // Bit 0 marks extra flag bytes and bit 1 marks the meal field. The other bits are ignored.
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if ((flags & 0x01) > 0)
            hasExtendedFlags = true;

        boolean hasMealAndTesterInfo = false;
        if ((flags & 0x02) > 0)
            hasMealAndTesterInfo = true;

        // Bytes 1 to 2, little-endian. The sequence must match a measurement still held in
        // records, or this notification is dropped.
        final int sequence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);

        // Check if we have a previous record with the same sequence number. If not we possibly skipped a
        // Glucose measurement notification. For now, this will generate an error.
        GlucoseRecord glucoseRecord = null;
        for (GlucoseRecord record : records) {
            if (record.getSequenceNumber() == sequence) {
                glucoseRecord = record;
                break;
            }
        }

        if (glucoseRecord == null) {
            Logger.error(TAG, "Sequence number not found, previous data entry missing");
            return;
        }

        // The meal byte comes after the flags (1 byte) and the sequence (2 bytes). The
        // extended-flags bit pushes it 3 bytes further. Example: with both bits set it is read at
        // offset 6.
        int offset = 3;
        if (hasExtendedFlags)
            offset += 3;

        if (hasMealAndTesterInfo) {
            final int mealType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);

            // Values other than 1 to 5 leave the record's meal context unchanged.
            switch (mealType) {
                case 3:
                    glucoseRecord.setMealContext(GlucoseRecord.MealContext.FASTING);
                    break;
                case 1:
                    glucoseRecord.setMealContext(GlucoseRecord.MealContext.PREPRANDIAL);
                    break;
                case 2:
                    glucoseRecord.setMealContext(GlucoseRecord.MealContext.POSTPRANDIAL);
                    break;
                case 4:
                    glucoseRecord.setMealContext(GlucoseRecord.MealContext.CASUAL);
                    break;
                case 5:
                    glucoseRecord.setMealContext(GlucoseRecord.MealContext.BEDTIME);
                    break;
                default:
                    break;
            }
        }
        // send record to caller
        if (!busy) {
            // Delivers every record collected so far, not only the matched one, and then clears
            // the list.
            notifyRecordReceived();
        }
    }

    /**
     * Handles the glucose measurement data.
     *
     * @param gatt the gatt device.
     * @param characteristic the characteristic that notifies a new value.
     */
    private void handleGlucoseMeasurementData(final BluetoothGatt gatt,
                                              final BluetoothGattCharacteristic characteristic) {
        Logger.info(TAG, "BleGlucoseProfile - handleGlucoseMeasurementData");
        // read the sensor data
        GlucoseRecord glucoseRecord = new GlucoseRecord();
        logData(characteristic.getValue());

        boolean hasTimeOffset = false;
        boolean hasConcentration = false;

        boolean hasSensorStatus = false;
        boolean hasExtendedFlags = false;

        ConcentrationUnit unit;
        // flags
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if ((flags & 0x01) > 0)
            hasTimeOffset = true;
        if ((flags & 0x02) > 0)
            hasConcentration = true;
        if ((flags & 0x04) > 0)
            unit = ConcentrationUnit.MOL_L;
        else
            unit = ConcentrationUnit.KG_L;

        if ((flags & 0x08) > 0)
            hasSensorStatus = true;
        if ((flags & 0x10) > 0)
            hasExtendedFlags = true;
        // extract the values
        final int sequenceNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        glucoseRecord.setSequenceNumber(sequenceNumber);

        // Fixed layout: base time at bytes 3 to 9, as a UINT16 year followed by single bytes for
        // month, day, hour, minute and second.
        glucoseRecord.setTimestamp(DateFormatter.parseGlucose(
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9)
        ));

        // Optional fields start at byte 10 and are read in flag order. Each one present moves the
        // offset past itself.
        int internalOffset = 10;
        if (hasTimeOffset) {
            final int timeOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 10);
            glucoseRecord.setTimeOffset( timeOffset );
            internalOffset += 2;
        }
        if (hasConcentration) {
            // The SFLOAT takes 2 bytes. One more byte follows it, with the type in the low nibble
            // and the location in the high nibble.
            final float glucoseConcentration = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, internalOffset);
            switch (unit) {
                case KG_L:
                    Logger.info(TAG,"KG_L="+glucoseConcentration);
                    // Casting to int truncates toward zero, so a product landing just below a
                    // whole number stores one less.
                    final int glucoseInKgPerL = (int) (glucoseConcentration * 100_000);

                    final float gluscoseConcentrationInMgPerDl = toMgPerDl(glucoseInKgPerL);

                    glucoseRecord.setStorageValue( glucoseInKgPerL );
                    glucoseRecord.setConcentration( gluscoseConcentrationInMgPerDl );

                    break;
                case MOL_L:
                    Logger.info(TAG,"MOL_L="+glucoseConcentration);
                    // Scaled to thousandths and rounded to one decimal. Example: 0.0055 mol/L
                    // becomes 55 / 10 = 5.5.
                    final float glucoseInMolPerL = Math.round(glucoseConcentration * 10_000) / 10.f;

                    final int glucoseRaw = toStorageUnit(glucoseInMolPerL);
                    glucoseRecord.setStorageValue( glucoseRaw );
                    glucoseRecord.setConcentration( glucoseInMolPerL );

                    break;
            }

            internalOffset += 2;

            final int measurementLocation = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, internalOffset);
            // The reading is flagged only when the low nibble is 10 and the high nibble is 4 at
            // the same time.
            if ((measurementLocation & 0x0F) == 10 &&
                    (measurementLocation >> 4) == 4) {
                glucoseRecord.addFlag( GlucoseRecord.Flag.CONTROL_SOLUTION);
            }
            internalOffset++;
        }

        if (hasSensorStatus) {
            // Read at the offset left by the optional fields before it. Only bits 5 to 8 are
            // mapped to flags.
            final int rawStatus = characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_SINT16, internalOffset);
            // various error flags
            if ((rawStatus & 0x20) > 0) {
                glucoseRecord.addFlag(GlucoseRecord.Flag.HIGH);
            }
            if ((rawStatus & 0x40) > 0) {
                glucoseRecord.addFlag(GlucoseRecord.Flag.LOW);
            }
            if ((rawStatus & 0x80) > 0) {
                glucoseRecord.addRangeFlag( GlucoseRecord.RangeFlag.HIGH);
            }
            if ((rawStatus & 0x100) > 0) {
                glucoseRecord.addRangeFlag( GlucoseRecord.RangeFlag.LOW);
            }
        }
        // Kept in records so that a later context notification with the same sequence can find it.
        // When bit 4 is set, delivery waits for that notification.
        records.add(glucoseRecord);

        // send record to caller
        if (!busy && !hasExtendedFlags) {
            notifyRecordReceived();
        }
    }

    /**
     * Handles the racp notifications.
     *
     * @param gatt the gatt device.
     * @param characteristic the characteristic that notifies a new value.
     */
    private void handleRacpData(final BluetoothGatt gatt,
                                final BluetoothGattCharacteristic characteristic) {
        // Byte 0 is the opcode and byte 1 the operator.
        final int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        final int operator = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        final byte[] bytes = characteristic.getValue();
        Logger.info(TAG, "RACP Data, opCode = " + opCode + " ; \n operator = " + operator + " ; \n charac = " + characteristic.getUuid() + " ; \n bytes = " + Arrays.toString(bytes));
        switch (opCode) {
            case 5: {
                // Opcode 5 carries a 16-bit count at bytes 2 to 3, and it is only logged.
                final int rec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
                Logger.info(TAG, "number stored records count=" + rec);
                break;
            }
            case 6:
                // The base onRacpResponse throws, so any subclass that receives opcode 6 must
                // override it.
                onRacpResponse();
                break;
            default:
                break;
        }
    }
    /**
     * Request a specific record from the database.
     *
     * @param opCode the operation code according to the Glucose Profile.
     * @param operator the criteria for the operation code.
     * @param filterType either time or sequence number.
     * @param value either a timestamp or a sequence number.
     */
    private void requestStoredRecords(final int opCode, final int operator,
                                      final Integer filterType, final Integer value) {
        // Records collected for an earlier request are dropped.
        records.clear();
        final byte[] data;
        if (filterType == null) {
            data = new byte[] { (byte) opCode, (byte) operator };
            measurementCharacteristic.setValue(data);
        } else {

            // The filter type is followed by the value as 16-bit little-endian. Example: 300
            // (0x012C) is sent as 0x2C, 0x01. value must not be null when filterType is given.
            data = new byte[] { (byte) opCode, (byte) operator,
                    (byte) (filterType.intValue() & 0xFF), (byte) (value.intValue() & 0xFF),
                    (byte) (value.intValue() >> 8 & 0xFF) };
            logData(data);
            measurementCharacteristic.setValue(data);
        }

        Logger.info(TAG, "reportStoredRecords, data = " + Arrays.toString(data));

        // This is the inherited connection, not a parameter. Without it the bytes are only staged
        // on the characteristic.
        if (gatt == null) {
            return;
        }
        // Raised before the write so that records answering this request are held back. The write
        // helper sleeps 500 ms first, and notifications can arrive meanwhile.
        busy = true;
        if (!writeCharacteristicDelayed(gatt, measurementCharacteristic)) {
            Logger.error(TAG, "Error during write to characteristic");
            busy = false;
        }
    }
    /**
     * Query the records since a given time.
     * @param opCode the RACP operation code.
     * @param operator the RACP operator.
     * @param filterType the filter type written after the operator.
     * @param duration the start time in epoch milliseconds.
     */
    private void requestRecordsSince(final int opCode, final int operator,
                                     final Integer filterType, final long duration) {
        records.clear();
        final byte data[];
        // Uses the default time zone. Calendar.MONTH is 0-based (January is 0), so it is sent
        // plus one. Calendar.HOUR_OF_DAY is the 24-hour field (0 to 23).
        final Calendar time = new GregorianCalendar();
        time.setTimeInMillis(duration);
        final int year = time.get(Calendar.YEAR);
        final byte month = (byte) (time.get(Calendar.MONTH) + 1);
        final byte day = (byte) time.get(Calendar.DATE);
        final byte hour = (byte) time.get(Calendar.HOUR_OF_DAY);
        final byte minute = (byte) time.get(Calendar.MINUTE);
        final byte second = (byte) time.get(Calendar.SECOND);

        // Layout: opcode, operator, filter type, year little-endian, month, day, hour, minute,
        // second, then two zero bytes.
        data = new byte[] { (byte) opCode, (byte) operator, (byte) filterType.intValue(),
                (byte) (year & 0xFF), (byte) (year >> 8 & 0xFF), month, day, hour, minute, second,
                0, 0 };
        measurementCharacteristic.setValue(data);
        Logger.info(TAG, "importing since: " + duration);
        Logger.info(TAG, "reportStoredRecords, data = " + Arrays.toString(data));

        // busy is not set on this path, so matching records are delivered one by one as they
        // arrive.
        if (gatt == null) {
            return;
        }
        if (!writeCharacteristicDelayed(gatt, measurementCharacteristic)) {
            Logger.error(TAG, "Error during write to characteristic");
        }
    }
    /**
     * Called when the RACP reports a response code.
     */
    protected void onRacpResponse() {
        // throw null raises a NullPointerException, so subclasses must override this method.
        throw null;
    }

    /**
     * Converts the raw storage value to a concentration rounded to one decimal.
     *
     * @param glucoseConcentration the raw glucose value.
     * @return the converted glucose concentration.
     */
    protected float toMgPerDl(final int glucoseConcentration) {
        // Rounds to one decimal. Example: a converted 123.456 becomes 1235 / 10 = 123.5.
        return Math.round(GlucoseUnitConverter.fromRaw(glucoseConcentration) * 10.0F) / 10.0F;
    }

    /**
     * Converts a concentration back to the raw storage value.
     *
     * @param mgPerDl the glucose concentration.
     * @return the raw storage value.
     */
    protected int toStorageUnit(final float mgPerDl) {
        return GlucoseUnitConverter.toRaw(mgPerDl);
    }

    /**
     * Notify listener that a new record was received and clear current records.
     */
    protected void notifyRecordReceived() {
        Logger.info(TAG, "Profile - newRecordReceived");

        if (listener != null) {
            // The listener receives a copy, so clearing records afterwards does not empty the list
            // it holds.
            final ArrayList listedRecords = new ArrayList<>(records);
            listener.onDevicesListed(deviceInfo, listedRecords);
        }
        records.clear();
    }

    /**
     * Queries the database records starting with a given sequence
     *
     * @param sequenceNumber created from the offline device
     */
    protected void requestRecordsFromSequence(final int sequenceNumber) {
        // Filter type 1 selects by sequence number. requestRecordsSinceTime uses 2 to select by
        // time.
        requestStoredRecords(1, 3, 1, sequenceNumber);
    }

    /**
     * Queries the database records starting with a given timestamp.
     *
     * @param duration the start time in epoch milliseconds
     */
    protected void requestRecordsSinceTime(final long duration) {
        requestRecordsSince(1, 3, 2, duration);
    }

    /**
     * Add specific handling of different profile characteristics. Each characteristic applicable
     * for the profile listens to different handlers. Further created profiles could override this
     * method to add additional handling of further device specific methods.
     *
     * @param gatt the current connect gatt device.
     * @param characteristic the characteristic that was written to the device.
     */
    @Override
    protected void handleCharacteristic(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        if (gatt == null) {
            // A null gatt falls back to the stored connection, so the handlers still have a
            // target.
            gatt = this.gatt;
        }

        if (GlucoseUuids.MEASUREMENT.equals(characteristic.getUuid())) {
            handleGlucoseMeasurementData(gatt, characteristic);
        } else if (GlucoseUuids.MEASUREMENT_CONTEXT.equals(characteristic.getUuid())) {
            handleContextInformation(gatt, characteristic);
        } else if (GlucoseUuids.RACP.equals(characteristic.getUuid())) {
            handleRacpData(gatt, characteristic);
        } else {
            logData(characteristic.getValue());
        }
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
        final BluetoothGattService service = gatt.getService(GlucoseUuids.SERVICE);
        if (service != null) {
            // The measurement characteristic is queued without a null check, while the context
            // characteristic is optional.
            operationQueue.add(GattOperation.createNotification(service
                    .getCharacteristic(GlucoseUuids.MEASUREMENT)));
            final BluetoothGattCharacteristic context = service
                    .getCharacteristic(GlucoseUuids.MEASUREMENT_CONTEXT);
            if (context != null) {
                operationQueue.add(GattOperation.createNotification(context));
            }
            // This holds the RACP characteristic. Both request methods write to it, so this queue
            // must be built before any request.
            measurementCharacteristic = service
                    .getCharacteristic(GlucoseUuids.RACP);
            operationQueue.add(GattOperation.createIndication(measurementCharacteristic));
        }

        return operationQueue;
    }
}
