/*
 * A Choice whose type code comes from an ApduType, which it also keeps for direct access.
 */
package ieee.phd.protocol;

public class TypedChoice extends Choice {
    public final ApduType apduType;

    public TypedChoice(ApduType apduType, int length) {
        super(apduType.code, length);
        this.apduType = apduType;
    }
}
