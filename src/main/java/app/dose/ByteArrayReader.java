/*
 * Sequential cursor over a ByteArray. Each read takes bytes at the current position and then
 * advances by the amount consumed, so calls must follow the record layout in order; advance moves
 * the cursor without bounds checks. Past the end, readBytes returns zero-padded bytes via
 * subArray, while readInt and readUnsignedShort throw IllegalStateException.
 */
package app.dose;

public class ByteArrayReader {

    private final ByteArray data;
    private int position;

    public ByteArrayReader(ByteArray data) {
        this(data, 0);
    }

    public ByteArrayReader(ByteArray data, int position) {
        this.data = data;
        this.position = position;
    }

    public ByteArray readRemaining() {
        ByteArray remaining = data.subArrayFrom(position);
        position = data.length();
        return remaining;
    }

    public ByteArray readBytes(int numberOfBytes) {
        ByteArray bytes = data.subArray(position, position + numberOfBytes);
        advance(numberOfBytes);
        return bytes;
    }

    /* True once every byte has been read */
    public boolean isExhausted() {
        return position >= data.length();
    }

    public int readUnsignedShort() {
        int value = data.readUnsignedShortAt(position);
        advance(2);
        return value;
    }

    public int readInt() {
        int value = data.readIntAt(position);
        advance(4);
        return value;
    }

    public void advance(int numberOfBytes) {
        position += numberOfBytes;
    }
}
