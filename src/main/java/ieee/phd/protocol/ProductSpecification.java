/*
 * Parses a product-specification attribute value: a u16 entry count and a u16 total length, then
 * for each entry a u16 type, a u16 component id, a u16 length and that many bytes. The constructor
 * reads everything at once into ProductSpecificationEntry objects, and callers fetch an entry's
 * text by position.
 */
package ieee.phd.protocol;

import app.dose.ByteArray;
import app.dose.ByteArrayReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductSpecification implements Serializable {
    private final ByteArray productSpec;
    private final int productSpecCount ;
    private final int productSpecLength ;
    private final List<ProductSpecificationEntry> productSpecEntries;

    public ProductSpecification(ByteArray productSpec) {
        this.productSpec = productSpec;
        ByteArrayReader reader = new ByteArrayReader(productSpec);

        productSpecCount = reader.readUnsignedShort();
        productSpecLength = reader.readUnsignedShort();
        // Capacity comes from the length field, not the count; it only sizes the list, and the
        // loop adds exactly productSpecCount entries.
        productSpecEntries = new ArrayList<>(productSpecLength);

        for(int i = 0; i < productSpecCount; i++) {
            int specType = reader.readUnsignedShort();
            int componentId = reader.readUnsignedShort();
            int prodSpecLength = reader.readUnsignedShort();
            ByteArray specBuffer = reader.readBytes(prodSpecLength);
            productSpecEntries.add(new ProductSpecificationEntry(specType, componentId, specBuffer));
        }

    }

    /**
     * The name is the text of the fourth entry, index 3; with three or fewer entries it is null.
     */
    public String getName() {
        return getEntryText(3);
    }

    public String getEntryText(int n) {
        if (n > -1 && n < productSpecEntries.size()) {
            return productSpecEntries.get(n).getAsciiValue();
        }
        return null;
    }

    @Override
    public String toString() {
        return "\nProductSpecification{" +
                "\nproductSpec=" + productSpec +
                "\n productSpecCount=" + productSpecCount +
                "\n productSpecLength=" + productSpecLength +
                "\n productSpecEntries=" + productSpecEntries +
                "}";
    }
}
