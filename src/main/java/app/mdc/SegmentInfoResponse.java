/*
 * Parses a segment-info response from the content held by ApduHeader. initialize starts at content
 * offset 6, reads eleven unsigned shorts in wire order through chained setters, then decodes
 * attributesLength bytes into one MdcObject with unknown type and unspecified class. The segment
 * instance id and usage count are answered from that decoded object, not from the fields read
 * before it.
 */
package app.mdc;

import app.dose.ByteArray;
import app.dose.ByteArrayReader;

import ieee.phd.protocol.ActionType;
import ieee.phd.protocol.AttributeId;
import ieee.phd.protocol.Choice;
import ieee.phd.protocol.MdcObject;
import ieee.phd.protocol.ObjectClass;
import ieee.phd.protocol.OperationCode;

public class SegmentInfoResponse extends ApduHeader {

    private int invokeId;
    private Choice choice;
    private int objectHandle;
    private ActionType actionType;
    private int actionInfoArgsLength;
    private int segmentCount;
    private int segmentLength;
    /**
     * Set from the wire, but getSegmentInstanceId reads the instance-number attribute instead;
     * this field only shows in toString.
     */
    private int segmentInstanceId;
    private int attributesCount;
    private int attributesLength;
    private MdcObject attributes;

    public SegmentInfoResponse(ByteArray content) {
        super(content);
        initialize();
    }

    private SegmentInfoResponse setSegmentInstanceId(int segmentInstanceId) {
        this.segmentInstanceId = segmentInstanceId;
        return this;
    }

    private SegmentInfoResponse setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
        return this;
    }

    private void initialize() {
        // Offset 6 skips the parent's 4 choice bytes plus two further bytes that are not read
        // here.
        ByteArrayReader reader = new ByteArrayReader(getContent(), 6);
        // Eleven 2-byte reads take 22 bytes, so attribute data starts at content offset 28. Here
        // the choice takes its first part as an OperationCode.
        setInvokeId(reader.readUnsignedShort())
                .setChoice(new Choice(OperationCode.fromCode(reader.readUnsignedShort()), reader.readUnsignedShort()))
                .setObjectHandle(reader.readUnsignedShort())
                .setActionType(ActionType.fromCode(reader.readUnsignedShort()))
                .setActionInfoArgsLength(reader.readUnsignedShort())
                .setSegmentCount(reader.readUnsignedShort())
                .setSegmentLength(reader.readUnsignedShort())
                .setSegmentInstanceId(reader.readUnsignedShort())
                .setAttributesCount(reader.readUnsignedShort())
                .setAttributesLength(reader.readUnsignedShort());

        // attributesLength must be set before this runs, which the chain above ensures.
        setAttributes(MdcObject.decode(reader.readBytes(attributesLength),
                AttributeId.UNKNOWN, ObjectClass.Unspecified, attributesCount, attributesLength));
    }

    private SegmentInfoResponse setActionType(ActionType actionType) {
        this.actionType = actionType;
        return this;
    }

    private SegmentInfoResponse setAttributes(MdcObject attributes) {
        this.attributes = attributes;
        return this;
    }

    private SegmentInfoResponse setAttributesCount(int attributesCount) {
        this.attributesCount = attributesCount;
        return this;
    }

    private SegmentInfoResponse setAttributesLength(int attributesLength) {
        this.attributesLength = attributesLength;
        return this;
    }

    private SegmentInfoResponse setChoice(Choice choice) {
        this.choice = choice;
        return this;
    }

    private SegmentInfoResponse setInvokeId(int invokeId) {
        this.invokeId = invokeId;
        return this;
    }

    private SegmentInfoResponse setObjectHandle(int objectHandle) {
        this.objectHandle = objectHandle;
        return this;
    }

    private SegmentInfoResponse setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
        return this;
    }

    public MdcObject getAttribute() {
        return this.attributes;
    }

    public int getObjectHandle() {
        return objectHandle;
    }

    public int getSegmentInstanceId() {
        // Reads the first two bytes of the instance-number attribute, unsigned, independent of the
        // segmentInstanceId field.
        return this.attributes.getAttributeValue(AttributeId.MDC_ATTR_ID_INSTNO).readUnsignedShortAt(0);
    }

    public int getSegmentUsageCount() {
        // Converts the whole usage-count attribute value with toInt.
        return getAttribute().getAttributeValue(AttributeId.MDC_ATTR_SEG_USAGE_CNT).toInt();
    }

    public SegmentInfoResponse setActionInfoArgsLength(int actionInfoArgsLength) {
        // Returns this so it chains with the other setters in initialize.
        this.actionInfoArgsLength = actionInfoArgsLength;
        return this;
    }

    @Override
    public String toString() {
        return "SegmentInfoResponse{" +
                "invokeId=" + invokeId +
                "\n choice=" + choice +
                "\n objectHandle=" + objectHandle +
                "\n actionType=" + actionType +
                "\n actionInfoArgsLength=" + actionInfoArgsLength +
                "\n segmentCount=" + segmentCount +
                "\n segmentLength=" + segmentLength +
                "\n segmentInstanceId=" + segmentInstanceId +
                "\n attributesCount=" + attributesCount +
                "\n attributesLength=" + attributesLength +
                "\n attributes=" + attributes +
                "} " + super.toString();
    }
}
