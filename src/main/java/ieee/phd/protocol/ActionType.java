/*
 * Maps the action codes used for segment actions to enum constants and back: fromCode returns
 * UNKNOWN for any unlisted value, and encode passes the code with size 2 to
 * ByteArray.fromIntTrimmed.
 */
package ieee.phd.protocol;

import app.dose.ByteArray;

public enum ActionType {
    MDC_ACT_SEG_TRIG_XFER(0x0C1C),
    MDC_ACT_SEG_GET_INFO(0x0C0D),

    // internal use
    UNKNOWN(0);

    private final int code;

    private ActionType(int code) {
        this.code = code;
    }

    public static ActionType fromCode(int code) {
        for (ActionType x : ActionType.values()) {
            if (x.code == code) return x;
        }
        return UNKNOWN;
    }

    public ByteArray encode() {
        return ByteArray.fromIntTrimmed(code, 2);
    }
}
