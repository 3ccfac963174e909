/*
 * Names the APDU type codes for association and presentation messages. fromCode scans the
 * constants and falls back to UNKNOWN, whose MIN_VALUE code lies far outside the listed 0xE200 to
 * 0xE700 values.
 */
package ieee.phd.protocol;

public enum ApduType {
    AssociationRequest(0xE200),
    AssociationResponse(0xE300),
    AssociationReleaseRequest(0xE400),
    AssociationReleaseResponse(0xE500),
    AssociationAbort(0xE600),
    PresentationAPDU(0xE700),

    // internal use
    UNKNOWN(Integer.MIN_VALUE);

    public final int code;

    private ApduType(int code) {
        this.code = code;
    }

    public static ApduType fromCode(int code) {
        for (ApduType x : ApduType.values()) {
            if (x.code == code) return x;
        }
        return UNKNOWN;
    }
}
