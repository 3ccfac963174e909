/*
 * Maps ISO/IEC 7816 instruction names to their instruction byte codes.
 */
package nfc.iso7816;

/**
 * ISO/IEC 7816 valid commands
 */

public enum Iso7816Command {

    SELECT(0xa4),
    READ_BINARY(0xb0),
    UPDATE_BINARY(0xd6);

    public final int code;

    Iso7816Command(int code) {
        this.code = code;
    }

}
