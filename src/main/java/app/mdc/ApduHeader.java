/*
 * Wraps a framed byte message made of a six-byte header, a one-byte size at offset 6, and content
 * from offset 7 on, which may begin with a typed choice. The header's bytes 0-1 and 3-5 must match
 * two constant markers. One constructor parses and checks a received response, and the other
 * builds the same layout from a type, size and payload. encode joins header, size and content back
 * together, and the report subclasses in this package read their own fields from getContent().
 */
package app.mdc;

import app.dose.ByteArray;

import ieee.phd.protocol.ApduType;
import ieee.phd.protocol.TypedChoice;

import java.io.Serializable;
import java.util.Objects;

public class ApduHeader implements Serializable {
    /**
     * These are bytes 0-1 of every header. Byte 2, between prefix and suffix, is not checked on
     * parse; when a header is built here it holds the content length plus one.
     */
    static final ByteArray MAGIC_PREFIX = ByteArray.fromInts(0xD1, 0x03);
    static final ByteArray MAGIC_SUFFIX = ByteArray.fromInts(0x50, 0x48, 0x44);

    private final TypedChoice fileSpec;
    private final ByteArray header;
    private final int size;
    private final ByteArray content;

    public ApduHeader(ByteArray response) {
        validateHeader(response);
        this.header = response.subArray(0, 6);
        // Byte 6 is read unsigned, so size ranges from 0 to 255.
        this.size = response.getUnsignedByte(6);

        // The typed choice is read only when bytes beyond offset 8 exist: its type comes from the
        // unsigned short at offset 7 and its value from offset 9. Content still starts at offset
        // 7, so it includes these choice bytes.
        if (response.length() > 8) {
            ApduType type = ApduType.fromCode(response.readUnsignedShortAt(7));
            this.fileSpec = new TypedChoice(type, response.readUnsignedShortAt(9));
        } else this.fileSpec = null;
        this.content = response.subArrayFrom(7);
    }

    public ApduHeader(ApduType apduType, int size, ByteArray content) {
        // With a type, the choice carries the payload length and its encoding is prepended to the
        // content. With a null type, content is kept as given and fileSpec stays null.
        this.fileSpec = apduType != null ? new TypedChoice(apduType, content.length()) : null;
        this.size = size;
        if (this.fileSpec != null) content = this.fileSpec.encode().append(content);
        this.content = content;
        // Byte 2 is computed from the final content, after any choice encoding is prepended, as
        // its length plus one; a 10-byte content gives 11.
        this.header = MAGIC_PREFIX.appendInts(content.length() + 1).append(MAGIC_SUFFIX);
    }

    // 头部：字节 0-1 为前缀，字节 3-5 为后缀
    private static void validateHeader(ByteArray response) {
        // Seven bytes is the minimum because bytes 0-5 are the header and byte 6 is the size. All
        // three checks throw the same message.
        if (response.length() < 7) {
            throw new IllegalArgumentException("Not a valid NDEFFile Header");
        }
        ByteArray prefix = response.subArray(0, 2);
        if (!prefix.equals(MAGIC_PREFIX)) {
            throw new IllegalArgumentException("Not a valid NDEFFile Header");
        }
        ByteArray suffix = response.subArray(3, 6);
        if (!suffix.equals(MAGIC_SUFFIX)) {
            throw new IllegalArgumentException("Not a valid NDEFFile Header");
        }
    }

    public TypedChoice getFileSpec() {
        return fileSpec;
    }

    public ByteArray getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApduHeader that = (ApduHeader) o;
        return size == that.size
                && Objects.equals(header, that.header)
                && Objects.equals(content, that.content)
                && Objects.equals(fileSpec, that.fileSpec);
    }

    public int getSize() {
        return size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(header, size, content, fileSpec);
    }

    public ByteArray encode() {
        // Writes header, size, then content, following the same offsets the parsing constructor
        // reads.
        return this.header.appendInts(this.size).append(content);
    }
}
