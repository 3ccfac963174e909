/*
 * Holds the operation codes used when building a Choice, in the 0x01xx, 0x02xx, 0x0300 and 0x0400
 * ranges. fromCode returns unknown for any other value, and encode passes the code with size 2 to
 * ByteArray.fromIntTrimmed.
 */
package ieee.phd.protocol;

import app.dose.ByteArray;

public enum OperationCode {
    roivCmipEventReport(0x0100),
    roivCmipConfirmedEventReport(0x0101),
    roivCmipGet(0x0103),
    roivCmipSet(0x0104),
    roivCmipConfirmedSet(0x0105),
    roivCmipAction(0x0106),
    roivCmipConfirmedAction(0x0107),
    rorsCmipConfirmedEventReport(0x0201),
    rorsCmipGet(0x0203),
    rorsCmipConfirmedSet(0x0205),
    /**
     * 0x207 is the same value as 0x0207; the missing leading zero changes nothing.
     */
    rorsCmipConfirmedAction(0x207),
    roer(0x0300),
    rorj(0x0400),

    // internal use
    unknown(0);

    public final int code;

    private OperationCode(int code) {
        this.code = code;
    }

    public static OperationCode fromCode(int code) {
        for (OperationCode x : OperationCode.values()) {
            if (x.code == code) return x;
        }
        return unknown;
    }

    public ByteArray encode() {
        return ByteArray.fromIntTrimmed(code, 2);
    }
}
