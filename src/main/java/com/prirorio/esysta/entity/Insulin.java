/*
 * Holds one insulin dose event and converts it between a database row, ContentValues and JSON
 * through the Gson annotations. fromCursor reads the shared Item columns and then the insulin_*
 * and device columns. It checks nullable columns with isNull so that absent values stay null.
 * toContentValues(Device, DeviceRecord) builds a row from a device record, taking color,
 * preparation, type and dose per increment from the Device and the rest from the record.
 * toContentValues(Insulin) writes an existing instance and derives device_unique_id from a
 * TALRINIA device's serial. Enums are stored by name() and read back with valueOf.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;

import app.ble.record.DeviceRecord;

import com.google.gson.annotations.SerializedName;

import com.google.gson.annotations.Expose;

public class Insulin extends Item {
    /**
     * The insulin_color column stores name(), for example PALM_TREE, while JSON uses the
     * lower-case serialized name, "palm_tree".
     */
    public enum Color {
        @SerializedName("none") NONE,
        @SerializedName("green") GREEN,
        @SerializedName("yellow") YELLOW,
        @SerializedName("red") RED,
        @SerializedName("blue") BLUE,
        @SerializedName("silver") SILVER,
        @SerializedName("turquoise") TURQUOISE,
        @SerializedName("palm_tree") PALM_TREE,
        @SerializedName("camel_red") CAMEL_RED,
        @SerializedName("cosmic_cobalt") COSMIC_COBALT,
        @SerializedName("pompadour") POMPADOUR,
        @SerializedName("burning_coals") BURNING_COALS,
        @SerializedName("old_prune") OLD_PRUNE,
        @SerializedName("white") WHITE,
        @SerializedName("black") BLACK,
        @SerializedName("grey") GREY
    }

    public enum Type {
        @SerializedName("rapid") RAPID,
        @SerializedName("basal") BASAL,
        @SerializedName("mixed") MIXED,
        @SerializedName("none") NONE
    }

    public enum Aeration {
        @SerializedName("none") NONE,
        @SerializedName("auto") AUTO,
        @SerializedName("manually") MANUALLY
    }

    /**
     * value is boxed so that "no value" can be null. fromCursor leaves it null for a NULL column,
     * and toContentValues(Insulin) then omits the key.
     */
    @Expose
    private Float value;

    /**
     * rawIncrements is nullable. getRawIncrementsFromCursor returns null for a NULL column, and
     * both toContentValues overloads put the value even when it is null.
     */
    @Expose
    @SerializedName("raw_increments")
    private Float rawIncrements;

    @Expose
    private Aeration aeration;

    @Expose
    @SerializedName("aeration_locked")
    private boolean aerationLocked;

    @Expose
    private Color color;

    @Expose
    @SerializedName("insulin")
    private String preparation;

    @Expose
    @SerializedName("insulin_confirmed")
    private boolean preparationConfirmed;

    @Expose
    private Type type;

    /**
     * temperatureValue is nullable and is handled like value: skipped on read when the column is
     * NULL, and omitted on write when null.
     */
    @Expose
    @SerializedName("temperature")
    private Float temperatureValue;

    @Expose
    @SerializedName("talrinia_mounting_id")
    private int mountingId;

    @Expose
    @SerializedName("dose_per_increment")
    private Float dosePerIncrement;

    @Expose
    @SerializedName("carpule_change")
    private boolean carpuleChange;

    @Expose
    @SerializedName("application_interrupted")
    private boolean applicationInterrupted;

    @Expose
    @SerializedName("time_fault")
    private boolean timeFault;

    @Expose
    @SerializedName("temperature_warning_high")
    private boolean temperatureWarningHigh;

    @Expose
    @SerializedName("temperature_warning_low")
    private boolean temperatureWarningLow;

    /**
     * This field is filled only from the device_unique_id column in fromCursor.
     * toContentValues(Insulin) never writes it back and derives that column from the device serial
     * instead.
     */
    private String deviceUniqueId;

    /**
     * Read only when the column is non-NULL, but toContentValues(Insulin) writes it even when
     * null.
     */
    @Expose
    @SerializedName("device_registration_id")
    private Long deviceRegistrationId;

    /**
     * dosePerIncrement defaults to 1 until fromCursor or a caller overrides it. color, type and
     * aeration start null, and toContentValues(Insulin) calls name() on all three.
     */
    public Insulin() {
        super();
        setKind(Item.Kind.INSULIN);
        setDosePerIncrement(1f);
    }

    /**
     * Item columns are mapped first, then the insulin columns. Integer flag columns count as true
     * only when they hold 1. Every named column must exist, even where its value may be NULL, or
     * getColumnIndexOrThrow throws. Enum columns that hold anything but an exact constant name
     * make valueOf throw.
     */
    public static Insulin fromCursor(Cursor cursor) {
        Insulin insulin = new Insulin();

        mapItemFromCursor(insulin, cursor);

        // isNull is checked first so that a NULL column leaves value null instead of turning it
        // into a number.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("insulin_value"))) {
            insulin.setValue(getValueFromCursor(cursor));
        }

        insulin.setColor(getColorFromCursor(cursor));
        insulin.setPreparation(getNameFromCursor(cursor));
        insulin.setType(getPreparationTypeFromCursor(cursor));
        insulin.setAeration(getAerationFromCursor(cursor));
        insulin.setAerationLocked(cursor.getInt(cursor.getColumnIndexOrThrow("insulin_aeration_locked")) == 1);
        insulin.setValueManuallyChanged(cursor.getInt(cursor.getColumnIndexOrThrow("value_manually_changed")) == 1);
        insulin.setPreparationConfirmed(getPreparationConfirmationFromCursor(cursor));
        insulin.setMountingId(cursor.getInt(cursor.getColumnIndexOrThrow("insulin_mounting_id")));
        insulin.setRawIncrements(getRawIncrementsFromCursor(cursor));
        // This replaces the constructor's default of 1 with the stored dose per increment.
        insulin.setDosePerIncrement(cursor.getFloat(cursor.getColumnIndexOrThrow("insulin_dose_per_increment")));
        insulin.setTimeFault(cursor.getInt(cursor.getColumnIndexOrThrow("insulin_time_fault")) == 1);
        insulin.setTemperatureWarningHigh(cursor.getInt(cursor.getColumnIndexOrThrow("insulin_temperature_warning_high")) == 1);
        insulin.setTemperatureWarningLow(cursor.getInt(cursor.getColumnIndexOrThrow("insulin_temperature_warning_low")) == 1);

        if (!cursor.isNull(cursor.getColumnIndexOrThrow("insulin_temperature_value"))) {
            insulin.setTemperatureValue(cursor.getFloat(cursor.getColumnIndexOrThrow("insulin_temperature_value")));
        }

        insulin.setCarpuleChange(cursor.getInt(cursor.getColumnIndexOrThrow("insulin_carpule_change")) == 1);
        insulin.setApplicationInterrupted(getApplicationInterruptedFromCursor(cursor));

        // A NULL id leaves deviceUniqueId null, which is the state for any non-TALRINIA device or
        // any serial toContentValues could not split.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("device_unique_id"))) {
            insulin.setDeviceUniqueId(getDeviceUniqueIdFromCursor(cursor));
        }

        if (!cursor.isNull(cursor.getColumnIndexOrThrow("device_registration_id"))) {
            insulin.setDeviceRegistrationId(cursor.getLong(cursor.getColumnIndexOrThrow("device_registration_id")));
        }

        return insulin;
    }

    public static Aeration getAerationFromCursor(Cursor cursor) {
        return Aeration.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("insulin_aeration")));
    }

    public static boolean getApplicationInterruptedFromCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("insulin_application_interrupted")) == 1;
    }

    public static Color getColorFromCursor(Cursor cursor) {
        return Color.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("insulin_color")));
    }

    public static String getDeviceUniqueIdFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("device_unique_id"));
    }

    public static String getNameFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("insulin_preparation"));
    }

    public static boolean getPreparationConfirmationFromCursor(Cursor cursor) {
        return (cursor.getInt(cursor.getColumnIndexOrThrow("insulin_preparation_confirmed")) == 1);
    }

    public static Type getPreparationTypeFromCursor(Cursor cursor) {
        return Type.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("insulin_type")));
    }

    /**
     * Returns null rather than a number when the column is NULL. This is what makes rawIncrements
     * nullable on read.
     */
    public static Float getRawIncrementsFromCursor(Cursor cursor) {
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("insulin_raw_increments"))) {
            return cursor.getFloat(cursor.getColumnIndexOrThrow("insulin_raw_increments"));
        }
        return null;
    }

    /**
     * Has no NULL guard of its own; fromCursor checks isNull before calling it.
     */
    public static float getValueFromCursor(Cursor cursor) {
        return cursor.getFloat(cursor.getColumnIndexOrThrow("insulin_value"));
    }

    /**
     * REGULAR_INJECTION maps to NONE and PRIMING_USER to MANUALLY. The five listed priming kinds
     * map to AUTO, and anything else, including null, falls back to NONE.
     */
    private static Aeration toAeration(DeviceRecord.AerationType aerationType) {
        if (DeviceRecord.AerationType.REGULAR_INJECTION == aerationType) {
            return Aeration.NONE;
        } else if ((DeviceRecord.AerationType.PRIMING_USER == aerationType)) {
            return Aeration.MANUALLY;
        } else if ((DeviceRecord.AerationType.PRIMING_POWER_UP == aerationType)
            || (DeviceRecord.AerationType.PRIMING_CANNULA_CHANGED == aerationType)
            || (DeviceRecord.AerationType.PRIMING_CARPULE_CHANGED == aerationType)
            || (DeviceRecord.AerationType.PRIMING_DEVICE_STATE == aerationType)
            || (DeviceRecord.AerationType.PRIMING_AUTO == aerationType)) {
            return Aeration.AUTO;
        }
        return Aeration.NONE;
    }

    /**
     * Skips mapItemToContentValues and writes kind, event date, sequence number and device columns
     * directly. Color, preparation, type and dose per increment come from the Device, so the
     * device's insulin color and type must be set before name() is called. Neither
     * device_registration_id nor device_unique_id is written here.
     */
    public static ContentValues toContentValues(Device device, DeviceRecord insulin) {
        ContentValues values = new ContentValues();

        values.put("kind", Item.Kind.INSULIN.name());
        values.put("event_date", insulin.getDate());
        values.put("insulin_value", insulin.getValue());
        values.put("insulin_color", device.getInsulinColor().name());
        values.put("insulin_preparation", device.getInsulinPreparation());
        values.put("value_manually_changed", insulin.isValueManuallyChanged());
        values.put("insulin_preparation_confirmed", insulin.isPreparationConfirmed());
        values.put("insulin_type", device.getInsulinType().name());
        values.put("insulin_dose_per_increment", device.getInsulinDosePerIncrement());
        // The device's priming reason is reduced to the three Aeration values by toAeration.
        values.put("insulin_aeration", toAeration(insulin.getAerationType()).name());
        values.put("insulin_aeration_locked", insulin.isAerationLocked());
        values.put("insulin_mounting_id", insulin.getMountingId());
        values.put("insulin_raw_increments", insulin.getRawIncrements());
        values.put("insulin_time_fault", insulin.isTimeFault());
        values.put("insulin_temperature_warning_low", insulin.isTemperatureWarningLow());
        values.put("insulin_temperature_warning_high", insulin.isTemperatureWarningHigh());
        values.put("insulin_temperature_value", insulin.getTemperatureValue());
        values.put("insulin_carpule_change", insulin.isCarpuleChange());
        values.put("insulin_application_interrupted", insulin.isApplicationInterrupted());

        values.put("ble_sequence_number", insulin.getSequenceNumber());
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
     * Writes the Item columns first, then the insulin columns. color, type and aeration must be
     * non-null because name() is called on each.
     */
    public static ContentValues toContentValues(Insulin insulin) {
        ContentValues values = new ContentValues();
        mapItemToContentValues(insulin, values);

        Float value = insulin.getValue();
        // A null value leaves the key out rather than writing NULL. An update built from these
        // values therefore keeps whatever the column already holds.
        if(null != value) values.put("insulin_value", value);

        values.put("insulin_color", insulin.getColor().name());
        values.put("insulin_preparation", insulin.getPreparation());
        values.put("insulin_preparation_confirmed", insulin.getPreparationConfirmed());
        values.put("insulin_type", insulin.getType().name());
        values.put("insulin_dose_per_increment", insulin.getDosePerIncrement());
        values.put("insulin_aeration", insulin.getAeration().name());
        values.put("insulin_aeration_locked", insulin.getAerationLocked());
        values.put("insulin_mounting_id", insulin.getMountingId());
        // Unlike value and temperature, raw increments are put even when null, which writes NULL.
        values.put("insulin_raw_increments", insulin.getRawIncrements());
        values.put("insulin_time_fault", insulin.isTimeFault());
        values.put("insulin_temperature_warning_low", insulin.isTemperatureWarningLow());
        values.put("insulin_temperature_warning_high", insulin.isTemperatureWarningHigh());

        Float temp = insulin.getTemperatureValue();
        if(null != temp) values.put("insulin_temperature_value", temp);

        values.put("insulin_carpule_change", insulin.isCarpuleChange());
        values.put("insulin_application_interrupted", insulin.isApplicationInterrupted());

        // Written unconditionally, so a null id writes NULL.
        values.put("device_registration_id", insulin.getDeviceRegistrationId());

        // The unique id is derived only for TALRINIA devices that have a serial. Other products,
        // or a missing serial, leave device_unique_id out.
        Device device = insulin.getDevice();
        if(null != device) {
            Device.Product product = device.getProduct();
            if ((null != product) && Device.Product.TALRINIA.equals(product)) {
                String serial = device.getSerialNumber();
                if (null != serial) {
                    // unique id is the part of the third dot-separated segment before the first dash
                    String splits[] = serial.split("\\.");
                    if (splits.length >= 3) {
                        String uniqueId = splits[2].split("-")[0];
                        values.put("device_unique_id", uniqueId);
                    }
                }
            }
        }

        return values;
    }

    public Aeration getAeration() {
        return aeration;
    }

    public boolean getAerationLocked() {
        return aerationLocked;
    }

    public Color getColor() {
        return color;
    }

    public Long getDeviceRegistrationId() { return deviceRegistrationId; }

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public Float getDosePerIncrement() {
        return dosePerIncrement;
    }

    public int getMountingId() {
        return mountingId;
    }

    public String getPreparation() {
        return preparation;
    }

    public boolean getPreparationConfirmed() {
        return preparationConfirmed;
    }

    public Float getRawIncrements() {
        return rawIncrements;
    }

    public Float getTemperatureValue() {
        return temperatureValue;
    }

    public Type getType() {
        return type;
    }

    public Float getValue() {
        return value;
    }

    public boolean isApplicationInterrupted() {
        return applicationInterrupted;
    }

    public boolean isCarpuleChange() {
        return carpuleChange;
    }

    public boolean isTemperatureWarningHigh() {
        return temperatureWarningHigh;
    }

    public boolean isTemperatureWarningLow() {
        return temperatureWarningLow;
    }

    public boolean isTimeFault() {
        return timeFault;
    }

    public void setAeration(Aeration aeration) {
        this.aeration = aeration;
    }

    public void setAerationLocked(boolean aerationLocked) {
        this.aerationLocked = aerationLocked;
    }

    public void setApplicationInterrupted(boolean applicationInterrupted) {
        this.applicationInterrupted = applicationInterrupted;
    }

    public void setCarpuleChange(boolean carpuleChange) {
        this.carpuleChange = carpuleChange;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setDeviceRegistrationId(Long deviceRegistrationId) {this.deviceRegistrationId = deviceRegistrationId; }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
    }

    public void setDosePerIncrement(Float dosePerIncrement) {
        this.dosePerIncrement = dosePerIncrement;
    }

    public void setMountingId(int mountingId) {
        this.mountingId = mountingId;
    }

    public void setPreparation(String preparation) {
        this.preparation = preparation;
    }

    public void setPreparationConfirmed(boolean preparationConfirmed) {
        this.preparationConfirmed = preparationConfirmed;
    }

    public void setRawIncrements(Float rawIncrements) {
        this.rawIncrements = rawIncrements;
    }

    public void setTemperatureValue(Float temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public void setTemperatureWarningHigh(boolean temperatureWarningHigh) {
        this.temperatureWarningHigh = temperatureWarningHigh;
    }

    public void setTemperatureWarningLow(boolean temperatureWarningLow) {
        this.temperatureWarningLow = temperatureWarningLow;
    }

    public void setTimeFault(boolean timeFault) {
        this.timeFault = timeFault;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Takes a primitive float and boxes it, so this setter cannot reset value to null.
     */
    public void setValue(float value) {
        this.value = value;
    }

    /**
     * Nothing inherited from Item appears in the string, and nullable fields print as null.
     */
    @Override
    public String toString() {
        return "Insulin{" +
                "value=" + value +
                ", color=" + color +
                ", preparation='" + preparation + '\'' +
                ", preparationConfirmed=" + preparationConfirmed +
                ", type=" + type +
                ", dosePerIncrement=" + dosePerIncrement +
                ", aeration=" + aeration +
                ", aerationLocked=" + aerationLocked +
                ", timeFault=" + timeFault +
                ", temperatureWarningLow=" + temperatureWarningLow +
                ", temperatureWarningHigh=" + temperatureWarningHigh +
                ", temperatureValue=" + temperatureValue +
                ", carpuleChange=" + carpuleChange +
                ", mountingId=" + mountingId +
                ", rawIncrements=" + rawIncrements +
                ", deviceUniqueId=" + deviceUniqueId +
                ", deviceRegistrationId=" + deviceRegistrationId +
                '}';
    }
}
