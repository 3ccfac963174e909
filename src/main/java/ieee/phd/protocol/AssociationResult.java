/*
 * Association result codes, each carrying its number; there is no lookup from a code.
 */
package ieee.phd.protocol;

public enum AssociationResult {
    ACCEPTED(0),
    ACCEPTED_UNKNOWN_CONFIG(3),
    REJECTED_UNKNOWN(6);

    public final int code;

    private AssociationResult(int code) {
        this.code = code;
    }
}
