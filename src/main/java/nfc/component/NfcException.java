package nfc.component;

/**
 * Exception used by the SDK to wrap low-level storage failures.
 *
 * <p>The default SDK implementation converts it into a public {@link app.novo.RalneNexException}
 * that is delivered to listeners.</p>
 */
public class NfcException extends Exception {
    /**
     * Both message and cause go straight to Exception.
     */
    public NfcException(String message, Throwable cause) {
        super(message, cause);
    }
}
