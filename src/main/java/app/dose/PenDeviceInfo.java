/*
 * Adapts a ConfirmedEventReport and an MdsAttributeResponse to DeviceInfo. Every getter reads from
 * the response, and the report takes part only in equals and hashCode.
 */
package app.dose;

import app.mdc.ConfirmedEventReport;
import app.mdc.MdsAttributeResponse;
import app.novo.DeviceInfo;

import ieee.phd.protocol.AttributeId;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

public class PenDeviceInfo implements DeviceInfo, Serializable {

    private final ConfirmedEventReport metadata;
    private final MdsAttributeResponse info;

    PenDeviceInfo(ConfirmedEventReport metadata, MdsAttributeResponse info) {
        this.metadata = metadata;
        this.info = info;
    }

    private static String extractModel(MdsAttributeResponse configuration) {
        // Returns the manufacturer string of the system model, which getManufacturer reports.
        return configuration.getAttribute().getSystemModel().getManufacturer();
    }

    @Override
    public String getFirmwareVersion() {
        return info.getAttributeNames().get(0);
    }

    @Override
    public String getModelName() {
        // Element 1 must have at least 8 characters, e.g. "RalneNex 6" gives "RalneNex".
        return info.getAttributeNames().get(1).substring(0, 8);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PenDeviceInfo that = (PenDeviceInfo) o;
        return Objects.equals(metadata, that.metadata) && Objects.equals(info, that.info);
    }

    @Override
    public String getManufacturer() {
        // Only this getter handles a null info, answering "UNKNOWN"; the others dereference it
        // directly.
        return Optional.ofNullable(info)
                .map(PenDeviceInfo::extractModel)
                .orElse("UNKNOWN");
    }

    @Override
    public int hashCode() {
        return Objects.hash(metadata, info);
    }

    /** MDC_ATTR_VAL_BATT_CHARGE in percent; null when the pen did not report it. */
    @Override
    public Integer getBatteryLevel() {
        try {
            // Reads the first two bytes of the attribute value as a big-endian unsigned short,
            // e.g. 00 55 gives 85. A value shorter than two bytes throws IllegalStateException
            // from the reader, which this method does not catch.
            return new ByteArrayReader(info.getAttribute().getAttributeValue(AttributeId.MDC_ATTR_VAL_BATT_CHARGE))
                    .readUnsignedShort();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getCapacity() {
        return info.getRelativeTime();
    }
}
