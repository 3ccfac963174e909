/*
 * Runs a glucose meter download over one GATT service. buildOperationQueue finds the command
 * characteristic and subscribes to its notifications, and notifyInitialized sends the first
 * command. handleCharacteristic checks each reply's checksum, parses it and queues it as a step,
 * then processNextStep turns that reply into the next request. The result is a fixed chain: two
 * serial-number parts, the record count, then one pair of requests per record until recordIndex
 * reaches recordCount. Only one write is outstanding at a time, because writeInProgress is set on
 * each write and cleared in onCharacteristicWrite, which then resumes the queue.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.prirorio.esysta.Application;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import app.events.InitializedEvent;
import app.bluetooth.DeviceListener;
import app.log.DateFormatter;
import app.log.Logger;
import app.ble.record.GlucoseRecord;

public class GlucoseMeterClient extends BaseGattCallback<GlucoseRecord> {
    private static final String TAG = "i";

    private static final UUID SERVICE_UUID = UUID.fromString("00001523-1212-EFDE-1523-785FEABCD123");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("00001524-1212-EFDE-1523-785FEABCD123");

    /**
     * Replies waiting to be answered. A reply that arrives while a write is pending stays here
     * until onCharacteristicWrite drains it.
     */
    protected Queue<ExecutionStep> executionSteps = new LinkedList<ExecutionStep>();
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Set from the reply to command 43. recordIndex advances once per finished record and is the
     * parameter for both per-record requests.
     */
    private int recordCount;
    private int recordIndex;
    /**
     * Hex of the reply to command 39; it is later appended to the hex of reply 40 to form the
     * serial number.
     */
    private String deviceSerial;
    protected final ArrayList<GlucoseRecord> records = new ArrayList<GlucoseRecord>();
    /**
     * Filled in two stages: reply 37 creates it with the timestamp, and reply 38 adds the reading
     * and appends it to records.
     */
    private GlucoseRecord currentRecord = new GlucoseRecord();
    private boolean writeInProgress = false;

    public GlucoseMeterClient(DeviceListener<GlucoseRecord> listener) {
        super(listener);
    }

    // Sum of all bytes except the last one, which holds the checksum.
    private static byte checksum(byte[] bytes) {
        // Bytes are signed, but masking with 255 gives the same result as an unsigned sum. For the
        // frame 0x51, 39, 0, 0, 0, 0, 0xA3 the sum is 81 + 39 - 93 = 27 (0x1B), the same as 283 &
        // 255.
        int sum = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            sum += bytes[i];
        }
        return (byte) (sum & 255);
    }

    private void requestStartSync() {
        sendCommand(39, 0);
    }

    private void requestStopSync() {
        sendCommand(40, 0);
    }

    private void requestRecordsEnd() {
        sendCommand(43, 0);
    }

    /**
     * Requests the record at recordIndex, or finishes once recordCount records have been read; a
     * count of zero finishes at once.
     */
    private void sendNextRecordRequest() {
        if (recordIndex < recordCount) {
            requestRecord(recordIndex);
            return;
        }
        onSyncComplete();
    }

    protected void onSyncComplete() {
        throw null;
    }

    private void requestRecord(int i) {
        sendCommand(37, i);
    }

    private void requestRecordAlt(int i) {
        sendCommand(38, i);
    }

    protected void requestBatchEnd() {
        sendCommand(80, 0);
    }

    // 8-byte command frame: header, command, 16-bit parameter, padding, trailer, checksum.
    private void sendCommand(int command, int param) {
        // The parameter is stored little-endian, so 300 becomes 0x2C then 0x01. The last byte
        // starts as zero and is then overwritten with the sum of the seven bytes before it.
        byte[] cmdBytes = new byte[]{(byte)0x51, (byte)command, (byte)(param & 0xFF), (byte)((param >> 8) & 0xFF), (byte) 0, (byte) 0, (byte)0xa3, (byte)0};
        cmdBytes[7] = checksum(cmdBytes);
        logData(cmdBytes);
        commandCharacteristic.setValue(cmdBytes);

        // Without a connection the value is set but not sent, and writeInProgress stays false, so
        // the queue is not blocked.
        if (gatt != null) {
            writeCharacteristicSafe(gatt, commandCharacteristic);
            writeInProgress = true;
        }
    }

    private static boolean isChecksumValid(byte[] data) {
        return checksum(data) == data[data.length - 1];
    }

    protected void processNextStep() {
        Logger.debug(TAG, "handleExecutionSteps");
        // A queued step stays in place while a write is pending; onCharacteristicWrite calls back
        // here after clearing the flag.
        if (writeInProgress) {
            Logger.debug(TAG, "Ongoing characteristic write");
        } else if (executionSteps == null) {
            Logger.debug(TAG, "ExecutionStepsQueue is empty");
        } else {
            ExecutionStep currentStep = executionSteps.poll();
            if (currentStep == null) {
                Logger.debug(TAG, "Step is empty");
                return;
            }
            // Maps each reply to the next request: 39 sends 40, 40 sends 43, 43 and 38 request the
            // next record or finish, and 37 sends 38 for the same index. Unknown codes are
            // consumed without sending anything.
            switch (ExecutionStep.getCommand(currentStep)) {
                case 37:
                    requestRecordAlt(recordIndex);
                    return;
                case 38:
                    sendNextRecordRequest();
                    return;
                case 39:
                    requestStopSync();
                    return;
                case 40:
                    requestRecordsEnd();
                    return;
                case 43:
                    sendNextRecordRequest();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    protected void handleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            // Byte 1 carries the command code, matching the frame layout that sendCommand writes.
            int command = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            if (isChecksumValid(value)) {
                Logger.debug(TAG, "handleCharacteristicData\ncommand = " + command + "\ndata in line below");
                logData(value);
                // The step is queued before parsing so that processNextStep below can answer it;
                // parsing only updates state.
                executionSteps.add(new ExecutionStep(command, characteristic));
                switch (command) {
                    case 37:
                        // Packed date: years since 2000 in the top 7 bits, then 4 bits month, 5 bits day.
                        int dateTime = characteristic.getIntValue(18, 2);
                        int minute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                        int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                        currentRecord = new GlucoseRecord();
                        currentRecord.setId(0);
                        // Seconds are fixed at zero; minute comes from byte 4 and hour from byte
                        // 5.
                        currentRecord.setTimestamp(DateFormatter.fromComponents((dateTime >> 9) + 2000, (dateTime >> 5) & 15, dateTime & 31, hour, minute, 0));
                        currentRecord.setFlags(0);
                        break;
                    case 38:
                        // 18 is FORMAT_UINT16, so the reading is the little-endian 16-bit value at
                        // offset 2, in mg/dL.
                        int glucoseUnits = characteristic.getIntValue(18, 2);
                        currentRecord.setValueMgDl(glucoseUnits);
                        // Divides by 18 and truncates to one decimal. 100 gives 5.555, times 10 is
                        // 55.55, cut to 55, so 5.5; 126 gives exactly 7.0.
                        currentRecord.setValueMmol(((float) ((int) ((((float) glucoseUnits) / 18.0f) * 10.0f))) / 10.0f);
                        currentRecord.setStatus(GlucoseRecord.Status.VALID);
                        currentRecord.setMealFlag(GlucoseRecord.MealFlag.NONE);
                        // The bit check below can still replace LOW or HIGH with CONTROL_SOLUTION.
                        if (glucoseUnits < 10) {
                            currentRecord.setStatus(GlucoseRecord.Status.LOW);
                        } else if (glucoseUnits > 800) {
                            currentRecord.setStatus(GlucoseRecord.Status.HIGH);
                        }
                        // The top two bits of the word at offset 4 mark meal context or control solution.
                        switch (characteristic.getIntValue(18, 4).intValue() >> 14) {
                            case 1:
                                currentRecord.setMealFlag(GlucoseRecord.MealFlag.PREPRANDIAL);
                                break;
                            case 2:
                                currentRecord.setMealFlag(GlucoseRecord.MealFlag.POSTPRANDIAL);
                                break;
                            case 3:
                                currentRecord.setStatus(GlucoseRecord.Status.CONTROL_SOLUTION);
                                break;
                        }
                        // recordIndex advances only here, so the 37 and 38 requests for one record
                        // share the same index.
                        records.add(currentRecord);
                        recordIndex++;
                        break;
                    case 39:
                        // Bytes 2 to 5 are taken in reverse order before hex encoding.
                        deviceSerial = BaseGattCallback.toHex(new byte[]{value[5], value[4], value[3], value[2]});
                        break;
                    case 40:
                        String deviceName = BaseGattCallback.toHex(new byte[]{value[5], value[4], value[3], value[2]});
                        // Joins this reply's reversed bytes with the part saved from reply 39,
                        // which the step chain requests first.
                        deviceInfo.setSerialNumber(deviceName + deviceSerial);
                        break;
                    case 43:
                        recordCount = characteristic.getIntValue(18, 2);
                        break;
                }
                processNextStep();
                return;
            }
            Logger.error(TAG, "Verify checksum failed");
            // A corrupt frame is reported as a connection failure and is not queued, so the chain
            // stops.
            notifyConnectionFailed(gatt.getDevice());
            return;
        }
        // Notifications from other characteristics are only logged.
        logData(characteristic.getValue());
    }

    @Override
    protected void notifyInitialized() {
        super.notifyInitialized();
        Application.getInstance().getRepository().post(new InitializedEvent());
        // If buildOperationQueue did not find the service, the characteristic is null and no sync
        // starts.
        if (commandCharacteristic != null) {
            requestStartSync();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Cleared before processNextStep so that the next queued reply can be answered.
        writeInProgress = false;
        Logger.debug(TAG, "onCharacteristicWrite written cmd = " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1));
        super.onCharacteristicWrite(gatt, characteristic, status);
        processNextStep();
    }

    @Override
    protected LinkedList<GattOperation> buildOperationQueue(BluetoothGatt gatt) {
        LinkedList<GattOperation> result = super.buildOperationQueue(gatt);
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        // Without the service nothing is subscribed and commandCharacteristic stays null.
        if (service != null) {
            commandCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            result.add(GattOperation.createNotification(commandCharacteristic));
        }
        return result;
    }

    /**
     * Pairs a reply's command code with its characteristic for the step queue.
     */
    private static final class ExecutionStep {
        private final int command;
        private final BluetoothGattCharacteristic characteristic;

        private ExecutionStep(int command, BluetoothGattCharacteristic characteristic) {
            this.command = command;
            this.characteristic = characteristic;
        }

        static int getCommand(ExecutionStep step) {
            return step.command;
        }
    }
}
