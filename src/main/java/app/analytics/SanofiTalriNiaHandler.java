/*
 * Recognizes and checks a pen built on TalriNiaConnection. Static helpers classify an
 * advertisement (no positive TX power, plus a service-data key containing "efd3") and verify that
 * its service-data identifier came from the device's stored masquerade key, by AES-encrypting the
 * random half and comparing two bytes. The instance keeps the last known insulin, trace and error
 * event numbers. Once the base verifies the meter's time, it asks for insulin and error events
 * after those numbers; at the end of insulin import it sets the device name and manufacturer
 * before the base finishes.
 */
package app.analytics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import app.ble.gatt.BaseGattCallback;
import app.ble.gatt.TalriNiaConnection;
import app.bluetooth.DeviceListener;
import app.log.ByteUtils;
import app.log.Logger;
import com.prirorio.esysta.Application;
import com.prirorio.esysta.entity.SanofiTalriNiaDevice;
import app.events.InitializedEvent;
import app.ble.record.DeviceRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanofiTalriNiaHandler extends TalriNiaConnection {

    private static final String TAG = "j";

    public SanofiTalriNiaHandler(DeviceListener<DeviceRecord> listener, int lastInjectionEvent, int lastTraceEvent, int lastErrorEvent, String userCountry, boolean rescueDevice) {
        super(listener, userCountry, rescueDevice);
        // These fields are inherited; the values are the last event numbers already held and are
        // read in onTimeVerified.
        this.lastInjectionEvent = lastInjectionEvent;
        this.lastTraceEvent = lastTraceEvent;
        this.lastErrorEvent = lastErrorEvent;
        Logger.info(TAG, "Using Sanofi TalriNia as Handler");
    }

    public static byte[] extractServiceData(ScanRecord scanRecord) {
        Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
        List<ParcelUuid> list = new ArrayList<>(serviceData.keySet());
        // Uses the first key the map's iteration yields; an empty service-data map makes get(0)
        // throw IndexOutOfBoundsException.
        byte[] bytes = serviceData.get(list.get(0));
        // The returned bytes are in reverse of the advertised order.
        return ByteUtils.reverse(bytes);
    }

    public static String extractServiceDataHex(ScanRecord scanRecord) {
        return BaseGattCallback.bytesToHexSpaced(extractServiceData(scanRecord));
    }

    public static boolean hasTxPower(ScanRecord scanRecord) {
        // Any level of zero or below, including the value ScanRecord reports when the field is
        // absent, counts as no TX power.
        return scanRecord.getTxPowerLevel() > 0;
    }

    public static boolean hasEfd3Uuid(ScanRecord scanRecord) {
        ArrayList<ParcelUuid> parcelUuids = new ArrayList<>(scanRecord.getServiceData().keySet());
        for (ParcelUuid parcelUuid : parcelUuids) {
            // Matches the substring anywhere in the lowercase UUID string.
            if (parcelUuid.getUuid().toString().contains("efd3")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSanofiAdvertisement(ScanRecord scanRecord) {
        // True only when TX power is absent and an "efd3" service-data key is present.
        if (!hasTxPower(scanRecord)) {
            return hasEfd3Uuid(scanRecord);
        }
        return false;
    }

    /**
     * Checks whether the identifier in the scan record's service data was generated with the
     * device's masquerade key, trying both byte orders.
     */
    public static boolean validateResolvableAddress(SanofiTalriNiaDevice device, ScanRecord scanRecord) {
        Logger.debug(TAG, "validateResolvableUniqueIdentifier");

        // Copies the reversed service data into four bytes; more than four throws
        // BufferOverflowException, fewer leave trailing zeros.
        byte[] randomAddressBytes = ByteBuffer.allocate(4).put(extractServiceData(scanRecord)).array();
        // The stored key is base64; if its decoded length is not a valid AES key size,
        // checkAesHash returns false.
        byte[] masqueradeKey = BaseGattCallback.base64Decode(device.getUniqueIdentifierMasqueradeKey());

        boolean result = checkAesHash(masqueradeKey, randomAddressBytes);
        if (!result) {
            // Reversing again restores the advertised order, so both byte orders are tried.
            result = checkAesHash(masqueradeKey, ByteUtils.reverse(randomAddressBytes));
        }

        return result;
    }

    private static boolean checkAesHash(byte[] key, byte[] addressBytes) {
        Logger.debug(TAG, "validateResolvableUniqueIdentifier " + BaseGattCallback.bytesToHexSpaced(addressBytes));
        // One 16-byte AES block: the two random bytes lead and the remaining fourteen stay zero.
        byte[] addressExtension = new byte[16];
        byte[] exp = new byte[2];
        byte[] act = new byte[2];
        // Bytes 2-3 are the random part, bytes 0-1 its expected hash
        System.arraycopy(addressBytes, 2, addressExtension, 0, 2);
        System.arraycopy(addressBytes, 0, exp, 0, 2);

        try {
            // NoPadding requires input in multiples of 16 bytes, which addressExtension meets
            // exactly.
            Cipher aesCipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            byte[] iv = new byte[]{123, 32, -27, -24, 20, -78, 65, 102, -52, 98, 26, -62, -88, 74, 57, -21};
            // With a single block, CBC encrypts the block XORed with this fixed IV.
            IvParameterSpec iv0v = new IvParameterSpec(iv);
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv0v);
            byte[] encryptedData = aesCipher.doFinal(addressExtension);
            // Only the first two ciphertext bytes are kept as the computed hash.
            System.arraycopy(encryptedData, 0, act, 0, 2);
        } catch (Exception e) {
            e.printStackTrace();
            // Any cipher failure, such as a bad key length, counts as a mismatch.
            return false;
        }

        // For address bytes h0 h1 r0 r1, it encrypts r0 r1 plus fourteen zeros and compares the
        // first two output bytes with h0 h1.
        return Arrays.equals(exp, act);
    }

    @Override
    protected void finishInsulinImport() {
        Logger.debug(TAG, "importInsulinRecordsFinished");
        // Runs the base record finishing first, then sets name and manufacturer on deviceInfo
        // before super.finishInsulinImport runs.
        super.finishRecordsImport();
        deviceInfo.setName("Sanofi TalriNia");
        deviceInfo.setManufacturer("Sanofi");
        super.finishInsulinImport();
    }

    @Override
    protected void notifyInitialized() {
        Logger.debug(TAG, "onInitializationCompleted");
        super.notifyInitialized();
        // Posted after the base's initialization handling has run.
        Application.getInstance().getRepository().post(new InitializedEvent());
    }

    @Override
    protected void onTimeVerified(BluetoothGatt gatt) {
        Logger.debug(TAG, "onTimeVerified");
        super.onTimeVerified(gatt);
        // Each request starts one past the last stored number; a last insulin event of 7 asks for
        // events from 8.
        requestRetransmission(EventType.INSULIN, lastInjectionEvent + 1);
        requestRetransmission(EventType.ERROR, lastErrorEvent + 1);
    }

    @Override
    protected LinkedList<BaseGattCallback.GattOperation> buildOperationQueue(BluetoothGatt gatt) {
        // Adds nothing to the base operation queue.
        return super.buildOperationQueue(gatt);
    }
}
