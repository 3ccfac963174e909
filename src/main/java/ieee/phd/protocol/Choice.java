/*
 * Pairs a type code with a length and writes them back to back through encode; TypedChoice builds
 * one from an ApduType. Equality and hashing use only the two numbers, and the getClass check
 * means a TypedChoice never equals a plain Choice with the same values.
 */
package ieee.phd.protocol;

import app.dose.ByteArray;
import java.io.Serializable;
import java.util.Objects;

public class Choice implements Serializable {
    public final int type;
    public final int length;

    public Choice(int type, int length) {
        this.type = type;
        this.length = length;
    }

    public Choice(OperationCode opcode, int length) {
        this(opcode.code, length);
    }

    /**
     * Type first, then length, each passed to fromIntTrimmed with size 2.
     */
    public ByteArray encode() {
        return ByteArray.fromIntTrimmed(type, 2).append(ByteArray.fromIntTrimmed(length, 2));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Choice choice = (Choice) o;
        return type == choice.type &&
                length == choice.length;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, length);
    }

    @Override
    public String toString() {
        // Both numbers print in hex without padding, so a length of 12 shows as c.
        return "Choice{" +
                "type=" + Integer.toHexString(type) +
                ", length=" + Integer.toHexString(length) +
                '}';
    }
}
