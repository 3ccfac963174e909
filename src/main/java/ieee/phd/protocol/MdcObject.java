/*
 * Decodes a managed object's attribute list from a byte buffer. decode reads a count-driven run of
 * id, length and value records, keeps them in wire order in a list and indexed by id in a map, and
 * parses the product-specification attribute, if present, into a ProductSpecification at once.
 * Callers then read raw values through getAttributeValue, which throws for a missing id, and
 * getSystemModel builds on it to pull out the manufacturer string. The caller supplies the header
 * fields already read elsewhere; only the count, not the length, governs how much decode reads.
 */
package ieee.phd.protocol;

import app.dose.ByteArray;
import app.dose.ByteArrayReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class MdcObject implements Serializable {

    private final AttributeId partObj;
    private final ObjectClass handle;
    /**
     * Count and length as given to decode; attributesLength is stored and compared in equals but
     * plays no part in reading.
     */
    private final int attributesCount;
    private final int attributesLength;
    /**
     * attributes keeps every decoded record, repeats included, while attributeMap holds one per
     * id, so the map can be smaller than the list.
     */
    private final List<MdcObjectAttribute> attributes;
    private final Map<AttributeId, MdcObjectAttribute> attributeMap;
    /**
     * Null when no MDC_ATTR_ID_PROD_SPECN attribute was decoded.
     */
    private final ProductSpecification productSpec;

    public MdcObject(AttributeId partObj, ObjectClass handle, int attributesCount, int attributesLength,
                         List<MdcObjectAttribute> attributes, Map<AttributeId, MdcObjectAttribute> attributeMap, ProductSpecification productSpec) {
            this.partObj = partObj;
            this.handle = handle;
            this.attributesCount = attributesCount;
            this.attributesLength = attributesLength;
            this.attributes = attributes;
            this.attributeMap = attributeMap;
            this.productSpec = productSpec;
        }


    public static MdcObject decode(ByteArray input, AttributeId partObj, ObjectClass handle, int attributesCount, int attributesLength) {
            List<MdcObjectAttribute> attributes = new ArrayList<>(attributesCount);

            ByteArrayReader reader = new ByteArrayReader(input);

            // Each record is a u16 id, a u16 length and that many value bytes; a length field of 4
            // takes the next four bytes, and the following record starts right after them.
            for ( int i = 0; i < attributesCount; i++ ) {
                AttributeId attrType = AttributeId.fromCode(reader.readUnsignedShort());
                int attrLength = reader.readUnsignedShort();
                ByteArray attrBuffer = reader.readBytes(attrLength);
                attributes.add(MdcObjectAttribute.create(attrBuffer, attrType));
            }

            // On a repeated key (two attributes with the same id, or two unlisted ids, both
            // UNKNOWN) the map keeps the first attribute; all of them stay in the list. The
            // result is copied into a HashMap.
            Map<AttributeId, MdcObjectAttribute> attributeMap =
                    new HashMap<>( attributes.stream()
                    .collect(Collectors.toMap(MdcObjectAttribute::getId, e -> e, (first, second) -> first)));

            // Looked up in the map, so if the product-spec id repeats, only the first such
            // attribute is parsed.
            MdcObjectAttribute productSpecObj = attributeMap.get(AttributeId.MDC_ATTR_ID_PROD_SPECN);

            // A missing attribute yields null rather than an exception; parsing runs here, so any
            // error from ProductSpecification surfaces from decode itself.
            ProductSpecification productSpec = Optional.ofNullable(productSpecObj)
                    .map(MdcObject::toProductSpec).orElse(null);

            return new MdcObject(partObj, handle, attributesCount, attributesLength, attributes, attributeMap, productSpec);
    }

    private static ProductSpecification toProductSpec(MdcObjectAttribute x) {
        return new ProductSpecification(x.getValue());
    }

    /**
     * Returns rather than throws the exception so it can serve as the orElseThrow supplier result.
     */
    private static IllegalArgumentException notFound(AttributeId x) {
        return new IllegalArgumentException("id: " + x + " does not exist");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MdcObject mdcObject = (MdcObject) o;
        // handle is an enum, so == compares it; the list and map are compared by content.
        return attributesCount == mdcObject.attributesCount &&
                attributesLength == mdcObject.attributesLength &&
                partObj == mdcObject.partObj &&
                handle == mdcObject.handle &&
                Objects.equals(attributes, mdcObject.attributes) &&
                Objects.equals(attributeMap, mdcObject.attributeMap) &&
                Objects.equals(productSpec, mdcObject.productSpec);
    }

    @Override
    public int hashCode() {
        return Objects.hash(partObj, handle, attributesCount, attributesLength, attributes, attributeMap, productSpec);
    }

    /**
     * A present attribute returns its raw value bytes unparsed; an absent one throws
     * IllegalArgumentException naming the id.
     */
    public ByteArray getAttributeValue(AttributeId id) {
        MdcObjectAttribute attr = attributeMap.get(id);
        return Optional.ofNullable(attr)
                .map(MdcObjectAttribute::getValue)
                .orElseThrow(() -> notFound(id));
    }

    public ObjectClass getHandle() {
        return handle;
    }

    public AttributeId getPartObj() {
        return partObj;
    }

    public ProductSpecification getProductSpec() {
        return productSpec;
    }

    /**
     * The MDC_ATTR_ID_MODEL attribute (IEEE 11073 SystemModel): the manufacturer, then the model
     * number, each a length (u16) and that many ASCII bytes.
     */
    public SystemModel getSystemModel() {
        return new SystemModel(getAttributeValue(AttributeId.MDC_ATTR_ID_MODEL));
    }

    /**
     * Only the manufacturer is parsed; the model number after it is left unread.
     */
    public static class SystemModel implements Serializable {
        private final String manufacturer;

        SystemModel(ByteArray value) {
            ByteArrayReader reader = new ByteArrayReader(value);
            // Reads the u16 length, then that many bytes as US-ASCII; a length of 5 takes the next
            // five bytes as the name.
            manufacturer = new String(reader.readBytes(reader.readUnsignedShort()).toByteArray(),
                    java.nio.charset.StandardCharsets.US_ASCII);
        }

        public String getManufacturer() {
            return manufacturer;
        }
    }

    @Override
    public String toString() {
        // attributeMap and productSpec are left out, since the list already shows every attribute.
        return "\nMdcObject{" +
                "\n mdcPartObj=" + partObj +
                "\n handle=" + handle +
                "\n attributesCount=" + attributesCount +
                "\n attributesLength=" + attributesLength +
                "\n attributes=" + attributes +
                "\n}";
    }
}
