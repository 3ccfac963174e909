/*
 * Holds one decoded product-specification entry, its type, component id and raw value, as
 * ProductSpecification builds it. getAsciiValue renders the value through ByteArray.asAsciiString,
 * and toString shows both the raw bytes and that text.
 */
package ieee.phd.protocol;

import app.dose.ByteArray;
import java.io.Serializable;

public class ProductSpecificationEntry implements Serializable {
    private final int entryType;
    private final int entryId;
    private final ByteArray value;

    public ProductSpecificationEntry(int entryType, int entryId, ByteArray value) {
        this.entryType = entryType;
        this.entryId = entryId;
        this.value = value;
    }

    public String getAsciiValue() {
        return value.asAsciiString();
    }

    @Override
    public String toString() {
        return "\nProductSpecificationEntry{" +
                "\nentryType=" + entryType +
                "\n entryId=" + entryId +
                "\n value=" + value +
                "\n ascii value=" + getAsciiValue() +
                "}";
    }
}
