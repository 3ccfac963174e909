package app.ble.record;

import java.util.Date;
import java.util.EnumSet;

/**
 * One blood-glucose reading of a meter. The BLE parsers fill it (GlucoseProfile from the SIG
 * Glucose Measurement and its context, GlucoseMeterClient from the Aktivmed command frames), and
 * entity.Glucose and SanofiSyncService read it into an items row.
 *
 * <p>The value is kept in both units: the whole mg/dL value (GlucoseProfile's storage value) and
 * the mmol/L value with one decimal (GlucoseProfile's concentration). The reading time is the
 * meter's base time plus its time offset in minutes, as the Glucose Measurement defines it.</p>
 */
public class GlucoseRecord {

    /** Measurement status as stored: LOW and HIGH are out of the meter's range. */
    public enum Status {
        VALID,
        LOW,
        HIGH,
        CONTROL_SOLUTION
    }

    /** Flags of a Glucose Measurement: control-solution sample, result above or below range. */
    public enum Flag {
        CONTROL_SOLUTION,
        HIGH,
        LOW
    }

    /** Sensor temperature too high or too low for a valid result. */
    public enum RangeFlag {
        HIGH,
        LOW
    }

    /** Meal (and time) context of the reading, as the Glucose Measurement Context reports it. */
    public enum MealContext {
        FASTING,
        PREPRANDIAL,
        POSTPRANDIAL,
        CASUAL,
        BEDTIME
    }

    /** The meal context under the name the entity reads it with; same constants as MealContext. */
    public enum MarkType {
        PREPRANDIAL,
        POSTPRANDIAL,
        FASTING,
        CASUAL,
        BEDTIME
    }

    /** Meal bits of a meter that only knows before and after a meal. */
    public enum MealFlag {
        NONE,
        PREPRANDIAL,
        POSTPRANDIAL
    }

    /** Temperature status of the reading. */
    public enum TemperatureState {
        VALID,
        LOW,
        HIGH
    }

    private int sequenceNumber;
    private long timestamp;
    private int timeOffsetMinutes;
    private int valueInMgdl;
    private float valueInMmoll;
    private MealContext mealContext;
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
    private final EnumSet<RangeFlag> rangeFlags = EnumSet.noneOf(RangeFlag.class);
    private int rawFlags;

    public GlucoseRecord() {
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /** The record number a meter gives the reading; the same as the sequence number. */
    public void setId(int id) {
        setSequenceNumber(id);
    }

    /** The meter's base time of the reading, in epoch milliseconds. */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Minutes to add to the base time to get the user-facing time (SINT16 of the measurement). */
    public void setTimeOffset(int minutes) {
        this.timeOffsetMinutes = minutes;
    }

    /** Time of the reading in epoch milliseconds: base time plus time offset. */
    public long getEventDateMillis() {
        return timestamp + timeOffsetMinutes * 60_000L;
    }

    /** Same as {@link #getEventDateMillis()}, the value of the items column event_date. */
    public long getDate() {
        return getEventDateMillis();
    }

    /** The value in whole mg/dL. */
    public void setStorageValue(int mgdl) {
        this.valueInMgdl = mgdl;
    }

    public void setValueMgDl(int mgdl) {
        setStorageValue(mgdl);
    }

    public void setValueInMgdl(int mgdl) {
        setStorageValue(mgdl);
    }

    public int getValueInMgdl() {
        return valueInMgdl;
    }

    /** The value in mmol/L. */
    public void setConcentration(float mmoll) {
        this.valueInMmoll = mmoll;
    }

    public void setValueMmol(float mmoll) {
        setConcentration(mmoll);
    }

    public void setValueInMmoll(float mmoll) {
        setConcentration(mmoll);
    }

    public float getValueInMmoll() {
        return valueInMmoll;
    }

    public void setMealContext(MealContext mealContext) {
        this.mealContext = mealContext;
    }

    /** NONE clears the meal context. */
    public void setMealFlag(MealFlag mealFlag) {
        if (mealFlag == MealFlag.PREPRANDIAL) {
            mealContext = MealContext.PREPRANDIAL;
        } else if (mealFlag == MealFlag.POSTPRANDIAL) {
            mealContext = MealContext.POSTPRANDIAL;
        } else {
            mealContext = null;
        }
    }

    /** The meal context, or null when the meter reported none. */
    public MarkType getMarkType() {
        return mealContext == null ? null : MarkType.valueOf(mealContext.name());
    }

    /**
     * The mark is locked when it came from the meter: a meal context or a control-solution sample.
     */
    public boolean isMarkLocked() {
        return mealContext != null || flags.contains(Flag.CONTROL_SOLUTION);
    }

    public void addFlag(Flag flag) {
        flags.add(flag);
    }

    public void addRangeFlag(RangeFlag rangeFlag) {
        rangeFlags.add(rangeFlag);
    }

    /**
     * VALID clears LOW, HIGH and CONTROL_SOLUTION; LOW and HIGH replace each other;
     * CONTROL_SOLUTION is added to a LOW or HIGH result.
     */
    public void setStatus(Status status) {
        switch (status) {
            case VALID:
                flags.clear();
                break;
            case LOW:
                flags.remove(Flag.HIGH);
                flags.add(Flag.LOW);
                break;
            case HIGH:
                flags.remove(Flag.LOW);
                flags.add(Flag.HIGH);
                break;
            case CONTROL_SOLUTION:
                flags.add(Flag.CONTROL_SOLUTION);
                break;
        }
    }

    /**
     * A control-solution sample wins over LOW and HIGH, since it is no reading of the patient.
     */
    public Status getStatus() {
        if (flags.contains(Flag.CONTROL_SOLUTION)) {
            return Status.CONTROL_SOLUTION;
        } else if (flags.contains(Flag.LOW)) {
            return Status.LOW;
        } else if (flags.contains(Flag.HIGH)) {
            return Status.HIGH;
        }
        return Status.VALID;
    }

    /** HIGH or LOW when the meter flagged the sensor temperature, null when it reported nothing. */
    public TemperatureState getTemperatureState() {
        if (rangeFlags.contains(RangeFlag.HIGH)) {
            return TemperatureState.HIGH;
        } else if (rangeFlags.contains(RangeFlag.LOW)) {
            return TemperatureState.LOW;
        }
        return null;
    }

    /** The meter's own flag bits, kept as received. */
    public void setFlags(int rawFlags) {
        this.rawFlags = rawFlags;
    }

    @Override
    public String toString() {
        return "GlucoseRecord{sequenceNumber=" + sequenceNumber
                + ", date=" + new Date(getEventDateMillis())
                + ", mgdl=" + valueInMgdl
                + ", mmoll=" + valueInMmoll
                + ", status=" + getStatus()
                + ", mealContext=" + mealContext
                + ", temperature=" + getTemperatureState()
                + ", rawFlags=" + rawFlags + '}';
    }
}
