/*
 * Describes a paired glucose meter or insulin pen and moves it between a database row (fromCursor,
 * toContentValues), a JSON object (Gson annotations) and a debug string. fromCursor reads each
 * column through the static get...FromCursor helpers, which are public so a single column can also
 * be read alone. Enum fields are stored in the database as their constant names and rebuilt with
 * valueOf, so renaming a constant breaks rows already written. Insulin settings are written only
 * for pens, and rest method and transfer state carry no @Expose.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class Device implements Serializable {

    @Expose
    private String address;
    /**
     * Server-side id sent as JSON "id"; boxed so it can be null, and separate from the local row
     * id.
     */
    @Expose
    @SerializedName("id")
    private Long cloudId;
    @Expose
    private long created;
    private long id;
    /**
     * Both insulin fields hold Insulin enum constants and are rebuilt from their stored names in
     * fromCursor.
     */
    @Expose
    @SerializedName("insulin_color")
    private Insulin.Color insulinColor;
    @Expose
    @SerializedName("insulin_type")
    private Insulin.Type insulinType;
    /**
     * Required: fromCursor and toContentValues both fail on a null kind, and its value decides
     * whether the insulin fields are persisted.
     */
    @Expose
    private Kind kind;
    @Expose
    private String manufacturer;
    @Expose
    private String model;
    @Expose
    private String name;
    @Expose
    private Product product;
    @Expose
    @SerializedName("serial_number")
    private String serialNumber;
    @Expose
    private Type type;
    @Expose
    @SerializedName("firmware")
    private String firmwareRevision;
    @Expose
    @SerializedName("hardware")
    private String hardwareRevision;
    @Expose
    @SerializedName("last_battery_value")
    private int lastBatteryValue;
    /**
     * Starts at -1 for a new object; fromCursor overwrites it with the stored column value.
     */
    @Expose
    @SerializedName("last_sequence_number")
    private int lastSequenceNumber = -1;
    @Expose
    @SerializedName("insulin_name")
    private String insulinPreparation;
    /**
     * Defaults to 1 for a new object, but fromCursor replaces it with null when the column is
     * NULL, so readers must handle null.
     */
    @Expose
    @SerializedName("insulin_dose_per_increment")
    private Float insulinDosePerIncrement = 1f;
    private RestMethod restMethod;
    private TransferState transferState;

    /**
     * Mapped to the last_connection column in the database and to last_connection_time in JSON.
     */
    @Expose
    @SerializedName("last_connection_time")
    private long lastConnectionMillis;
    /**
     * Nested object present only in JSON; the database helpers neither read nor write it.
     */
    @Expose
    @SerializedName("sanofi_talrinia_device")
    private SanofiTalriNiaDevice sanofiTalriNiaDevice;

    /**
     * Builds a device from the cursor's current row. Every lookup uses getColumnIndexOrThrow, so a
     * missing column throws IllegalArgumentException, and the enum readers throw if their column
     * holds null or an unknown name.
     */
    public static Device fromCursor(Cursor cursor) {

        Device device = new Device();
        device.setId(getIdFromCursor(cursor));
        device.setCreated(getCreatedFromCursor(cursor));
        device.setProduct(getProductFromCursor(cursor));
        device.setKind(getKindFromCursor(cursor));
        device.setType(getTypeFromCursor(cursor));
        device.setAddress(getAddressFromCursor(cursor));
        device.setManufacturer(getManufacturerFromCursor(cursor));
        device.setModel(getModelFromCursor(cursor));
        device.setName(getNameFromcursor(cursor));
        device.setSerialNumber(getSerialNumberFromCursor(cursor));
        device.setFirmwareRevision(cursor.getString(cursor.getColumnIndexOrThrow("firmware_revision")));
        device.setHardwareRevision(cursor.getString(cursor.getColumnIndexOrThrow("hardware_revision")));
        device.setLastBatteryValue(cursor.getInt(cursor.getColumnIndexOrThrow("last_battery_value")));
        device.setLastSequenceNumber(cursor.getInt(cursor.getColumnIndexOrThrow("last_sequence_number")));

        // Color and type are optional because toContentValues writes them only for pens; an empty
        // or null value leaves the field null instead of failing valueOf.
        String insulinColorName = cursor.getString(cursor.getColumnIndexOrThrow("insulin_color"));
        if (!TextUtils.isEmpty(insulinColorName))
            device.setInsulinColor(Insulin.Color.valueOf(insulinColorName));

        String insulinType = cursor.getString(cursor.getColumnIndexOrThrow("insulin_type"));
        if (!TextUtils.isEmpty(insulinType))
            device.setInsulinType(Insulin.Type.valueOf(insulinType));

        device.setInsulinDosePerIncrement(getInsulinDosePerIncrementFromCursor(cursor));
        device.setInsulinPreparation(cursor.getString(cursor.getColumnIndexOrThrow("insulin_preparation")));
        device.setRestMethod(getRestMethodFromCursor(cursor));
        device.setTransferState(getTransferStateFromCursor(cursor));
        // getCloudIdFromCursor returns a primitive long, so a NULL column is checked first and
        // leaves cloudId null.
        device.setCloudId(cursor.isNull(cursor.getColumnIndexOrThrow("cloud_id")) ? null : getCloudIdFromCursor(cursor));
        device.setLastConnectionMillis(cursor.getLong(cursor.getColumnIndexOrThrow("last_connection")));

        return device;
    }

    public static String getAddressFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("address"));
    }

    public static long getCloudIdFromCursor(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("cloud_id"));
    }

    public static long getCreatedFromCursor(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("created"));
    }

    public static long getIdFromCursor(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    /**
     * Checks for NULL first so an empty column yields null rather than a float; a stored 0.5 gives
     * 0.5f, a NULL gives null.
     */
    public static Float getInsulinDosePerIncrementFromCursor(Cursor cursor) {
        return !cursor.isNull(cursor.getColumnIndexOrThrow("insulin_dose_per_increment")) ? cursor.getFloat(cursor.getColumnIndexOrThrow("insulin_dose_per_increment")) : null;
    }

    /**
     * valueOf matches the exact constant name, so "BGM" works while "bgm" throws
     * IllegalArgumentException, and a NULL column throws NullPointerException.
     */
    public static Kind getKindFromCursor(Cursor cursor) {
        return Kind.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("kind")));
    }

    public static String getManufacturerFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("manufacturer"));
    }

    public static String getModelFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("model"));
    }

    public static String getNameFromcursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
    }

    public static Product getProductFromCursor(Cursor cursor) {
        // A name not among the Product constants throws IllegalArgumentException, so removing or
        // renaming a constant breaks rows already stored with it.
        return Product.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("product")));
    }

    public static RestMethod getRestMethodFromCursor(Cursor cursor) {
        return RestMethod.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("rest_method")));
    }

    public static String getSerialNumberFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));
    }

    public static TransferState getTransferStateFromCursor(Cursor cursor) {
        return TransferState.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("transfer_state")));
    }

    /**
     * Rows hold the upper-case constant name, so a JSON value such as "ble" cannot be put into
     * this column as-is; it must go through the enum first.
     */
    public static Type getTypeFromCursor(Cursor cursor) {
        return Type.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("type")));
    }

    /**
     * Flattens the device into column values for an insert or update. The _id column is left out,
     * so the row id is never set from the object; product, kind, type, rest method and transfer
     * state must all be non-null because name() is called on each.
     */
    public static ContentValues toContentValues(Device device) {

        ContentValues cv = new ContentValues();
        cv.put("created", device.getCreated());
        cv.put("product", device.getProduct().name());
        cv.put("kind", device.getKind().name());
        cv.put("type", device.getType().name());
        cv.put("address", device.getAddress());
        cv.put("manufacturer", device.getManufacturer());
        cv.put("model", device.getModel());
        cv.put("name", device.getName());
        cv.put("serial_number", device.getSerialNumber());
        cv.put("firmware_revision", device.getFirmwareRevision());
        cv.put("hardware_revision", device.getHardwareRevision());
        cv.put("last_battery_value", device.getLastBatteryValue());
        cv.put("last_sequence_number", device.getLastSequenceNumber());
        cv.put("last_connection", device.getLastConnectionMillis());
        // cloudId is boxed and may be null, which stores a NULL that fromCursor reads back as
        // null.
        cv.put("cloud_id", device.getCloudId());
        cv.put("rest_method", device.getRestMethod().name());
        cv.put("transfer_state", device.getTransferState().name());
        cv.put("last_connection", device.getLastConnectionMillis());

        // Insulin columns are included only for pens; for a pen, insulinColor and insulinType must
        // be set or name() throws, while for a meter these four columns are not included at all.
        if (device.getKind() == Kind.INSULIN_PEN) {
            cv.put("insulin_color", device.getInsulinColor().name());
            cv.put("insulin_type", device.getInsulinType().name());
            cv.put("insulin_preparation", device.getInsulinPreparation());
            cv.put("insulin_dose_per_increment", device.getInsulinDosePerIncrement());
        }

        return cv;
    }

    public String getAddress() {
        return address;
    }

    public Long getCloudId() {
        return cloudId;
    }

    public long getCreated() {
        return created;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public long getId() {
        return id;
    }

    public Insulin.Color getInsulinColor() {
        return insulinColor;
    }

    public Float getInsulinDosePerIncrement() {
        return insulinDosePerIncrement;
    }

    public String getInsulinPreparation() {
        return insulinPreparation;
    }

    public Insulin.Type getInsulinType() {
        return insulinType;
    }

    public Kind getKind() {
        return kind;
    }

    public int getLastBatteryValue() {
        return lastBatteryValue;
    }

    public long getLastConnectionMillis() {
        return lastConnectionMillis;
    }

    public int getLastSequenceNumber() {
        return lastSequenceNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public Product getProduct() {
        return product;
    }

    public RestMethod getRestMethod() {
        return restMethod;
    }

    public SanofiTalriNiaDevice getSanofiTalriNiaDevice() {
        return sanofiTalriNiaDevice;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public TransferState getTransferState() {
        return transferState;
    }

    public Type getType() {
        return type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCloudId(Long cloudId) {
        this.cloudId = cloudId;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInsulinColor(Insulin.Color insulinColor) {
        this.insulinColor = insulinColor;
    }

    public void setInsulinDosePerIncrement(Float insulinDosePerIncrement) {
        this.insulinDosePerIncrement = insulinDosePerIncrement;
    }

    public void setInsulinPreparation(String insulinPreparation) {
        this.insulinPreparation = insulinPreparation;
    }

    public void setInsulinType(Insulin.Type insulinType) {
        this.insulinType = insulinType;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public void setLastBatteryValue(int lastBatteryValue) {
        this.lastBatteryValue = lastBatteryValue;
    }

    public void setLastConnectionMillis(long lastConnectionMillis) {
        this.lastConnectionMillis = lastConnectionMillis;
    }

    public void setLastSequenceNumber(int lastSequenceNumber) {
        this.lastSequenceNumber = lastSequenceNumber;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setRestMethod(RestMethod restMethod) {
        this.restMethod = restMethod;
    }

    public void setSanofiTalriNiaDevice(SanofiTalriNiaDevice sanofiTalriNiaDevice) {
        this.sanofiTalriNiaDevice = sanofiTalriNiaDevice;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setTransferState(TransferState transferState) {
        this.transferState = transferState;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Leaves out sanofiTalriNiaDevice and insulinDosePerIncrement.
     */
    @Override
    public String toString() {
        return "Device{" +
                "id='" + id + '\'' +
                ", cloudId='" + cloudId + '\'' +
                ", created='" + created + '\'' +
                ", product='" + product + '\'' +
                ", kind='" + kind + '\'' +
                ", type='" + type + '\'' +
                ", address='" + address + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", name='" + name + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", firmwareRevision='" + firmwareRevision + '\'' +
                ", hardwareRevision='" + hardwareRevision + '\'' +
                ", lastBatteryValue='" + lastBatteryValue + '\'' +
                ", lastSequenceNumber='" + lastSequenceNumber + '\'' +
                ", insulinColor='" + insulinColor + '\'' +
                ", insulinType='" + insulinType + '\'' +
                ", insulinPreparation='" + insulinPreparation + '\'' +
                ", restMethod='" + restMethod + '\'' +
                ", transferState=" + transferState +
                ", lastConnectionMillis=" + lastConnectionMillis +
                '}';
    }

    /**
     * Decides whether toContentValues writes the insulin columns; only INSULIN_PEN does.
     */
    public enum Kind {
        INSULIN_PEN, BGM
    }

    /**
     * Stored by constant name in the product column, so reordering constants does not affect
     * stored rows but renaming one does.
     */
    public enum Product {
        PRIRORIO_ESYSTA_BT_PEN,
        ASCENSIA_CONTOUR_CARE,
        ASCENSIA_CONTOUR_NEXT,
        ASCENSIA_CONTOUR_NEXT_ONE,
        BEURER_GL_49,
        BEURER_GL_50_EVO,
        AKTIVMED_GLUCOCHECK_GOLD,
        GENERIC_BGM,
        GENERIC_PEN,
        RALNENEX,
        TALRINIA
    }

    /**
     * Stored by name in the transfer_state column and required non-null when writing a row.
     */
    public enum TransferState {
        PENDING, COMPLETE
    }

    /**
     * This class only stores and restores the value; it is written by name into rest_method and
     * must be set before toContentValues.
     */
    public enum RestMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * SerializedName gives JSON the lower-case values, so a device of type USB serializes as "usb"
     * while its database row keeps "USB".
     */
    public enum Type {
        @SerializedName("ble") BLE,
        @SerializedName("nfc") NFC,
        @SerializedName("usb") USB,
        @SerializedName("serial") SERIAL
    }
}
