package app.mdc;

import app.dose.ByteArray;
import app.dose.ByteArrayReader;

/**
 * A segment of the pen's dose log: the confirmed event report MDC_NOTI_SEGMENT_DATA
 * (IEEE 11073-20601) carried in an NDEF PHD message. After the APDU header (E7 00, length) the
 * content holds:
 * <pre>
 *  4 octet-string length   6 invoke-id             8 choice (roiv-cmip-confirmed-event-report)
 * 10 choice length        12 obj-handle           14 event-time (4)
 * 18 event-type (0D 21)   20 event-info length    22 segm-instance
 * 24 segm-evt-entry-index (4)                     28 segm-evt-entry-count (4)
 * 32 segm-evt-status      34 entries length       36 entries (12 bytes per dose)
 * </pre>
 * ReportEncoder builds the confirmation from the descriptor fields: it writes the invoke id
 * (getActionType), the object handle, and the segment instance, entry index and entry count
 * (getAttributesCount, getSegmentCount, getAttributesLength).
 */
public class PhdData extends ApduHeader {

    private static final int EVENT_TYPE_SEGMENT_DATA = 0x0D21;

    private final int invokeId;
    private final int objectHandle;
    private final int eventType;
    private final int segmentInstance;
    private final int entryIndex;
    private final int entryCount;
    private final int segmentStatus;
    private ByteArray entries;

    public PhdData(ByteArray response) {
        super(response);
        ByteArrayReader reader = new ByteArrayReader(getContent(), 6);
        invokeId = reader.readUnsignedShort();
        // choice and its length
        reader.advance(4);
        objectHandle = reader.readUnsignedShort();
        // event-time
        reader.advance(4);
        eventType = reader.readUnsignedShort();
        // event-info length
        reader.advance(2);
        segmentInstance = reader.readUnsignedShort();
        entryIndex = reader.readInt();
        entryCount = reader.readInt();
        segmentStatus = reader.readUnsignedShort();
        if (eventType != EVENT_TYPE_SEGMENT_DATA) {
            throw new IllegalArgumentException(String.format("Not a segment data event: %04X", eventType));
        }
        entries = reader.readBytes(reader.readUnsignedShort());
    }

    /** The dose-log entries of this segment, 12 bytes each. */
    public ByteArray getData() {
        return entries;
    }

    /** The invoke id of the event report, which the confirmation repeats. */
    public int getActionType() {
        return invokeId;
    }

    public int getObjectHandle() {
        return objectHandle;
    }

    /** segm-instance: the PM-segment the entries belong to. */
    public int getAttributesCount() {
        return segmentInstance;
    }

    /** segm-evt-entry-index: index of the first entry in this segment. */
    public int getSegmentCount() {
        return entryIndex;
    }

    /** segm-evt-entry-count: number of entries in this segment. */
    public int getAttributesLength() {
        return entryCount;
    }

    /**
     * Drops the entries once they were handed to the dose-log parser; the confirmation is encoded
     * from the descriptor fields alone.
     */
    public void reset() {
        entries = ByteArray.of();
    }

    @Override
    public String toString() {
        return "PhdData{invokeId=" + invokeId
                + ", objectHandle=" + objectHandle
                + ", segmentInstance=" + segmentInstance
                + ", entryIndex=" + entryIndex
                + ", entryCount=" + entryCount
                + ", status=" + Integer.toHexString(segmentStatus)
                + ", entries=" + entries.length() + " bytes}";
    }
}
