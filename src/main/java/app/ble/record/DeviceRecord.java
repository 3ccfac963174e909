package app.ble.record;

import java.util.Date;

/**
 * One insulin dose (or priming) read from a pen. Filled by TemperatureProfile (the app's own BT pen and
 * generic pens), TalriNiaConnection (Sanofi TalriNia) and RalneNexSync (NFC pen); read by
 * entity.Insulin and SanofiSyncService into an items row.
 *
 * <p>The dose is kept as the pen measured it (primary value) and as shown (display value), and,
 * for pens that count increments, as raw increments. The time since the pen's clock start is -1
 * for pens that report only a calendar time.</p>
 */
public class DeviceRecord {

    /** Unit of a BLE pen's dose: international units, or another unit (the amount is not kept). */
    public enum DoseUnit {
        IU,
        L
    }

    /** Unit of an NFC pen's dose. */
    public enum Unit {
        IU
    }

    /** What the dose was: an injection or one of the kinds of priming. */
    public enum InjectionState {
        PRIMING_USER,
        PRIMING_POWER_UP,
        PRIMING_CARPULE_CHANGED,
        PRIMING_CANNULA_CHANGED,
        PRIMING_DEVICE_STATE,
        REGULAR_INJECTION
    }

    /** The injection kind of an NFC pen, which only logs injections. */
    public enum InjectionType {
        REGULAR_INJECTION
    }

    /** The injection state under the name the entity reads it with. */
    public enum AerationType {
        REGULAR_INJECTION,
        PRIMING_USER,
        PRIMING_POWER_UP,
        PRIMING_CANNULA_CHANGED,
        PRIMING_CARPULE_CHANGED,
        PRIMING_DEVICE_STATE,
        PRIMING_AUTO
    }

    /** Unit of the temperature in a pen's context notification. */
    public enum TemperatureUnit {
        Celsius,
        Fahrenheit
    }

    private int sequenceNumber;
    private long timestamp;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int zoneOffset;
    private int dstOffset;
    private long rtcStartMillis = -1;
    private Float primaryValue;
    private Float displayValue;
    private DoseUnit unit;
    private InjectionState injectionState;
    private Integer rawUnits;
    private Integer rawStatus;
    private Float temperature;
    private boolean temperatureWarningLow;
    private boolean temperatureWarningHigh;
    private boolean temperatureStatusBit2;
    private int contextFlags;
    private int mountingId;
    private boolean timeFault;
    private boolean sent;
    private boolean bigDose;
    private boolean sensorError;
    private boolean warningEol;
    private boolean expEndOfLife;
    private boolean interruptedDose;
    private boolean crcCorrupted;

