package ieee.phd.protocol;

/**
 * Keeps the enum next to the raw int type that Choice stores, compares and encodes.
 */
public class TypedChoice extends Choice {
    public final ApduType type2;

    public TypedChoice(ApduType type2, int length) {
        super(type2.code, length);
        this.type2 = type2;
    }
}
