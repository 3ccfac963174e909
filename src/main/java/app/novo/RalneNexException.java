/*
 * Unchecked exception that carries an ErrorCode alongside a message and an optional cause. The two
 * shorter constructors funnel into the three-argument one, and a ByteArrayException cause defaults
 * the code to APDU_EXCEPTION. getDetailedMessage builds a multi-line report that walks down nested
 * causes. Equality depends on the code alone, so two instances with different messages but the
 * same code compare equal.
 */
package app.novo;

import app.dose.ByteArrayException;

import java.util.Objects;

public class RalneNexException extends RuntimeException {
    private final ErrorCode code;

    public RalneNexException(String detailMessage, ErrorCode code) {
        // No cause is attached, so getDetailedMessage prints only its first line.
        this(detailMessage, null, code);
    }

    public RalneNexException(String detailMessage, ByteArrayException cause) {
        this(detailMessage, cause, ErrorCode.APDU_EXCEPTION);
    }

    public RalneNexException(String detailMessage, Throwable cause, ErrorCode code) {
        super(detailMessage, cause);
        // A null code becomes UNKNOWN, so getCode never returns null.
        this.code = code == null ? ErrorCode.UNKNOWN : code;
    }

    public ErrorCode getCode() {
        return code;
    }

    /**
     * Starts with a line such as "Code: TAG_LOST, message: ..." and appends a cause section when a
     * cause exists.
     */
    public String getDetailedMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append("Code: ")
                .append(getCode())
                .append(", message: ")
                .append(getMessage())
                .append("\n");

        Throwable cause = getCause();
        // A nested RalneNexException is expanded recursively with its own code. Any other cause
        // adds only its simple class name and message, without a stack trace.
        if (cause instanceof RalneNexException) {
            builder
                    .append("Caused by\n")
                    .append(((RalneNexException) cause).getDetailedMessage());
        } else if (cause != null) {
            builder
                    .append("Caused by\n")
                    .append(cause.getClass().getSimpleName())
                    .append(": ")
                    .append(cause.getMessage());
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A subclass instance never equals a RalneNexException, since classes must match exactly.
        if (o == null || getClass() != o.getClass()) return false;
        RalneNexException that = (RalneNexException) o;
        // Message and cause are ignored, which keeps equals consistent with hashCode.
        return (code == that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code);
    }

    public enum ErrorCode {

        TAG_LOST,
        FILTER_DOES_NOT_MATCH,
        NOT_A_NOVO_PEN,
        DOSE_LOG_NOT_AVAILABLE,
        FAILED_LOADING_REGISTERED_NOVO_PENS,
        REGISTERED_NOVO_PENS_NOT_LOADED,
        UNKNOWN_SYSTEM_ID,
        FAILED_DELETING_STORAGE,
        UNKNOWN,
        APDU_EXCEPTION,
        SAVING_NOVO_PEN_FAILED,
        DELETING_NOVO_PEN_FAILED,
        UNSUPPORTED_FIRMWARE_VERSION,
        ALREADY_REGISTERED
    }
}