    public DeviceRecord() {
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /** Time of the dose in epoch milliseconds. */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getEventDateMillis() {
        return timestamp;
    }

    /** Same as {@link #getEventDateMillis()}, the value of the items column event_date. */
    public long getDate() {
        return timestamp;
    }

    /** Calendar fields of the dose time as the NFC pen sync splits it; month is 1-based. */
    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    /** Zone and daylight-saving offsets of the dose time, in milliseconds. */
    public void setZoneOffset(int zoneOffset) {
        this.zoneOffset = zoneOffset;
    }

    public void setDstOffset(int dstOffset) {
        this.dstOffset = dstOffset;
    }

    /** Time since the pen's clock start in milliseconds (NFC pen and TalriNia). */
    public void setDurationMillis(long durationMillis) {
        this.rtcStartMillis = durationMillis;
    }

    /** Time since the pen's clock start in milliseconds, -1 for pens without one. */
    public long getRtcStartMillis() {
        return rtcStartMillis;
    }

    /** The dose the pen measured. */
    public void setPrimaryValue(float value) {
        this.primaryValue = value;
    }

    public void setAmount(float amount) {
        setPrimaryValue(amount);
    }

    /** The dose as shown and stored. */
    public void setDisplayValue(float value) {
        this.displayValue = value;
    }

    public void setDisplayAmount(float amount) {
        setDisplayValue(amount);
    }

    /** The measured dose, NaN when the pen did not report one. */
    public float getInsulinValue() {
        return primaryValue == null ? Float.NaN : primaryValue;
    }

    /** The dose as shown, null when the pen reported none (TalriNia counts increments). */
    public Float getValue() {
        return displayValue;
    }

    /** True when the shown dose is not the one the pen measured. */
    public boolean isValueManuallyChanged() {
        return displayValue != null && primaryValue != null && Float.compare(displayValue, primaryValue) != 0;
    }

    public void setUnit(DoseUnit unit) {
        this.unit = unit;
    }

    public void setUnit(Unit unit) {
        this.unit = DoseUnit.valueOf(unit.name());
    }

    public void setInjectionState(InjectionState injectionState) {
        this.injectionState = injectionState;
    }

    public void setInjectionType(InjectionType injectionType) {
        this.injectionState = InjectionState.valueOf(injectionType.name());
    }

    /** The injection state, null when the pen did not report one. */
    public AerationType getAerationType() {
        return injectionState == null ? null : AerationType.valueOf(injectionState.name());
    }

    /** The aeration kind came from the pen and cannot be changed by the user. */
    public boolean isAerationLocked() {
        return injectionState != null;
    }

    /** A priming after a cartridge change. */
    public boolean isCarpuleChange() {
        return injectionState == InjectionState.PRIMING_CARPULE_CHANGED;
    }

    /** The dose in the pen's increments (BLE pens' raw units, TalriNia's increments). */
    public void setRawUnits(Integer rawUnits) {
        this.rawUnits = rawUnits;
    }

    public Integer getRawIncrements() {
        return rawUnits;
    }

    public Float getDoseIncrements() {
        return rawUnits == null ? null : rawUnits.floatValue();
    }

    /** The pen's status byte of the measurement, kept as received. */
    public void setRawStatus(Integer rawStatus) {
        this.rawStatus = rawStatus;
    }

    /** Temperature in degrees Celsius. */
    public void setTemperature(Float temperature) {
        this.temperature = temperature;
    }

    public Float getTemperatureValue() {
        return temperature;
    }

    /** Bit 0 of the temperature status: below the allowed temperature. */
    public void setStatusBit0(boolean set) {
        setTemperatureWarningLow(set);
    }

    /** Bit 1 of the temperature status: above the allowed temperature. */
    public void setStatusBit1(boolean set) {
        setTemperatureWarningHigh(set);
    }

    /** Bit 2 of the temperature status, kept as received. */
    public void setStatusBit2(boolean set) {
        this.temperatureStatusBit2 = set;
    }

    public void setTemperatureWarningLow(boolean warning) {
        this.temperatureWarningLow = warning;
    }

    public void setTemperatureWarningHigh(boolean warning) {
        this.temperatureWarningHigh = warning;
    }

    public boolean isTemperatureWarningLow() {
        return temperatureWarningLow;
    }

    public boolean isTemperatureWarningHigh() {
        return temperatureWarningHigh;
    }

    /* Bits of a BLE pen's 16-bit context word, kept as received. */

    public void setFlagBit0(boolean set) {
        setContextBit(0, set);
    }

    public void setFlagBit1(boolean set) {
        setContextBit(1, set);
    }

    public void setFlagBit2(boolean set) {
        setContextBit(2, set);
    }

    public void setFlagBit3(boolean set) {
        setContextBit(3, set);
    }

    public void setFlagBit4(boolean set) {
        setContextBit(4, set);
    }

    public void setFlagBit5(boolean set) {
        setContextBit(5, set);
    }

    public void setFlagBit6(boolean set) {
        setContextBit(6, set);
    }

    public void setFlagBit7(boolean set) {
        setContextBit(7, set);
    }

    public void setFlagBit12(boolean set) {
        setContextBit(12, set);
    }

    public void setFlagBit13(boolean set) {
        setContextBit(13, set);
    }

    public void setFlagBit15(boolean set) {
        setContextBit(15, set);
    }

    private void setContextBit(int bit, boolean set) {
        if (set) {
            contextFlags |= 1 << bit;
        } else {
            contextFlags &= ~(1 << bit);
        }
    }

    /** Number of the cartridge mounting the dose was given from (TalriNia). */
    public void setMountingId(int mountingId) {
        this.mountingId = mountingId;
    }

    public int getMountingId() {
        return mountingId;
    }

    /**
     * A dose from a cartridge mounting (TalriNia) waits for the user to confirm the preparation;
     * other pens use the preparation set for the pen.
     */
    public boolean isPreparationConfirmed() {
        return mountingId == 0;
    }

    /** The pen's clock was not valid when the dose was logged. */
    public void setTimeFault(boolean timeFault) {
        this.timeFault = timeFault;
    }

    public boolean isTimeFault() {
        return timeFault;
    }

    /** Whether the record was already passed on. */
    public void setSent(boolean sent) {
        this.sent = sent;
    }

    /* Status flags of an NFC pen's dose log entry. */

    public void setBigDose(boolean bigDose) {
        this.bigDose = bigDose;
    }

    public void setSensorError(boolean sensorError) {
        this.sensorError = sensorError;
    }

    public void setWarningEol(boolean warningEol) {
        this.warningEol = warningEol;
    }

    public void setExpEndOfLife(boolean expEndOfLife) {
        this.expEndOfLife = expEndOfLife;
    }

    public void setInterruptedDose(boolean interruptedDose) {
        this.interruptedDose = interruptedDose;
    }

    public void setCrcCorrupted(boolean crcCorrupted) {
        this.crcCorrupted = crcCorrupted;
    }

    /** The injection was interrupted before the full dose was given. */
    public boolean isApplicationInterrupted() {
        return interruptedDose;
    }

    @Override
    public String toString() {
        return "DeviceRecord{sequenceNumber=" + sequenceNumber
                + ", date=" + new Date(timestamp)
                + (year > 0 ? String.format(", local=%04d-%02d-%02d %02d:%02d:%02d (zone %d, dst %d)",
                        year, month, day, hour, minute, second, zoneOffset, dstOffset) : "")
                + ", rtcStartMillis=" + rtcStartMillis
                + ", value=" + primaryValue
                + ", display=" + displayValue
                + ", unit=" + unit
                + ", state=" + injectionState
                + ", rawUnits=" + rawUnits
                + ", rawStatus=" + rawStatus
                + ", temperature=" + temperature
                + ", temperatureWarnings=" + temperatureWarningLow + '/' + temperatureWarningHigh + '/' + temperatureStatusBit2
                + ", contextFlags=0x" + Integer.toHexString(contextFlags)
                + ", mountingId=" + mountingId
                + ", timeFault=" + timeFault
                + ", sent=" + sent
                + ", nfcFlags=" + (bigDose ? "B" : "") + (sensorError ? "S" : "") + (warningEol ? "W" : "")
                + (expEndOfLife ? "E" : "") + (interruptedDose ? "I" : "") + (crcCorrupted ? "C" : "")
                + '}';
    }
}
