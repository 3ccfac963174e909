/*
 * Maps one record, of the kinds in the Kind enum, between three forms: the Java object, a database
 * row read through a Cursor or written through ContentValues, and JSON via Gson's @Expose and
 * @SerializedName fields. fromCursor and mapItemFromCursor fill an item from the cursor's current
 * row, and mapItemToContentValues writes the same columns back. The date fields are kept in whole
 * seconds inside the object, while every date getter and setter uses milliseconds. The database
 * therefore holds dates as multiples of 1000 ms. Natural ordering puts the newest persist date
 * first.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class Item implements Comparable<Item> {

    private long id;

    private RestMethod restMethod;

    private TransferState transferState;

    private Kind kind;

    @com.google.gson.annotations.Expose
    @SerializedName("cloud_id")
    private String cloudId;

    @com.google.gson.annotations.Expose
    private String uuid;

    /**
     * Holds whole seconds despite the name: setEventDateTimeInMillis divides by 1000 and the
     * getter multiplies back, so sub-second parts are lost (1500 ms in, 1000 ms out). The persist,
     * client-create and client-modify dates follow the same rule.
     */
    @com.google.gson.annotations.Expose
    @SerializedName("event_datetime")
    private long eventDateTimeInMillis;

    /**
     * Boxed so an unset persist date stays null. mapItemToContentValues skips it then, but
     * getPersistDateTimeInMillis unboxes it and so needs it set.
     */
    @com.google.gson.annotations.Expose
    @SerializedName("persist_datetime")
    private Long persistDateTimeInMillis;

    @com.google.gson.annotations.Expose
    @SerializedName("client_creation_datetime")
    private Long clientCreateDateTimeInMillis;

    @com.google.gson.annotations.Expose
    @SerializedName("client_modified_datetime")
    private Long clientModifyDateTimeInMillis;

    /**
     * Unlike the date fields, this value is stored and returned unscaled.
     */
    @com.google.gson.annotations.Expose
    @SerializedName("time_since_rtc_start_ms")
    private long timeSinceRtcStartInMillis;

    @com.google.gson.annotations.Expose
    private boolean deleted;

    @com.google.gson.annotations.Expose
    private boolean locked;

    @com.google.gson.annotations.Expose
    private String comment;

    @com.google.gson.annotations.Expose
    @SerializedName("ble_sequence_number")
    private Long bleSequenceNumber;

    @com.google.gson.annotations.Expose
    @SerializedName("value_manually_changed")
    private boolean valueManuallyChanged;

    @com.google.gson.annotations.Expose
    @SerializedName("device")
    private Device device;

    /**
     * The cursor must already be on a row that has every column mapItemFromCursor asks for,
     * because getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
     */
    public static Item fromCursor(final Cursor cursor) {
        Item item = new Item();
        Item.mapItemFromCursor(item, cursor);
        return item;
    }

    /**
     * Writes into the caller's ContentValues under the table's column names. Dates go out in
     * milliseconds through the getters, and enums go out by name() so mapItemFromCursor can
     * restore them with valueOf.
     */
    static void mapItemToContentValues(Item item, ContentValues contentValues) {
        Item.RestMethod restMethod = item.getRestMethod();
        // A null rest method or transfer state leaves its key out entirely, so these values do not
        // touch that column.
        if (restMethod != null) {
            contentValues.put("rest_method", restMethod.name());
        }

        Item.TransferState transferState = item.getTransferState();
        if (transferState != null) {
            contentValues.put("transfer_state", transferState.name());
        }

        // Unlike the two enums above, kind must be non-null here, or name() throws.
        contentValues.put("kind", item.getKind().name());
        contentValues.put("cloud_id", item.getCloudId());
        contentValues.put("uuid", item.getUuid());
        contentValues.put("event_date", item.getEventDateTimeInMillis());
        // Reads the field directly rather than through the getter, because the getter unboxes and
        // would throw on a null persist date.
        if (item.persistDateTimeInMillis != null) {
            contentValues.put("persist_date", item.getPersistDateTimeInMillis());
        }
        // mapItemFromCursor reads booleans back by comparing the stored integer with 1.
        contentValues.put("value_manually_changed", item.getValueManuallyChanged());

        Long clientCreateDate = item.getClientCreateDateTimeInMillis();
        if (clientCreateDate != null) {
            contentValues.put("client_create_date", clientCreateDate);
        }

        Long clientModifyDate = item.getClientModifyDateTimeInMillis();
        if (clientModifyDate != null) {
            contentValues.put("client_modify_date", clientModifyDate);
        }

        // Copied in milliseconds with no seconds conversion, unlike the date fields above.
        Long timeSinceRtc = item.getTimeSinceRtcStartInMillis();
        if (timeSinceRtc != null) {
            contentValues.put("time_since_rtc_start_ms", timeSinceRtc);
        } else {
            // Set it to -1 if not set by the caller.
            contentValues.put("time_since_rtc_start_ms", -1);
        }

        contentValues.put("locked", item.isLocked());
        contentValues.put("comment", item.getComment());
        // Comment and sequence number are put even when null, so an update with these values sets
        // those columns to NULL.
        contentValues.put("ble_sequence_number", item.getBleSequenceNumber());

        Device device = item.getDevice();
        // Device columns are written only when a device is attached. Its three enums are written
        // by name and skipped when null.
        if (device != null) {
            Device.Product product = device.getProduct();
            if (product != null) {
                contentValues.put("device_product", product.name());
            }

            Device.Kind kind = device.getKind();
            if (kind != null) {
                contentValues.put("device_kind", kind.name());
            }

            Device.Type type = device.getType();
            if (type != null) {
                contentValues.put("device_type", type.name());
            }

            contentValues.put("device_address", device.getAddress());
            contentValues.put("device_name", device.getName());
            contentValues.put("device_model", device.getModel());
            contentValues.put("device_serial_number", device.getSerialNumber());
            contentValues.put("device_manufacturer", device.getManufacturer());

            String firmwareRevision = device.getFirmwareRevision();
            contentValues.put("device_firmware_revision", firmwareRevision);

            String hardwareRevision = device.getHardwareRevision();
            contentValues.put("device_hardware_revision", hardwareRevision);
        }
    }

    /**
     * Builds a separate set of values holding only the cloud id and the persist date in
     * milliseconds, for an update that touches just those two columns. The persist date must be
     * set, since its getter unboxes it.
     */
    public static ContentValues mapCloudFieldsToContentValues(Item item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("cloud_id", item.getCloudId());
        contentValues.put("persist_date", item.getPersistDateTimeInMillis());

        return contentValues;
    }

    /**
     * The rest_method, transfer_state and kind columns must each hold the exact name of one of
     * their enum constants. Enum.valueOf throws on any other text or on null.
     */
    static void mapItemFromCursor(Item item, final Cursor cursor) {
        item.setId(getIdFromCursor(cursor));
        item.setRestMethod(getRestMethodFromCursor(cursor));
        item.setTransferState(Item.TransferState.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("transfer_state"))));
        item.setKind(getKindFromCursor(cursor));
        item.setCloudId(getCloudIdFromCursor(cursor));
        item.setUuid(getUuidFromCursor(cursor));
        // Date columns hold milliseconds, and the setters divide by 1000, matching what
        // mapItemToContentValues wrote.
        item.setEventDateTimeInMillis(getEventDateTimeInMillisFromCursor(cursor));

        // Nullable columns are checked first, so a NULL leaves the boxed field null instead of
        // setting it from a NULL column.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("persist_date"))) {
            item.setPersistDateTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("persist_date")));
        }

        if (!cursor.isNull(cursor.getColumnIndexOrThrow("client_create_date"))) {
            item.setClientCreateDateTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("client_create_date")));
        }

        // A row written without an RTC offset holds -1 here, which is copied back unchanged.
        item.setTimeSinceRtcStartInMillis(getTimeSinceRtcStartInMillisFromCursor(cursor));
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("client_modify_date"))) {
            item.setClientModifyDateTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("client_modify_date")));
        }
        item.setLocked(Item.isLockedFromCursor(cursor));
        item.setComment(Item.getCommentFromCursor(cursor));
        item.setValueManuallyChanged(Item.getValueManuallyChangedFromCursor(cursor));

        if (!cursor.isNull(cursor.getColumnIndexOrThrow("ble_sequence_number"))) {
            item.setBleSequenceNumber(Item.getSequenceNumberFromCursor(cursor));
        }

        // A device is rebuilt only when device_serial_number is non-NULL, so a device saved
        // without a serial number reads back as no device at all.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("device_serial_number"))) {
            Device device = new Device();

            // Each enum column is tested for NULL first, because valueOf would throw on a null
            // name. The string columns below are copied as they are, NULLs included.
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("device_product"))) {
                device.setProduct(Item.getDeviceProductFromCursor(cursor));
            }

            if (!cursor.isNull(cursor.getColumnIndexOrThrow("device_kind"))) {
                device.setKind(Device.Kind.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("device_kind"))));
            }

            if (!cursor.isNull(cursor.getColumnIndexOrThrow("device_type"))) {
                device.setType(Device.Type.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("device_type"))));
            }

            device.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("device_address")));
            device.setName(cursor.getString(cursor.getColumnIndexOrThrow("device_name")));
            device.setModel(cursor.getString(cursor.getColumnIndexOrThrow("device_model")));
            device.setSerialNumber(cursor.getString(cursor.getColumnIndexOrThrow("device_serial_number")));
            device.setManufacturer(cursor.getString(cursor.getColumnIndexOrThrow("device_manufacturer")));
            device.setFirmwareRevision(cursor.getString(cursor.getColumnIndexOrThrow("device_firmware_revision")));
            device.setHardwareRevision(cursor.getString(cursor.getColumnIndexOrThrow("device_hardware_revision")));

            item.setDevice(device);
        }
    }

    public static long getIdFromCursor(final Cursor cursor) {
        return cursor.getLong(
                cursor.getColumnIndexOrThrow("_id"));
    }

    public static Item.RestMethod getRestMethodFromCursor(final Cursor cursor) {
        return Item.RestMethod.valueOf(
                cursor.getString(cursor.getColumnIndexOrThrow("rest_method")));
    }

    public static Kind getKindFromCursor(final Cursor cursor) {
        return Kind.valueOf(
                cursor.getString(cursor.getColumnIndexOrThrow("kind")));
    }

    public static String getCloudIdFromCursor(final Cursor cursor) {
        return cursor.getString(
                cursor.getColumnIndexOrThrow("cloud_id"));
    }

    public static String getUuidFromCursor(final Cursor cursor) {
        return cursor.getString(
                cursor.getColumnIndexOrThrow("uuid"));
    }

    public static long getEventDateTimeInMillisFromCursor(final Cursor cursor) {
        return cursor.getLong(
                cursor.getColumnIndexOrThrow("event_date"));
    }

    public static long getTimeSinceRtcStartInMillisFromCursor(final Cursor cursor) {
        return cursor.getLong(
                cursor.getColumnIndexOrThrow("time_since_rtc_start_ms"));
    }

    /**
     * Only the integer 1 counts as locked; 0 or any other value gives false.
     */
    public static boolean isLockedFromCursor(final Cursor cursor) {
        return cursor.getInt(
                cursor.getColumnIndexOrThrow("locked")) == 1;
    }

    public static String getCommentFromCursor(Cursor cursor) {
        return cursor.getString(
                cursor.getColumnIndexOrThrow("comment"));
    }

    /**
     * Returns a primitive, so a NULL column cannot be told apart here. Callers test isNull first,
     * as mapItemFromCursor does.
     */
    public static long getSequenceNumberFromCursor(final Cursor cursor) {
        return cursor.getLong(
                cursor.getColumnIndexOrThrow("ble_sequence_number"));
    }

    public static long getBleSequenceNumberFromCursor(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("ble_sequence_number"));
    }

    /**
     * Reads a glucose_mark column that mapItemToContentValues never writes, so it needs a cursor
     * over a query that has that column.
     */
    public static Glucose.Mark getMarkFromCursor(Cursor cursor) {
        return Glucose.Mark.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("glucose_mark")));
    }

    public static boolean getValueManuallyChangedFromCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("value_manually_changed")) == 1;
    }

    /**
     * Returns null for a NULL column instead of letting valueOf throw.
     */
    public static Device.Product getDeviceProductFromCursor(Cursor cursor) {
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("device_product"))) {
            return Device.Product.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("device_product")));
        } else {
            return null;
        }
    }

    @Override
    public int compareTo(Item obj) {
        long cloudIdA = getPersistDateTimeInMillis();
        long cloudIdB = obj.getPersistDateTimeInMillis();

        if (cloudIdA < cloudIdB) {
            return 1;
        }

        if ((cloudIdA == cloudIdB)) {
            return 0;
        }

        return -1;
    }

    public Long getBleSequenceNumber() {
        return bleSequenceNumber;
    }

    /**
     * Keeps null for an unset date. Otherwise it converts the stored seconds back to milliseconds,
     * so a stored 1700000000 gives 1700000000000.
     */
    public Long getClientCreateDateTimeInMillis() {
        if (clientCreateDateTimeInMillis == null) {
            return null;
        }

        return clientCreateDateTimeInMillis * 1000L;
    }

    public Long getClientModifyDateTimeInMillis() {
        if (clientModifyDateTimeInMillis == null) {
            return null;
        }

        return clientModifyDateTimeInMillis * 1000L;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getComment() {
        return comment;
    }

    public Device getDevice() {
        return device;
    }

    public long getEventDateTimeInMillis() {
        return eventDateTimeInMillis * 1000L;
    }

    public long getId() {
        return id;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * Needs the persist date set; with a null field, unboxing it for the multiplication throws
     * NullPointerException.
     */
    public long getPersistDateTimeInMillis() {
        return persistDateTimeInMillis * 1000L;
    }

    public Item.RestMethod getRestMethod() {
        return restMethod;
    }

    /**
     * Returned exactly as stored, with no seconds conversion.
     */
    public long getTimeSinceRtcStartInMillis() {
        return timeSinceRtcStartInMillis;
    }

    public Item.TransferState getTransferState() {
        return transferState;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean getValueManuallyChanged() {
        return valueManuallyChanged;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Stores a boxed value, so once set, the sequence number cannot be cleared back to null
     * through this class.
     */
    public void setBleSequenceNumber(final long bleSequenceNumber) {
        this.bleSequenceNumber = bleSequenceNumber;
    }

    /**
     * Integer division truncates, so 1699999999999 ms is kept as 1699999999 s and read back as
     * 1699999999000 ms.
     */
    public void setClientCreateDateTimeInMillis(final long clientCreateDateTimeInMillis) {
        this.clientCreateDateTimeInMillis = clientCreateDateTimeInMillis / 1000L;
    }

    public void setClientModifyDateTimeInMillis(final long clientModifyDateTimeInMillis) {
        this.clientModifyDateTimeInMillis = clientModifyDateTimeInMillis / 1000L;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setEventDateTimeInMillis(long eventDateTimeInMillis) {
        this.eventDateTimeInMillis = eventDateTimeInMillis / 1000L;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setPersistDateTimeInMillis(long persistDateTimeInMillis) {
        this.persistDateTimeInMillis = persistDateTimeInMillis / 1000L;
    }

    public void setRestMethod(Item.RestMethod restMethod) {
        this.restMethod = restMethod;
    }

    public void setTimeSinceRtcStartInMillis(long timeSinceRtcStartInMillis) {
        this.timeSinceRtcStartInMillis = timeSinceRtcStartInMillis;
    }

    public void setTransferState(Item.TransferState transferState) {
        this.transferState = transferState;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setValueManuallyChanged(boolean valueManuallyChanged) {
        this.valueManuallyChanged = valueManuallyChanged;
    }

    @Override
    public String toString() {
        return "Item{" +
                "id=" + id +
                ", restMethod=" + restMethod +
                ", transferState=" + transferState +
                ", kind=" + kind +
                ", cloudId='" + cloudId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", eventDateTimeInMillis=" + eventDateTimeInMillis +
                ", persistDateTimeInMillis=" + persistDateTimeInMillis +
                ", clientCreateDateTimeInMillis=" + clientCreateDateTimeInMillis +
                ", clientModifyDateTimeInMillis=" + clientModifyDateTimeInMillis +
                ", timeSinceRtcStartInMillis=" + timeSinceRtcStartInMillis +
                ", deleted=" + deleted +
                ", locked=" + locked +
                ", comment='" + comment + '\'' +
                ", bleSequenceNumber=" + bleSequenceNumber +
                ", valueManuallyChanged=" + valueManuallyChanged +
                ", device=" + device +
                '}';
    }

    /**
     * Constants are stored by name(), so renaming one makes rows saved under the old name fail in
     * valueOf.
     */
    public enum Kind {
        GLUCOSE, INSULIN, CARBOHYDRATE
    }

    /**
     * Persisted by name in rest_method, so the constant names must match what existing rows hold.
     */
    public enum RestMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Persisted by name in transfer_state, so the constant names must match what existing rows
     * hold.
     */
    public enum TransferState {
        PENDING, IN_PROGRESS, COMPLETE, RETRY, ERROR
    }
}
