/*
 * Builds an outgoing confirmed-event-report body from a PhdData snapshot plus a tag and a flag
 * byte. The constructor copies five values out of the data. encode nests them in three layers,
 * each prefixed with its own length.
 */
package app.mdc;

import app.dose.ByteArray;

import ieee.phd.protocol.OperationCode;

public class ReportEncoder {

    private final int flags;
    private final int tag;
    private final int segmentCount;
    private final int objectHandle;
    private final int actionType;
    private final int attributesLength;
    private final int attributesCount;

    public ReportEncoder(PhdData data, int tag, int flags) {
        this.segmentCount = data.getSegmentCount();
        this.objectHandle = data.getObjectHandle();
        this.actionType = data.getActionType();
        this.attributesLength = data.getAttributesLength();
        this.attributesCount = data.getAttributesCount();
        this.tag = tag;
        this.flags = flags;
    }

    public static ReportEncoder forSmallTag(PhdData data, int smallTag) {
        // Small tags get flag byte 0x08 and large tags 0x80; apart from that, the two factories
        // are identical.
        return new ReportEncoder(data, smallTag, 0x08);
    }

    public static ReportEncoder forLargeTag(PhdData data, int largeTag) {
        return new ReportEncoder(data, largeTag, 0x80);
    }

    // 嵌套的各层都以自身长度作为前缀
    public ByteArray encode() {
        // The innermost layer is count, two zero bytes, segment count, two zero bytes, length,
        // then tag and flags, prefixed with its length. The middle layer puts the object handle
        // and fixed bytes before it, and the outer layer adds the action type and operation code.
        // Each value is written by fromIntTrimmed with width 2, and changing any width changes
        // every enclosing length prefix.
        return ByteArray.fromIntTrimmed(actionType, 2)
                .append(OperationCode.rorsCmipConfirmedEventReport.encode())
                .append(
                        ByteArray.fromIntTrimmed(objectHandle, 2)
                                .appendInts(0xFF, 0xFF, 0xFF, 0xFF)
                                .appendInts(0x0D, 0x21)
                                .append(ByteArray.fromIntTrimmed(attributesCount, 2)
                                        .appendInts(0x00, 0x00)
                                        .append(ByteArray.fromIntTrimmed(segmentCount, 2))
                                        .appendInts(0x00, 0x00)
                                        .append(ByteArray.fromIntTrimmed(attributesLength, 2))
                                        .appendInts(this.tag, flags)
                                        .prependLength()
                                ).prependLength()
                ).prependLength();
    }
}
