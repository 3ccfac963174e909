/*
 * Checked exception that can carry the bytes involved in a failure; the constructor taking a cause
 * attaches an empty ByteArray instead.
 */
package app.dose;

public class ByteArrayException extends Exception {
    private final ByteArray data;

    public ByteArrayException(String message, Throwable cause) {
        super(message, cause);
        this.data = ByteArray.of();
    }

    public ByteArrayException(String message, ByteArray data) {
        super(message);
        this.data = data;
    }
}
