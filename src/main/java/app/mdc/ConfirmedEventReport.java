/*
 * Parses a confirmed event report out of the content held by ApduHeader. initialize runs once from
 * the constructor: it skips 4 content bytes, reads ten header fields in wire order through chained
 * setters, then reads configObjectListCount entries, each decoded into an MdcObject. The decoded
 * list is stored read-only, and an index keyed by MdcObjectClass maps each type/class pair to its
 * first object. equals and hashCode cover these parsed fields as well as the inherited header,
 * size, content and fileSpec.
 */
package app.mdc;

import app.dose.ByteArray;
import app.dose.ByteArrayReader;

import ieee.phd.protocol.AttributeId;
import ieee.phd.protocol.Choice;
import ieee.phd.protocol.MdcObject;
import ieee.phd.protocol.ObjectClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ConfirmedEventReport extends ApduHeader {
    private int octetString;
    private int invokeId;
    private Choice choice;
    private ObjectClass objectHandle;
    private int eventTime;
    private int eventType;
    private int eventInfoLength;
    private int configReportId;
    private int configObjectListCount;
    private int configObjectListLength;
    /**
     * Built from mdcObjectList. Objects whose pair matches no known constant all fall under
     * UNKNOWN, and only the first of them is kept.
     */
    private Map<MdcObjectClass, MdcObject> objectIndex;
    /**
     * Holds the objects in wire order, duplicates included, and cannot be modified by callers.
     */
    private List<MdcObject> mdcObjectList;

    public ConfirmedEventReport(ByteArray content) {
        super(content);
        initialize();
    }

    /**
     * Key for objectIndex: partObj and handle mapped to an MdcObjectClass, or UNKNOWN when the
     * pair has no constant.
     */
    private static MdcObjectClass objectKeyOf(MdcObject object) {
        return MdcObjectClass.of(object.getPartObj(), object.getHandle());
    }

    /**
     * Value function for objectIndex; each object maps to itself.
     */
    private static MdcObject identity(MdcObject object) {
        return object;
    }

    private void initialize() {
        // Offset 4 skips the two unsigned shorts the parent already read into fileSpec, because
        // content starts at response offset 7 and fileSpec came from offsets 7 and 9.
        ByteArrayReader reader = new ByteArrayReader(getContent(), 4);
        // The order of these reads is the wire layout, so reordering them shifts every later
        // value. eventTime is a 4-byte int and the other reads are 2-byte unsigned shorts, 24
        // bytes in all, so object entries begin at content offset 28.
        setOctetString(reader.readUnsignedShort())
                .setInvokeId(reader.readUnsignedShort())
                .setChoice(new Choice(reader.readUnsignedShort(), reader.readUnsignedShort()))
                .setObjectHandle(ObjectClass.fromCode(reader.readUnsignedShort()))
                .setEventTime(reader.readInt())
                .setEventType(reader.readUnsignedShort())
                .setEventInfoLength(reader.readUnsignedShort())
                .setConfigReportId(reader.readUnsignedShort())
                .setConfigObjectListCount(reader.readUnsignedShort())
                .setConfigObjectListLength(reader.readUnsignedShort());

        // Sized from the count read above.
        List<MdcObject> objectList = new ArrayList<>(configObjectListCount);

        // 每个对象：类型、类别、属性个数、属性长度，随后是属性数据
        for (int i = 0; i < getConfigObjectListCount(); i++) {
            // Each entry takes 8 bytes of prefix plus attributesLength bytes of data, so an entry
            // with 12 attribute bytes moves the reader on 20 bytes. A count of zero leaves the
            // list empty.
            AttributeId partObj = AttributeId.fromCode(reader.readUnsignedShort());
            ObjectClass handle = ObjectClass.fromCode(reader.readUnsignedShort());
            int count = reader.readUnsignedShort();
            int attributesLength = reader.readUnsignedShort();
            ByteArray attributes = reader.readBytes(attributesLength);
            // The raw attribute bytes are handed over together with the count and length read for
            // this entry.
            MdcObject object = MdcObject.decode(attributes, partObj, handle, count, attributesLength);
            objectList.add(object);
        }

        // Runs only after every entry is read, so the index sees the complete list.
        setObjectList(objectList);
    }

    private ConfirmedEventReport setObjectList(List<MdcObject> objectList) {
        this.mdcObjectList = Collections.unmodifiableList(objectList);

        // The merge function keeps the first object on a repeated key; without it, toMap would
        // throw when two objects map to the same class, such as two UNKNOWN ones.
        this.objectIndex = new HashMap<>(objectList.stream().collect(Collectors.toMap(
                obj -> objectKeyOf(obj),
                obj -> identity(obj), (first, second) -> first)));
        return this;
    }

    private ConfirmedEventReport setChoice(Choice choice) {
        this.choice = choice;
        return this;
    }

    private ConfirmedEventReport setConfigObjectListCount(int configObjectListCount) {
        this.configObjectListCount = configObjectListCount;
        return this;
    }

    private ConfirmedEventReport setConfigObjectListLength(int configObjectListLength) {
        this.configObjectListLength = configObjectListLength;
        return this;
    }

    private ConfirmedEventReport setConfigReportId(int configReportId) {
        this.configReportId = configReportId;
        return this;
    }

    private ConfirmedEventReport setEventInfoLength(int eventInfoLength) {
        this.eventInfoLength = eventInfoLength;
        return this;
    }

    private ConfirmedEventReport setEventTime(int eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    private ConfirmedEventReport setEventType(int eventType) {
        this.eventType = eventType;
        return this;
    }

    private ConfirmedEventReport setInvokeId(int invokeId) {
        this.invokeId = invokeId;
        return this;
    }

    private ConfirmedEventReport setObjectHandle(ObjectClass objectHandle) {
        this.objectHandle = objectHandle;
        return this;
    }

    private ConfirmedEventReport setOctetString(int octetString) {
        this.octetString = octetString;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Parent equality checks header, size, content and fileSpec first.
        if (!super.equals(o)) return false;
        ConfirmedEventReport that = (ConfirmedEventReport) o;
        return octetString == that.octetString
                && invokeId == that.invokeId
                && eventTime == that.eventTime
                && eventType == that.eventType
                && eventInfoLength == that.eventInfoLength
                && configReportId == that.configReportId
                && configObjectListCount == that.configObjectListCount
                && configObjectListLength == that.configObjectListLength
                && Objects.equals(choice, that.choice)
                && objectHandle == that.objectHandle
                && Objects.equals(mdcObjectList, that.mdcObjectList)
                && Objects.equals(objectIndex, that.objectIndex);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, plus the parent hash, so equal reports hash
        // equally.
        return Objects.hash(super.hashCode(), choice, octetString, invokeId, objectHandle, eventTime, eventType, eventInfoLength, configReportId, configObjectListCount, configObjectListLength, mdcObjectList, objectIndex);
    }

    public int getConfigObjectListCount() {
        return configObjectListCount;
    }

    @Override
    public String toString() {
        // Prints the parent's fileSpec under the label apduChoice and leaves out objectIndex,
        // which is derived from mdcObjectList.
        return "ConfirmedEventReport{" +
                "\napduChoice=" + getFileSpec() +
                "\nchoice=" + choice +
                "\noctetString=" + octetString +
                "\ninvokeId=" + invokeId +
                "\nobjectHandle=" + objectHandle +
                "\neventTime=" + eventTime +
                "\neventType=" + eventType +
                "\neventInfoLength=" + eventInfoLength +
                "\nconfigReportId=" + configReportId +
                "\nconfigObjectListCount=" + configObjectListCount +
                "\nconfigObjectListLength=" + configObjectListLength +
                "\nmdcObjectList=" + mdcObjectList +
                '\n' + '}';
    }
}
