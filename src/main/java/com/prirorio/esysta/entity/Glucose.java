/*
 * Converts one glucose reading between a database row, ContentValues for writing, and JSON through
 * the Gson annotations. fromCursor reads the shared Item columns and then the glucose_* columns.
 * One toContentValues overload builds a row from a device-side GlucoseRecord and its Device. It
 * translates the record's mark, status and temperature enums into this class's enums, and for one
 * product it clamps out-of-range values first. The other overload writes an existing instance, and
 * its six glucose keys match those fromCursor reads. Enums are stored by name() and read back with
 * valueOf, so stored strings must equal constant names exactly.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;

import app.ble.record.GlucoseRecord;

import com.google.gson.annotations.SerializedName;

import com.google.gson.annotations.Expose;

public class Glucose extends Item {
    /**
     * status of the measurement: good value, low value, high value
     */
    public enum MeasurementStatus {
        @SerializedName("valid") VALID,
        @SerializedName("low") LOW,
        @SerializedName("high") HIGH;
    }

    /**
     * status of the temperature: good value, low value, high value, no value
     */
    public enum TemperatureStatus {
        @SerializedName("none") NONE,
        @SerializedName("valid") VALID,
        @SerializedName("low") LOW,
        @SerializedName("high") HIGH
    }

    /**
     * valid mark enum values
     */
    public enum Mark {
        /**
         * JSON uses the lower-case serialized names, but the database columns hold name(), such as
         * PREPRANDIAL. Renaming a constant would make valueOf fail on rows already stored.
         */
        @SerializedName("unmarked") UNMARKED,
        @SerializedName("fasting") FASTING,
        @SerializedName("before-meal") PREPRANDIAL,
        @SerializedName("after-meal") POSTPRANDIAL,
        @SerializedName("casual") CASUAL,
        @SerializedName("bedtime") BEDTIME,
        @SerializedName("night") NIGHT,
        @SerializedName("control-solution") CONTROL_SOLUTION;
    }

    /**
     * enumerates the different ways the value can be displayed
     */
    public enum ValueAs {
        MMOLL,          // mmol/L
        MGDL,           // mg/dL
        LOW,
        HIGH
    }

    /**
     * This field stays null until it is set. toContentValues(Glucose) calls name() on it, so it
     * must be set before writing.
     */
    @SerializedName("measurement_status")
    @Expose
    private MeasurementStatus measurementStatus;

    @SerializedName("temperature_status")
    @Expose
    private TemperatureStatus temperatureStatus;

    @SerializedName("value_mgdl")
    @Expose
    private int valueInMgdl;

    @SerializedName("value_mmoll")
    @Expose
    private float valueInMmoll;

    @Expose
    private Mark mark;

    @Expose
    @SerializedName("mark_locked")
    private boolean markLocked;

    /**
     * temperatureStatus starts as NONE so a fresh instance can be written without setting it. mark
     * and measurementStatus have no default.
     */
    public Glucose() {
        super();
        setKind(Kind.GLUCOSE);
        temperatureStatus = TemperatureStatus.NONE;
    }

    /**
     * The cursor must sit on a row that has every glucose_* column, or getColumnIndexOrThrow
     * throws. Enum columns must hold exact constant names, or valueOf throws.
     */
    public static Glucose fromCursor(Cursor cursor) {
        Glucose glucose = new Glucose();

        mapItemFromCursor(glucose, cursor);

        glucose.setValueInMgdl(getValueInMgdlFromCursor(cursor));
        glucose.setValueInMmoll(getValueInMmollFromCursor(cursor));
        glucose.setMark(getMarkFromCursor(cursor));
        // Only a stored 1 reads as locked; any other integer reads as unlocked.
        glucose.setMarkLocked(cursor.getInt(cursor.getColumnIndexOrThrow("glucose_mark_locked")) == 1 ? true : false);
        glucose.setMeasurementStatus(getMeasurementStatusFromCursor(cursor));
        glucose.setTemperatureStatus(TemperatureStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("glucose_temperature_status"))));

        return glucose;
    }

    public static MeasurementStatus getMeasurementStatusFromCursor(Cursor cursor) {
        return MeasurementStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("glucose_measurement_status")));
    }

    public static Mark getMarkFromCursor(Cursor cursor) {
        return Mark.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("glucose_mark")));
    }

    public static int getValueInMgdlFromCursor(Cursor cursor) { return cursor.getInt(cursor.getColumnIndexOrThrow("glucose_value_mgdl")); }

    public static float getValueInMmollFromCursor(Cursor cursor) { return cursor.getFloat(cursor.getColumnIndexOrThrow("glucose_value_mmoll")); }

    /**
     * clamps out-of-range beurer gl50 values and sets the matching low/high status
     * @param glucoseRecord
     */
    private static void setBeurerGL50MeasurementStatus(GlucoseRecord glucoseRecord) {
        // The record is changed in place, so the caller's object carries the clamp. For example, a
        // reading of 15 becomes 0 mg/dL and 0 mmol/L with status LOW, and 700 becomes 630 and 35
        // with status HIGH. Values from 20 to 630 inclusive, and their status, are left alone.
        if(glucoseRecord.getValueInMgdl() < 20) {
            // out of low limit
            glucoseRecord.setValueInMgdl(0);
            glucoseRecord.setValueInMmoll(0f);
            glucoseRecord.setStatus(GlucoseRecord.Status.LOW);
        } else if(glucoseRecord.getValueInMgdl() > 630) {
            // out of high limit
            glucoseRecord.setValueInMgdl(630);
            glucoseRecord.setValueInMmoll(35f);
            glucoseRecord.setStatus(GlucoseRecord.Status.HIGH);
        }
    }

    /**
     * The clamp runs before any value is read, so the stored values and status already reflect it.
     * This overload skips mapItemToContentValues and writes kind, event date, sequence number and
     * device columns itself.
     */
    public static ContentValues toContentValues(Device device, GlucoseRecord glucose) {
        if(device.getProduct() == Device.Product.BEURER_GL_50_EVO) setBeurerGL50MeasurementStatus(glucose);

        ContentValues values = new ContentValues();

        values.put("kind", Item.Kind.GLUCOSE.name());
        values.put("ble_sequence_number", glucose.getSequenceNumber());
        values.put("event_date", glucose.getDate());

        values.put("glucose_value_mgdl", glucose.getValueInMgdl());
        values.put("glucose_value_mmoll", glucose.getValueInMmoll());
        values.put("glucose_mark", toMark(glucose.getMarkType(), glucose.getStatus()).name());
        values.put("glucose_mark_locked", glucose.isMarkLocked());
        // A record with status CONTROL_SOLUTION is stored with mark CONTROL_SOLUTION and
        // measurement status VALID, because toMeasurementStatus treats that status as valid.
        values.put("glucose_measurement_status", toMeasurementStatus(glucose.getStatus()).name());
        values.put("glucose_temperature_status", toTemperatureStatus(glucose.getTemperatureState()).name());

        values.put("ble_sequence_number", glucose.getSequenceNumber());
        values.put("device_product", device.getProduct().name());
        values.put("device_kind", device.getKind().name());
        values.put("device_type", device.getType().name());
        values.put("device_address", device.getAddress());
        values.put("device_name", device.getName());
        values.put("device_manufacturer", device.getManufacturer());
        values.put("device_model", device.getModel());
        values.put("device_serial_number", device.getSerialNumber());
        values.put("device_firmware_revision", device.getFirmwareRevision());
        values.put("device_hardware_revision", device.getHardwareRevision());

        return values;
    }

    /**
     * Calls name() on mark, measurementStatus and temperatureStatus, so all three must be
     * non-null.
     */
    public static ContentValues toContentValues(Glucose glucose) {
        ContentValues values = new ContentValues();
        mapItemToContentValues(glucose, values);

        values.put("glucose_value_mgdl", glucose.getValueInMgdl());
        values.put("glucose_value_mmoll", glucose.getValueInMmoll());
        values.put("glucose_mark", glucose.getMark().name());
        values.put("glucose_mark_locked", glucose.isMarkLocked());
        values.put("glucose_measurement_status", glucose.getMeasurementStatus().name());
        values.put("glucose_temperature_status", glucose.getTemperatureStatus().name());

        return values;
    }

    /**
     * The status is checked first, so a control-solution reading gets CONTROL_SOLUTION whatever
     * its mark type. Unlisted mark types and null fall through to UNMARKED, and NIGHT is never
     * returned here.
     */
    private static Mark toMark(GlucoseRecord.MarkType markType, GlucoseRecord.Status status) {
        if(GlucoseRecord.Status.CONTROL_SOLUTION == status) {
            return Mark.CONTROL_SOLUTION;
        } else if(GlucoseRecord.MarkType.PREPRANDIAL == markType) {
            return Mark.PREPRANDIAL;
        } else if(GlucoseRecord.MarkType.POSTPRANDIAL == markType) {
            return Mark.POSTPRANDIAL;
        } else if(GlucoseRecord.MarkType.FASTING == markType) {
            return Mark.FASTING;
        } else if(GlucoseRecord.MarkType.CASUAL == markType) {
            return Mark.CASUAL;
        } else if(GlucoseRecord.MarkType.BEDTIME == markType) {
            return Mark.BEDTIME;
        }

        return Mark.UNMARKED;
    }

    private static MeasurementStatus toMeasurementStatus(GlucoseRecord.Status status) {
        if(GlucoseRecord.Status.LOW == status) {
            return MeasurementStatus.LOW;
        } else if(GlucoseRecord.Status.HIGH == status) {
            return MeasurementStatus.HIGH;
        }
        // any other status counts as valid
        return MeasurementStatus.VALID;
    }

    /**
     * A null or unlisted temperature state maps to NONE.
     */
    private static TemperatureStatus toTemperatureStatus(GlucoseRecord.TemperatureState temperatureState) {
        if(GlucoseRecord.TemperatureState.VALID == temperatureState) {
            return TemperatureStatus.VALID;
        } else if(GlucoseRecord.TemperatureState.LOW == temperatureState) {
            return TemperatureStatus.LOW;
        } else if(GlucoseRecord.TemperatureState.HIGH == temperatureState) {
            return TemperatureStatus.HIGH;
        }
        return TemperatureStatus.NONE;
    }

    public Mark getMark() { return mark; }

    public MeasurementStatus getMeasurementStatus() { return measurementStatus; }

    public TemperatureStatus getTemperatureStatus() { return temperatureStatus; }

    public int getValueInMgdl() { return valueInMgdl; }

    public float getValueInMmoll() { return valueInMmoll; }

    public boolean isMarkLocked() {
        return markLocked;
    }

    public void setMark(Mark mark) { this.mark = mark; }

    public void setMarkLocked(boolean markLocked) {
        this.markLocked = markLocked;
    }

    public void setMeasurementStatus(MeasurementStatus measurementStatus) { this.measurementStatus = measurementStatus; }

    public void setTemperatureStatus(TemperatureStatus temperatureStatus) { this.temperatureStatus = temperatureStatus; }

    /**
     * The mg/dL and mmol/L setters are independent: setting one never converts or updates the
     * other.
     */
    public void setValueInMgdl(int valueInMgdl) { this.valueInMgdl = valueInMgdl; }

    public void setValueInMmoll(float valueInMmoll) { this.valueInMmoll = valueInMmoll; }
}
