/*
 * Immutable wrapper around a byte array for building and decoding binary records. Factories either
 * copy or adopt their input, and every transforming method (append, subArray, reversed,
 * prependLength) returns a new instance instead of changing this one. Integers are read
 * big-endian, either by recursion over the trailing bytes (toInt, readIntAt) or through ByteBuffer
 * (readUnsignedShortAt). Equality and hashing compare contents, so two instances holding the same
 * bytes are interchangeable as map keys.
 */
package app.dose;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteArray implements Serializable {
    /**
     * Indexed by a 5-bit value 0..31, one character per value; toBase32String depends on that
     * range.
     */
    private static final char[] BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            .toCharArray();

    private final byte[] bytes;

    /**
     * copy=false adopts the given array without copying; inside this class it only receives arrays
     * freshly built by the caller, so no outside reference can alter the contents.
     */
    private ByteArray(boolean copy, byte... bytes_) {
        if (null == bytes_)
            throw new IllegalArgumentException("mBytes can not be null");

        if (copy) {
            bytes = new byte[bytes_.length];
            System.arraycopy(bytes_, 0, bytes, 0, bytes.length);
        } else {
            bytes = bytes_;
        }
    }

    /**
     * Always copies, so later writes to the argument do not show through.
     */
    ByteArray(byte... bytes_) {
        this(true, bytes_);
    }

    /**
     * Converts an integer to its big endian bytes and keeps only the last <code>offset</code> bytes.
     * Example: 1234 -> 00 00 04 D2 -> offset of 2 -> 04 D2
     *
     * @param intVal Integer value to convert into a {@link ByteArray}
     * @param offset number of trailing bytes to keep; 0 drops the leading zero bytes but keeps at least one byte.
     * @return {@link ByteArray} including only the kept bytes
     */
    public static ByteArray fromIntTrimmed(int intVal, int offset) {
        if (offset > 4)
            throw new IllegalArgumentException("size should be between 1 and 4");
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.putInt(intVal);
        byte[] bytes = byteBuffer.array();
        // Index of the first kept byte, e.g. offset 2 gives 4 - 2 = 2, keeping bytes 2 and 3.
        int index = bytes.length - offset;

        // In case they specifically asked for 0 bytes, start at the first non-zero byte
        if (offset == 0) {
            // Defaults to the last byte so a zero value still yields a single 00 byte; otherwise
            // 1234 (00 00 04 D2) starts at index 2 and gives 04 D2.
            index = bytes.length - 1;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    index = i;
                    break;
                }
            }
        }
        return ByteArray.of(bytes).subArray(index, bytes.length);
    }

    /**
     * Recursively combines the last length bytes, most significant first: for 04 D2 and length 2
     * it returns 0x04 << 8 | 0xD2 = 1234; length 0 yields 0.
     */
    private int readBigEndian(int length) {
        if (length == 0) return 0;
        // index of the first of the last `length` bytes
        int shift = length() - length;
        if (length == 1) {
            return getUnsignedByte(shift);
        }
        // With four bytes and a first byte of 0x80 or more, the shift by 24 sets the sign bit and
        // the result is negative.
        return (getUnsignedByte(shift) << (8 * (length - 1))) | readBigEndian(length - 1);
    }

    private static ByteArray fromHexStrings(String[] bytes) {
        byte[] bytes1 = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            String hexStr = bytes[i];
            // Parses each token as base 16 and the cast keeps the low 8 bits, so "1FF" becomes
            // 0xFF; a non-hex or empty token throws NumberFormatException.
            int b = Integer.parseInt(hexStr, 16);
            bytes1[i] = (byte) b;
        }
        return new ByteArray(false, bytes1);
    }

    public static ByteArray fromSplitHex(String hexStr, String splitPattern) {
        // splitPattern is a regular expression; a leading separator produces an empty first token,
        // which makes parsing fail.
        String[] bytes = hexStr.split(splitPattern);
        return fromHexStrings(bytes);
    }

    public static ByteArray of(byte... bytes) {
        return new ByteArray(bytes);
    }

    public static ByteArray fromInts(int... ints) {
        byte[] bytes = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            // Keeps only the low 8 bits, so 0x1FF and -1 both become 0xFF.
            bytes[i] = (byte) ints[i];
        }
        return new ByteArray(false, bytes);
    }

    public String toHexDebugString() {
        String[] strings = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // %X formats a byte as unsigned, so -1 prints as 0xFF.
            strings[i] = String.format("0x%02X", bytes[i]);
        }
        return Arrays.toString(strings);
    }

    public ByteArray prependLength() {
        // The prefix is the length as two big-endian bytes, e.g. a 3-byte array becomes 00 03
        // followed by its bytes; lengths above 65535 keep only their low 16 bits.
        return fromIntTrimmed(length(), 2).append(this);
    }

    /**
     * Returns the big-endian integer computed from this array's bytes.
     *
     * @throws IllegalStateException if this array has more than four bytes
     */
    public int toInt() {
        if (length() > 4)
            throw new IllegalStateException("cannot create big endian on array greater than 4");

        return readBigEndian(length());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ByteArray byteArray = (ByteArray) o;

        return Arrays.equals(bytes, byteArray.bytes);
    }

    /**
     * @param offset the index of the first byte to parse int value from
     * @return big endian integer created from 4 bytes starting at offset.
     */
    public int readIntAt(int offset) {
        if (offset < 0)
            throw new IllegalStateException("offset can not be negative");
        if (length() < offset + 4)
            throw new IllegalStateException("not enough bytes ");

        return subArray(offset, offset + 4).toInt();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    public int readUnsignedShortAt(int offset) {
        if (offset < 0)
            throw new IllegalStateException("offset can not be negative");
        if (length() < offset + 2)
            throw new IllegalStateException("not enough bytes ");

        byte zeroByte = 0x00;
        // The two bytes go into the low half of a zeroed 4-byte buffer, so the result is always
        // 0..65535, e.g. FF FE gives 65534.
        byte[] byteArray = new byte[4];

        byteArray[0] = zeroByte;
        byteArray[1] = zeroByte;
        byteArray[2] = bytes[offset];
        byteArray[3] = bytes[offset + 1];

        return ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public int getUnsignedByte(int at) {
        // Masking maps the signed byte to 0..255, e.g. -46 becomes 210 (0xD2).
        return bytes[at] & 0xFF;
    }

    public ByteArray append(ByteArray last) {
        if (null == last)
            throw new IllegalArgumentException("last must not be null");
        byte[] combined = new byte[length() + last.length()];
        System.arraycopy(bytes, 0, combined, 0, length());
        System.arraycopy(last.toByteArray(), 0, combined, length(), last.length());
        return new ByteArray(false, combined);
    }

    public ByteArray appendBytes(byte... bytes_) {
        return append(ByteArray.of(bytes_));
    }

    public ByteArray appendInts(int... ints_) {
        return append(fromInts(ints_));
    }

    public ByteArray subArrayFrom(int from) {
        return subArray(from, length());
    }

    public ByteArray subArray(int from, int to) {
        // Arrays.copyOfRange pads with zero bytes when to exceeds the length. It throws
        // ArrayIndexOutOfBoundsException when from is negative or past the end, and
        // IllegalArgumentException when from > to.
        return new ByteArray(false, Arrays.copyOfRange(bytes, from, to));
    }

    public byte[] toByteArray() {
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, copy.length);
        return copy;
    }

    public int length() {
        return bytes.length;
    }

    @Override
    public String toString() {
        return "ByteArray{mBytes=" + Arrays.toString(bytes) + '}';
    }

    public ByteArray reversed() {
        int length = length();
        byte[] reversedBytes = new byte[length];

        for (int i = 0; i < length; i++) {
            reversedBytes[i] = bytes[length - 1 - i];
        }

        return ByteArray.of(reversedBytes);
    }

    public String asAsciiString() {
        // US_ASCII decoding turns bytes outside 0..127 into the replacement character rather than
        // throwing.
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Each byte must already be a 5-bit value 0..31; a larger value indexes past the 32-character
     * alphabet and throws ArrayIndexOutOfBoundsException. Output is one character per byte with no
     * padding, e.g. 00 01 1F gives "AB7".
     */
    public String toBase32String() {
        char[] chars = new char[length()];
        for (int i = 0; i < length(); i++) {
            byte b = bytes[i];
            chars[i] = BASE32_ALPHABET[b & 0xFF];
        }
        return new String(chars);
    }
}
