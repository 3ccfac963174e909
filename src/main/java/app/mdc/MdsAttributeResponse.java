/*
 * Parses a response that carries a single attribute list. initialize skips the 4 content bytes the
 * parent already read as fileSpec, reads six fixed fields, then decodes attributesLength bytes
 * into one MdcObject. The accessors then pull specific attributes from that object: the model as a
 * list of ASCII strings and the relative time as an int.
 */
package app.mdc;

import app.dose.ByteArray;
import app.dose.ByteArrayReader;

import ieee.phd.protocol.AttributeId;
import ieee.phd.protocol.Choice;
import ieee.phd.protocol.MdcObject;
import ieee.phd.protocol.ObjectClass;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MdsAttributeResponse extends ApduHeader {
    private int octetString;
    private int invokeId;
    private Choice choice;
    private ObjectClass objectHandle;
    private int attributesCount;
    private int attributesLength;
    private MdcObject attributes;

    public MdsAttributeResponse(ByteArray content) {
        super(content);
        initialize();
    }

    private void initialize() {
        ByteArrayReader reader = new ByteArrayReader(getContent(), 4);
        // Fields in wire order are octetString, invokeId, the two-short choice, objectHandle,
        // attribute count and byte length. That is 14 bytes, so attribute data starts at content
        // offset 18.
        setOctetString(reader.readUnsignedShort())
                .setInvokeId(reader.readUnsignedShort())
                .setChoice(new Choice(reader.readUnsignedShort(), reader.readUnsignedShort()))
                .setObjectHandle(ObjectClass.fromCode(reader.readUnsignedShort()))
                .setAttributesCount(reader.readUnsignedShort())
                .setAttributesLength(reader.readUnsignedShort());

        // Decoded with AttributeId.UNKNOWN as the type and the handle read above. attributesLength
        // must already be set, which the chained setters ensure.
        this.attributes = MdcObject.decode(reader.readBytes(attributesLength),
                AttributeId.UNKNOWN, getObjectHandle(), attributesCount, attributesLength);

    }

    private MdsAttributeResponse setAttributesCount(int attributesCount) {
        this.attributesCount = attributesCount;
        return this;
    }

    private MdsAttributeResponse setAttributesLength(int attributesLength) {
        this.attributesLength = attributesLength;
        return this;
    }

    private MdsAttributeResponse setChoice(Choice choice) {
        this.choice = choice;
        return this;
    }

    private MdsAttributeResponse setInvokeId(int invokeId) {
        this.invokeId = invokeId;
        return this;
    }

    private MdsAttributeResponse setObjectHandle(ObjectClass objectHandle) {
        this.objectHandle = objectHandle;
        return this;
    }

    private MdsAttributeResponse setOctetString(int octetString) {
        this.octetString = octetString;
        return this;
    }

    public MdcObject getAttribute() {
        return this.attributes;
    }

    // 型号属性由若干“长度 + ASCII 文本”条目组成
    public List<String> getAttributeNames() {
        // Each entry is a 2-byte length followed by that many bytes, so a length of 3 followed by
        // three bytes yields one three-character string. Reading stops once the reader is
        // exhausted.
        List<String> outputList = new ArrayList<>();
        ByteArrayReader reader = new ByteArrayReader(this.getAttribute().getAttributeValue(AttributeId.MDC_ATTR_ID_MODEL));
        while(!reader.isExhausted()) {
            int length = reader.readUnsignedShort();
            ByteArray name = reader.readBytes(length);
            // Bytes outside US-ASCII decode to the replacement character rather than throwing.
            outputList.add(new String(name.toByteArray(), StandardCharsets.US_ASCII));
        }
        return outputList;
    }

    public ObjectClass getObjectHandle() {
        return objectHandle;
    }

    public int getRelativeTime() {
        // Converts the whole relative-time attribute value with toInt.
        return getAttribute().getAttributeValue(AttributeId.MDC_ATTR_TIME_REL).toInt();
    }

    @Override
    public String toString() {
        // Ends with the inherited toString, which ApduHeader does not override.
        return "MDSAttributeResponse{" +
                "choice=" + choice +
                "\n octetString=" + octetString +
                "\n invokeId=" + invokeId +
                "\n objectHandle=" + objectHandle +
                "\n attributesCount=" + attributesCount +
                "\n attributesLength=" + attributesLength +
                "\n attributes=" + attributes +
                "} " + super.toString();
    }
}
