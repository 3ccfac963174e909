package app.log;

/**
 * Byte helpers for the BLE code.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Returns a new array with the bytes in reverse order (the other byte order of a BLE address);
     * the argument is left unchanged. null gives null.
     */
    public static byte[] reverse(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }
}
