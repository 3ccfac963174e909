/*
 * Decodes one 12-byte dose record and exposes it as a DoseRecord. parse reads, in order, a 4-byte
 * big-endian count of seconds since the clock start, 4 unit bytes, a 2-byte status reporter and a
 * 2-byte status flag word, then sets the dose time to clockStart plus those seconds. The flag word
 * is decoded into DoseStatus values for the matching and stop checks that DoseLogParser runs on
 * each entry.
 */
package app.dose;

import app.novo.DoseRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The DoseEntry class represents a single dose entry in the pen's history
 * captured through a lifetime of usage.
 */
public class DoseEntry implements DoseRecord {


    private static final Set<DoseRecord.DoseStatus> VALID_STATUSES = new HashSet<>(
            Collections.singleton(DoseRecord.DoseStatus.VALID));
    /**
     * Unit bytes that mark an unknown dose size; parsed as NaN.
     */
    static final ByteArray UNKNOWN_UNITS_MARKER = ByteArray.fromInts(0x00, 0x7F, 0xFF, 0xFF);
    /* Doses are serialized in big-endian order */
    private final int secondsSinceClockStart;
    private final float units;
    private final int penStatus;
    private final int statusReporter;
    /**
     * Not final, because setDoseTime replaces it after parsing.
     */
    private Date doseTime;
    private final Date currentDate;


    public DoseEntry(int secondsSinceClockStart,
                     float units,
                     int status,
                     int statusReporter,
                     Date doseTime,
                     Date currentDate) {
        this.secondsSinceClockStart = secondsSinceClockStart;
        this.units = units;
        this.penStatus = status;
        this.statusReporter = statusReporter;
        this.doseTime = doseTime;
        this.currentDate = currentDate;
    }

    public static DoseEntry parse(Date clockStart, ByteArray doseNfcData, Date currentDate) {
        // Fields are consumed back to back, 4 + 4 + 2 + 2 = 12 bytes, so the data must start at
        // the record's first byte.
        ByteArrayReader reader = new ByteArrayReader(doseNfcData);

        int secondsSinceClockStart = reader.readInt();
        ByteArray units = reader.readBytes(4);
        float unitFloat;
        if (UNKNOWN_UNITS_MARKER.equals(units)) {
            unitFloat = Float.NaN;
        } else {
            // Only the last two unit bytes count, in tenths: 00 00 00 64 gives 100 / 10.0 = 10.0
            // units.
            unitFloat = units.subArrayFrom(2).toInt() / 10.0f;
        }
        int statusReporter = reader.readUnsignedShort();
        int status = reader.readUnsignedShort();

        // 1000L forces long arithmetic; an int product would overflow for offsets above 2,147,483
        // seconds (about 24.8 days).
        Date doseTime = new Date(clockStart.getTime() + secondsSinceClockStart * 1000L);

        return new DoseEntry(secondsSinceClockStart, unitFloat, status,
                statusReporter, doseTime, currentDate);
    }


    @Override
    public Date getDate() {
        return doseTime;
    }

    public Set<DoseStatus> getStatuses() {
        return DoseStatus.fromBits(this.penStatus);
    }

    /**
     * currentDate is left out of both equals and hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoseEntry doseEntry = (DoseEntry) o;
        // Float.compare makes two NaN unit values equal, which == would not.
        return secondsSinceClockStart == doseEntry.secondsSinceClockStart &&
                Float.compare(doseEntry.units, units) == 0 && penStatus == doseEntry.penStatus
                && statusReporter == doseEntry.statusReporter &&
                Objects.equals(doseTime, doseEntry.doseTime);
    }

    @Override
    public int getStatusFlags() {
        return this.penStatus;
    }

    /**
     * True only when the decoded set holds exactly one entry and that entry is VALID; an empty set
     * gives false.
     */
    boolean hasOnlyValidStatus() {
        List<DoseRecord.DoseStatus> list = new ArrayList<>(getStatuses());
        return list.size() == 1 && list.get(0) == DoseRecord.DoseStatus.VALID;
    }

    @Override
    public float getUnits() {
        return units;
    }

    @Override
    public int getDoseCount() {
        // Returns the first record field, the same value parse used to compute the dose time.
        return secondsSinceClockStart;
    }

    @Override
    public int hashCode() {
        return Objects.hash(secondsSinceClockStart, doseTime, units, penStatus, statusReporter);
    }

    boolean hasErrorStatus() {
        // True when either error bit is set, whatever else the flag word holds.
        return DoseRecord.DoseStatus.ST_RECOVERABLE_ERR.isSetIn(penStatus)
                || DoseStatus.ST_CRC_CORRUPTED.isSetIn(penStatus);
    }

    /**
     * A recoverable error dose without known units can only be matched on its dose count,
     * so the units and status checks are skipped for it.
     */
    boolean isSameDoseAs(DoseRecord other) {
        if (other == null) return false;
        if (DoseStatus.ST_RECOVERABLE_ERR.isSetIn(this.getStatusFlags())
                && Float.valueOf(this.getUnits()).equals(Float.NaN)) {
            return other.getDoseCount() == this.getDoseCount();
        }

        return other.getDoseCount() == this.getDoseCount()
                && Float.valueOf(other.getUnits()).equals(Float.valueOf(this.getUnits()))
                && other.getStatusFlags() == this.getStatusFlags();
    }

    DoseEntry setDoseTime(Date time) {
        // Changes this entry in place and returns it; doseTime is part of equals and hashCode, so
        // the entry's hash changes too.
        doseTime = time;
        return this;
    }

    @Override
    public String toString() {
        return "\nDoseEntry{" +
                "\n secondsSinceInternalClockStart=" + secondsSinceClockStart +
                "\n units=" + units +
                "\n penStatus=" + penStatus +
                "\n statusReporter=" + statusReporter +
                "\n doseTime=" + doseTime +
                '}';
    }
}
