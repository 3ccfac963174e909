/*
 * Pairs an attribute id with its raw value bytes as MdcObject decodes them; the value stays
 * unparsed until a caller interprets it. Equality needs the same id and equal values, so two
 * records with matching bytes but different ids differ.
 */
package ieee.phd.protocol;

import app.dose.ByteArray;
import java.io.Serializable;
import java.util.Objects;

public class MdcObjectAttribute implements Serializable {
    private final AttributeId id;
    private final ByteArray value;

    public MdcObjectAttribute(AttributeId id, ByteArray value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Takes the value first and the id second, the reverse of the constructor.
     */
    public static MdcObjectAttribute create(ByteArray value, AttributeId id) {
        return new MdcObjectAttribute(id, value);
    }

    public AttributeId getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MdcObjectAttribute that = (MdcObjectAttribute) o;
        return id == that.id &&
                Objects.equals(value, that.value);
    }

    public ByteArray getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value);
    }

    @Override
    public String toString() {
        return "\n  MdcObjectAttribute{" +
                "id=" + id +
                ", value=" + value.toHexDebugString() +
                '}';
    }
}
