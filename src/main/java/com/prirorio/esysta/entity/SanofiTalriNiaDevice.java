/*
 * Holds one device record in three forms: JSON through the Gson-annotated fields, a database row
 * read by fromCursor, and ContentValues built by toContentValues for writing back. The cursor and
 * ContentValues paths use the same fifteen column names, so a record written by toContentValues
 * can be read back by fromCursor. Column and JSON names match except for the two event fields,
 * which are stored under names ending in _duid. deviceId and deviceStatus carry no @Expose or
 * @SerializedName and appear only in the database forms.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SanofiTalriNiaDevice implements Serializable {
    @Expose
    @SerializedName("software_revision")
    protected String softwareRevision;

    @Expose
    @SerializedName("hardware_serial_number")
    protected String hardwareSerialNumber;

    @Expose
    @SerializedName("registration_key")
    protected String registrationKey;

    @Expose
    @SerializedName("registration_id")
    protected long registrationId;

    @Expose
    @SerializedName("rtc_id")
    protected int rtcId;

    @Expose
    @SerializedName("unique_identifier")
    protected String uniqueIdentifier;

    @Expose
    @SerializedName("resolvable_unique_identifier")
    protected long resolvableUniqueIdentifier;

    @Expose
    @SerializedName("unique_identifier_masquerade_key")
    protected String uniqueIdentifierMasqueradeKey;

    @Expose
    @SerializedName("time_offset")
    protected long timeOffset;

    @Expose
    @SerializedName("session_seed")
    protected String sessionSeed;

    @Expose
    @SerializedName("mounting_id")
    protected int mountingId;

    /**
     * Starts at -1 when the object is built with the constructor; fromCursor and setLastErrorEvent
     * overwrite it, so -1 remains only when neither is used.
     */
    @Expose
    @SerializedName("last_error_event")
    protected int lastErrorEvent = -1;

    /**
     * Same -1 starting value as lastErrorEvent, replaced in the same ways.
     */
    @Expose
    @SerializedName("last_trace_event")
    protected int lastTraceEvent = -1;

    /**
     * Database-only key with no Gson annotation; fromCursor fills it through
     * getDeviceIdFromCursor, which reads an int and widens it to long.
     */
    protected long deviceId;

    /**
     * Boxed so it can be null; it stays null until setDeviceStatus or fromCursor sets it, and
     * setDeviceStatus takes a primitive int, so it cannot be put back to null.
     */
    protected Integer deviceStatus;

    /**
     * Reads the row the cursor is positioned on; getColumnIndexOrThrow throws
     * IllegalArgumentException when the result has no device_id column.
     */
    public static int getDeviceIdFromCursor(Cursor cur) {
        return cur.getInt(cur.getColumnIndexOrThrow("device_id"));
    }

    /**
     * Same lookup as getDeviceIdFromCursor but for mounting_id; fromCursor uses it for the
     * mountingId field.
     */
    public static int getMountingIdFromCursor(Cursor cur) {
        return cur.getInt(cur.getColumnIndexOrThrow("mounting_id"));
    }

    /**
     * Maps the record from {@link Cursor} to {@link SanofiTalriNiaDevice}
     *
     * @param cur {@link Cursor} that contains a record
     * @return {@link SanofiTalriNiaDevice} with data from the cursor
     */
    public static SanofiTalriNiaDevice fromCursor(Cursor cur) {
        // Every column is looked up with getColumnIndexOrThrow, so the query must select all
        // fifteen columns or the mapping stops with IllegalArgumentException; the cursor must
        // already be moved onto a row.
        SanofiTalriNiaDevice device = new SanofiTalriNiaDevice();
        device.setDeviceId(SanofiTalriNiaDevice.getDeviceIdFromCursor(cur));
        device.setSoftwareRevision(cur.getString(cur.getColumnIndexOrThrow("software_revision")));
        device.setHardwareSerialNumber(cur.getString(cur.getColumnIndexOrThrow("hardware_serial_number")));
        device.setRegistrationKey(cur.getString(cur.getColumnIndexOrThrow("registration_key")));
        device.setRegistrationId(cur.getLong(cur.getColumnIndexOrThrow("registration_id")));
        device.setRtcId(cur.getInt(cur.getColumnIndexOrThrow("rtc_id")));
        device.setUniqueIdentifier(cur.getString(cur.getColumnIndexOrThrow("unique_identifier")));
        device.setResolvableUniqueIdentifier(cur.getLong(cur.getColumnIndexOrThrow("resolvable_unique_identifier")));
        device.setUniqueIdentifierMasqueradeKey(cur.getString(cur.getColumnIndexOrThrow("unique_identifier_masquerade_key")));
        device.setTimeOffset(cur.getLong(cur.getColumnIndexOrThrow("time_offset")));
        device.setSessionSeed(cur.getString(cur.getColumnIndexOrThrow("session_seed")));
        device.setMountingId(SanofiTalriNiaDevice.getMountingIdFromCursor(cur));
        // The column is last_error_event_duid while the JSON key is last_error_event, so renaming
        // either side must keep this line and toContentValues in step.
        device.setLastErrorEvent(cur.getInt(cur.getColumnIndexOrThrow("last_error_event_duid")));
        device.setLastTraceEvent(cur.getInt(cur.getColumnIndexOrThrow("last_trace_event_duid")));
        // Reading with getInt sets deviceStatus to a non-null value for every record that comes
        // from a cursor.
        device.setDeviceStatus(cur.getInt(cur.getColumnIndexOrThrow("device_status")));
        return device;
    }

    /**
     * Maps the record {@link SanofiTalriNiaDevice} to {@link ContentValues}
     *
     * @param smartDevice {@link SanofiTalriNiaDevice} with data
     * @return {@link ContentValues} with mapped data
     */
    public static ContentValues toContentValues(SanofiTalriNiaDevice smartDevice) {
        // Writes the same fifteen keys that fromCursor reads, with deviceId under device_id, so
        // this map and fromCursor must change together.
        ContentValues values = new ContentValues();
        values.put("device_id", smartDevice.getDeviceId());
        values.put("software_revision", smartDevice.getSoftwareRevision());
        values.put("hardware_serial_number", smartDevice.getHardwareSerialNumber());
        values.put("registration_key", smartDevice.getRegistrationKey());
        values.put("registration_id", smartDevice.getRegistrationId());
        values.put("rtc_id", smartDevice.getRtcId());
        values.put("unique_identifier", smartDevice.getUniqueIdentifier());
        values.put("resolvable_unique_identifier", smartDevice.getResolvableUniqueIdentifier());
        values.put("unique_identifier_masquerade_key", smartDevice.getUniqueIdentifierMasqueradeKey());
        values.put("time_offset", smartDevice.getTimeOffset());
        values.put("session_seed", smartDevice.getSessionSeed());
        values.put("mounting_id", smartDevice.getMountingId());
        // Uses the _duid column names that fromCursor reads, not the JSON keys of the fields.
        values.put("last_error_event_duid", smartDevice.getLastErrorEvent());
        values.put("last_trace_event_duid", smartDevice.getLastTraceEvent());
        // deviceStatus is an Integer; for an object whose status was never set, this puts a null
        // value under device_status.
        values.put("device_status", smartDevice.getDeviceStatus());
        return values;
    }

    public long getDeviceId() {
        return deviceId;
    }

    /**
     * Returns null until setDeviceStatus or fromCursor has run.
     */
    public Integer getDeviceStatus() {
        return deviceStatus;
    }

    public String getHardwareSerialNumber() {
        return hardwareSerialNumber;
    }

    public int getLastErrorEvent() {
        return lastErrorEvent;
    }

    public int getLastTraceEvent() {
        return lastTraceEvent;
    }

    public int getMountingId() {
        return mountingId;
    }

    public long getRegistrationId() {
        return registrationId;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public long getResolvableUniqueIdentifier() {
        return resolvableUniqueIdentifier;
    }

    public int getRtcId() {
        return rtcId;
    }

    public String getSessionSeed() {
        return sessionSeed;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public String getUniqueIdentifierMasqueradeKey() {
        return uniqueIdentifierMasqueradeKey;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The int is autoboxed into the Integer field.
     */
    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setHardwareSerialNumber(String hardwareSerialNumber) {
        this.hardwareSerialNumber = hardwareSerialNumber;
    }

    /**
     * Replaces the -1 starting value.
     */
    public void setLastErrorEvent(int lastErrorEvent) {
        this.lastErrorEvent = lastErrorEvent;
    }

    public void setLastTraceEvent(int lastTraceEvent) {
        this.lastTraceEvent = lastTraceEvent;
    }

    public void setMountingId(int mountingId) {
        this.mountingId = mountingId;
    }

    public void setRegistrationId(long registrationId) {
        this.registrationId = registrationId;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public void setResolvableUniqueIdentifier(long resolvableUniqueIdentifier) {
        this.resolvableUniqueIdentifier = resolvableUniqueIdentifier;
    }

    public void setRtcId(int rtcId) {
        this.rtcId = rtcId;
    }

    public void setSessionSeed(String sessionSeed) {
        this.sessionSeed = sessionSeed;
    }

    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public void setUniqueIdentifierMasqueradeKey(String uniqueIdentifierMasqueradeKey) {
        this.uniqueIdentifierMasqueradeKey = uniqueIdentifierMasqueradeKey;
    }

    @Override
    public String toString() {
        // Builds a one-line description from fourteen fields, every field except deviceStatus;
        // unset string fields print as null.
        return "SanofiTalriNiaDevice{" +
                "deviceId='" + deviceId +
                "'softwareRevision='" + softwareRevision + '\'' +
                ", hardwareSerialNumber='" + hardwareSerialNumber + '\'' +
                ", registrationKey='" + registrationKey + '\'' +
                ", registrationId=" + registrationId +
                ", rtcId=" + rtcId +
                ", uniqueIdentifier=" + uniqueIdentifier +
                ", resolvableUniqueIdentifier=" + resolvableUniqueIdentifier +
                ", uniqueIdentifierMasqueradeKey='" + uniqueIdentifierMasqueradeKey + '\'' +
                ", timeOffset=" + timeOffset +
                "', sessionSeed=" + sessionSeed +
                "', mountingId=" + mountingId +
                "', lastErrorEvent=" + lastErrorEvent +
                "', lastTraceEvent=" + lastTraceEvent +
                '\'' +
                '}';
    }
}
