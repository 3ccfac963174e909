/*
 * Immutable description of a pen built from its 8-byte system ID. fromSystemIdBytes splits the ID
 * into a company code, a product code and a 6-character serial string, and keeps the whole ID as a
 * big-endian long. Later data is attached through the with* methods, each returning a new instance
 * with one part replaced, so callers must keep the returned object. Equality compares the ID
 * bytes, configuration and dose log, while hashing uses the ID bytes alone; this stays consistent
 * because equal objects share those bytes.
 */
package app.dose;

import app.novo.DeviceInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * The RalneNex class represents the NFC information contained in a pen.
 * A pen represents an object containing flexy memory where dose history is
 * written to when dose(s) of insulin is dispensed from the pen.
 */
public class RalneNex implements app.novo.RalneNex {
    private final long uid;
    private final ByteArray systemIdBytes;
    private final int companyCode;
    private final int productCode;
    private final String extensionId;
    private final Date lastInternalClockStart;
    private final DeviceInfo configuration;
    private final DoseLog doseLog;
    private final DoseEntry latestDose;

    public String getExtensionId() {
        return extensionId;
    }


    /**
     * Starting state: no clock start, configuration or latest dose, and an empty dose log with a
     * null creation time.
     */
    private RalneNex(long uid, ByteArray systemIdBytes, int companyCode, int productCode, String extensionId) {
        this(uid,
                systemIdBytes,
                companyCode,
                productCode,
                extensionId,
                null,
                null,
                new DoseLog(new ArrayList<>(), null),
                null);
    }

    private RalneNex(long uid,
                    ByteArray systemIdBytes,
                    int companyCode,
                    int productCode,
                    String extensionId,
                    Date lastInternalClockStart,
                    DeviceInfo configuration,
                    DoseLog doseLog,
                    DoseEntry latestDose) {
        this.uid = uid;
        this.systemIdBytes = systemIdBytes;
        this.companyCode = companyCode;
        this.productCode = productCode;
        this.extensionId = extensionId;
        this.lastInternalClockStart = lastInternalClockStart;
        this.configuration = configuration;
        this.doseLog = doseLog;
        this.latestDose = latestDose;
    }

    static RalneNex fromSystemIdBytes(ByteArray systemIdByteArray) {
        // Exactly 8 bytes are required; null or any other length is rejected.
        if (null == systemIdByteArray || systemIdByteArray.length() != 8)
            throw new IllegalArgumentException("systemIdByteArray must have length 8");

        // Bytes 0-2 read as a 24-bit big-endian value.
        int companyCode = systemIdByteArray.subArray(0, 3).toInt();
        // Bytes 3-4 shifted right by 6 keep their top 10 bits, e.g. 00 40 gives 64 >> 6 = 1. Byte
        // 4 is read again as part of the extension below.
        int productCode = systemIdByteArray.subArray(3, 5).toInt() >> 6;
        // Skip first four bytes then parse remaining 4
        int extension = systemIdByteArray.subArrayFrom(4).toInt();

        // Create array of 30 bits
        byte[] extensionBytes = new byte[6];
        for (int i = 0; i < extensionBytes.length; i++) {
            // Slices the low 30 bits into six 5-bit groups, most significant first, using shifts
            // 25, 20, 15, 10, 5 and 0, so bits 30 and 31 are dropped. For example, extension 33
            // gives 0 0 0 0 1 1, which toBase32String turns into "AAAABB".
            int shiftAmount = extensionBytes.length - 1 - i;
            byte nextByte = (byte) ((extension >> shiftAmount * 5) & 31);
            extensionBytes[i] = nextByte;
        }
        String extensionId = ByteArray.of(extensionBytes).toBase32String();

        // All 8 bytes read as one big-endian long, negative when the first byte is 0x80 or more.
        long uid = ByteBuffer.wrap(systemIdByteArray.toByteArray()).order(ByteOrder.BIG_ENDIAN).getLong();

        return new RalneNex(uid, systemIdByteArray, companyCode, productCode, extensionId);
    }

    @Override
    public long getSystemId() {
        return uid;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return configuration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RalneNex that = (RalneNex) o;
        return Objects.equals(systemIdBytes, that.systemIdBytes) && Objects.equals(configuration, that.configuration) && Objects.equals(doseLog, that.doseLog);
    }

    public Date getLastInternalClockStart() {
        return this.lastInternalClockStart;
    }

    @Override
    public String getSerialNumber() {
        return getExtensionId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(systemIdBytes);
    }

    @Override
    public app.novo.DoseLog getDoseLog() {
        return this.doseLog;
    }

    /**
     * Checks whether the pen has the supported company code and product code.
     *
     * @return true if the pen is supported by the app, else false.
     */
    public boolean isSupportedPen() {
        // Compares the two codes parsed by fromSystemIdBytes against fixed values.
        return this.companyCode == 5221
                && this.productCode == 1;
    }

    RalneNex withDoseLog(DoseLog doseLog) {
        return new RalneNex(this.uid,
                this.systemIdBytes,
                this.companyCode,
                this.productCode,
                this.extensionId,
                this.lastInternalClockStart,
                this.configuration,
                doseLog,
                this.latestDose);
    }

    RalneNex withLatestDose(DoseEntry latestDose) {
        return new RalneNex(this.uid,
                this.systemIdBytes,
                this.companyCode,
                this.productCode,
                this.extensionId,
                this.lastInternalClockStart,
                this.configuration,
                this.doseLog,
                latestDose);
    }

    /**
     * Replaces the configuration and the clock start together; all other fields carry over.
     */
    RalneNex withConfiguration(DeviceInfo configuration, Date lastInternalClockStart) {
        return new RalneNex(this.uid,
                this.systemIdBytes,
                this.companyCode,
                this.productCode,
                this.extensionId,
                lastInternalClockStart,
                configuration,
                this.doseLog,
                this.latestDose);
    }

    @Override
    public String toString() {
        return "RalneNexNfc{" +
                "\n uid=" + uid +
                "\n systemIdByteArray=" + systemIdBytes +
                "\n companyCode=" + companyCode +
                "\n productCode=" + productCode +
                "\n extensionId='" + extensionId + '\'' +
                "\n lastInternalClockStart=" + lastInternalClockStart +
                "\n ralneNexConfiguration=" + configuration +
                "\n doseLog=" + doseLog +
                '}';
    }

}
